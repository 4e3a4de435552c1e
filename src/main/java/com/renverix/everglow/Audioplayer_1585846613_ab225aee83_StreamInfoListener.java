/*
 * Forwards a stream lookup's outcome for one audio item to its player: a resolved StreamInfo goes
 * to the player's static playResolvedStream, and messages with some codes are stored on the
 * player.
 */
package com.renverix.everglow;

final class Audioplayer_1585846613_ab225aee83_StreamInfoListener implements StreamInfoLoader.ResultListener
{
    final Audioplayer_1585846613_ab225aee83 player;
    final AudioItem audioItem;

    Audioplayer_1585846613_ab225aee83_StreamInfoListener(Audioplayer_1585846613_ab225aee83 audioplayer, AudioItem item)
    {
        player = audioplayer;
        audioItem = item;
    }

    @Override
    public final void onResult(StreamInfo streamInfo)
    {
        Audioplayer_1585846613_ab225aee83.playResolvedStream(player, audioItem, streamInfo);
    }

    @Override
    public final void onMessage(String message, int code)
    {
        // the message is only kept for codes -3 and -1
        if(code == -3 || code == -1)
        {
            player.lastMessage = message;
        }
    }
}
