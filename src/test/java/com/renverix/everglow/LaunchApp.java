/*
 * Builds the activity from the package's launch intent, so it runs whichever activity the manifest
 * marks as launcher rather than a fixed class. The window is made visible before its views are
 * walked and drawn.
 */
package com.renverix.everglow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, as the README says: launches the manifest's launcher activity under
 * Robolectric, prints the texts on screen and saves a picture of the window to
 * target/everglow-start.png. Not part of the test suite (run it with -Dtest=LaunchApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // visible() attaches and shows the window, so views can report isShown() and the decor
        // view has a size to draw at.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().visible().get();
        View window = activity.getWindow().getDecorView();
        System.out.println("Started " + launcher.getSimpleName() + ": \"" + activity.getTitle() + "\"");
        printTexts(window);
        // The bitmap takes the decor view's size. createBitmap throws if either side is 0, so the
        // window must have been laid out first.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // or FileOutputStream throws.
        File png = new File("target/everglow-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window saved to " + png.getAbsolutePath());
    }

    /**
     * Depth-first walk that prints only text views that are shown and not empty.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
