/*
 * Loads an Activity by class name and brings it up under Robolectric with native graphics, then
 * taps the first track row; it prints the window's texts before and after the tap, the service
 * intents that were run, and a PNG screenshot, with host.runServices() run after each stage before
 * its results are read.
 */
package com.mivira.classicrock;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Not a test (left out of `mvn test`): starts the screen named by -Dscreen under Robolectric,
 * the host, with the stub media server (stubs/serve.sh) running. See the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "Audioplayer_1591153714_a5c51b1671");
        ScreenHost host = new ScreenHost();
        // The host's media decoder: every source plays for half a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // setup() takes the Activity through create to resume and makes it visible; asSubclass
        // throws ClassCastException if the named class is not an Activity.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName("com.mivira.classicrock." + name).asSubclass(Activity.class)).setup();
        host.runServices();
        View root = screen.get().getWindow().getDecorView();
        System.out.println(name + " shows " + ScreenHost.texts(root));

        // Fails if the screen has no RecyclerView or the list has no laid-out rows.
        ScreenHost.find(root, RecyclerView.class).get(0).getChildAt(0).performClick();
        host.runServices();
        System.out.println("After tapping the first track it shows " + ScreenHost.texts(root));
        for (Intent intent : host.ran) {
            System.out.println("Ran " + intent.getComponent().getShortClassName() + " " + intent.getAction());
        }

        // Uses the laid-out size of the root; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/" + name + ".png");
        // Takes the screen through the rest of its lifecycle, then runs services once more.
        screen.pause().stop().destroy();
        host.runServices();
    }
}
