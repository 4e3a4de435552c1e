package com.renverix.everglow;

/**
 * Passes stream info results for one audio item back to the player. It keeps the item, so the
 * result goes with the item that asked for it.
 */
final class Audioplayer_1585846613_ab225aee83$16 implements StreamInfoLoader.ResultListener
{
    final Audioplayer_1585846613_ab225aee83 this$0;
    final AudioItem audioItem;

    Audioplayer_1585846613_ab225aee83$16(Audioplayer_1585846613_ab225aee83 audioplayer, AudioItem item)
    {
        this$0 = audioplayer;
        audioItem = item;
    }

    @Override
    public final void onResult(StreamInfo streamInfo)
    {
        Audioplayer_1585846613_ab225aee83.access$3200(this$0, audioItem, streamInfo);
    }

    @Override
    public final void onMessage(String message, int code)
    {
        // the message is only kept for codes -3 and -1
        if(code == -3 || code == -1)
        {
            this$0.lastMessage = message;
        }
    }
}
