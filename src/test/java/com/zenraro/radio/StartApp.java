/*
 * Builds the activity on the stub station list, prints the server address, the title and the
 * station names, then draws the window into a bitmap and saves it as a PNG. Extending
 * StationServerSupport means the server, launch and teardown work the same way as in the tests.
 */
package com.zenraro.radio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.zenraro.radio.kurdish.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start here: the stub station server, then MainActivity as Robolectric builds it.
 * Prints what the screen shows and writes it to target/screenshot.png. Run by the README's start
 * command; surefire's default pattern leaves it out of the tests.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends StationServerSupport {
    @Test
    public void start() throws Exception {
        launch();
        System.out.println("Station server: " + server.address());
        System.out.println("Title: " + ((TextView) view(R.id.txt_title)).getText());
        for (String name : names()) System.out.println("  " + name);
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes drawing
        // into it produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
