/*
 * A Robolectric test launches MainActivity through its full start lifecycle at a fixed 360×640 dp
 * xhdpi screen. It prints the application class and every visible non-empty text in the window,
 * then draws the window into target/app-start.png.
 */
package com.talnotia.screenawake;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric creates AwakeApplication from the manifest and launches the launcher
 * activity, MainActivity, as Android does. Prints the texts the screen shows and saves a
 * screenshot to target/app-start.png. Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        // setup() runs the activity through create, start and resume, so the views are laid out
        // before they are measured or drawn.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        System.out.println("Application: " + activity.getApplication().getClass().getName());
        print(root);
        // The bitmap takes the laid-out size of the window; NATIVE graphics mode lets the drawing
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File shot = new File("target/app-start.png");
        try (FileOutputStream output = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Screenshot: " + shot.getAbsolutePath());
    }

    /**
     * A depth-first walk; an invisible view is skipped together with all its children.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView text && text.getText().length() > 0) System.out.println(text.getText());
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
