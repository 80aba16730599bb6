/*
 * Starts the main activity under Robolectric with native graphics and waits until its grid has
 * cells. It then prints each cell's text and renders the whole window to a PNG.
 */
package com.velrinor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: launches the main screen, does the host's part until the grid shows the
 * playlist, prints the cells' titles and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        final Host host = new Host();
        final Audioplayer_Main main = Robolectric.buildActivity(Audioplayer_Main.class).setup().get();
        final RecyclerView grid = (RecyclerView) main.findViewById(R.id.grid);
        // The grid fills asynchronously, so the test waits until at least one cell view is
        // attached. The loop below casts every cell to TextView.
        host.await(() -> grid.getChildCount() > 0);
        for (int i = 0; i < grid.getChildCount(); i++)
            System.out.println(((TextView) grid.getChildAt(i)).getText());
        final View screen = main.getWindow().getDecorView();
        // Native graphics mode makes draw produce real pixels. The bitmap matches the decor view's
        // laid-out size.
        final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory. PNG is lossless, so the quality argument
        // of 100 has no effect on it.
        try (FileOutputStream out = new FileOutputStream(new File("target/screen.png")))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
