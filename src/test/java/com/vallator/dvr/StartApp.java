package com.vallator.dvr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.vallator.dvr.ui.activity.MainDeviceActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the app as a user meets it, under Robolectric with DvrApp as the application. The
 * camera stand-in runs, the phone is on the camera's Wi-Fi, and the launcher screen comes up; what
 * it shows is saved as target/start.png. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Rule
    public CameraRule camera = new CameraRule();

    @Test
    public void start() throws Exception {
        // setup() takes the activity through to visible, so the decor view is laid out. A zero
        // width would make createBitmap throw.
        MainDeviceActivity activity = Robolectric.buildActivity(MainDeviceActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes draw paint real pixels into the bitmap.
        root.draw(new Canvas(shot));
        File png = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument is ignored.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }
}
