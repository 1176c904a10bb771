/*
 * Launches the app through Host as Android would, waits for three rows, prints the screen title,
 * each row's title and description and the player's track and time labels, then draws the whole
 * window into a bitmap saved as target/screenshot.png. It checks that the rows show the
 * track-title array in order and that the track label shows no_track. Native graphics and a fixed
 * 360x640 dp xhdpi configuration make the drawing real pixels at a known size.
 */
package com.jalnobex.boda;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: opens the launcher screen, prints what it shows and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchTest {
    @Test
    public void startShowsTheTracksOfTheArraysAsRows() throws Exception {
        Host host = new Host();
        ActivityController<?> controller = host.launch();
        Audio472668 screen = (Audio472668) controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        host.until(() -> list.getChildCount() == 3);
        List<String> rows = new ArrayList<>();
        System.out.println("Title: " + screen.getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.title));
            System.out.println("Row " + i + ": " + text(row, R.id.title) + " - " + text(row, R.id.description));
        }
        System.out.println("Track: " + text(screen.getWindow().getDecorView(), R.id.track_title) + "  "
                + text(screen.getWindow().getDecorView(), R.id.time_current) + " / "
                + text(screen.getWindow().getDecorView(), R.id.time_total));
        View window = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's size as laid out by launch's setup.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        assertEquals(Arrays.asList(screen.getResources().getStringArray(R.array.Audio472668_track_titles)), rows);
        assertEquals(screen.getString(R.string.no_track), text(window, R.id.track_title));
        // Tearing down the screen runs its pause, stop and destroy steps.
        controller.pause().stop().destroy();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
