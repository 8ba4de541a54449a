/*
 * Finds the activity the manifest launches through the package manager, loads its class by name
 * and drives it through Robolectric's full start-up with that same intent, so its window gets laid
 * out and sized. The decor view is then walked depth first by print, and drawn into an ARGB bitmap
 * of its own width and height, which is compressed to PNG.
 */
package com.elromex.dkoperator;

import android.app.Activity;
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

import java.io.FileOutputStream;

/**
 * The host's part, with Robolectric as the host: starts the activity that the manifest launches,
 * prints the texts on its screen and writes a picture of its window to target/screen.png.
 * Run with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        // Null when the manifest declares no launcher activity, and the next line then throws.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> start = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() runs create, start and resume and makes the window visible; without it the decor
        // view would have no size to draw.
        Activity activity = Robolectric.buildActivity(start, launch).setup().get();

        View window = activity.getWindow().getDecorView();
        System.out.println(start.getSimpleName() + ":");
        print(window);
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * A view that is INVISIBLE or GONE is skipped together with all of its children.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint in brackets instead of a blank line, so empty inputs
            // still show up in the output.
            System.out.println("  " + (text.length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
