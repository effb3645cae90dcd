/*
 * Tests DrawView by sending it synthetic touches along y 50 and drawing it onto 100 by 100
 * bitmaps, then reading what the shadow canvas recorded. The first test covers touch handling by
 * mode, the colour of the live stroke and clearing. The second shows that an eraser stroke draws
 * no path with its own paint over the picture, while its path still appears in the recorded
 * description.
 */
package com.torrilor.hairapp.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The effect tab's drawing overlay (CameraColorEffectFragment). Robolectric's legacy canvas
 * records what is drawn as text ("Path [Point..."), which stands for the pixels here.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawViewTest {
    private static boolean touch(DrawView view, int action, float x) {
        // Down time, event time and meta state are all 0 and only the action and x vary, so every
        // stroke runs horizontally at y 50.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, 50, 0);
        boolean taken = view.onTouchEvent(event);
        event.recycle();
        return taken;
    }

    private static Canvas render(View view) {
        // A new canvas on each call, so its history holds only this one draw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return canvas;
    }

    @Test
    public void mode1TakesTouchesAndDrawsStrokesUntilCleared() {
        DrawView view = new DrawView(RuntimeEnvironment.getApplication(), null);
        view.layout(0, 0, 100, 100);
        // mode 0 (hair tab) leaves touches to the mask below
        assertFalse(touch(view, MotionEvent.ACTION_DOWN, 10));

        view.mode = 1;
        view.setEraser(true);
        view.setColor(Color.BLUE);
        assertTrue(touch(view, MotionEvent.ACTION_DOWN, 10));
        touch(view, MotionEvent.ACTION_MOVE, 90);
        // the stroke in progress shows in the chosen colour: setColor left eraser mode
        Canvas live = render(view);
        assertEquals(1, shadowOf(live).getPathPaintHistoryCount());
        assertEquals(Color.BLUE, shadowOf(live).getDrawnPathPaint(0).getColor());

        touch(view, MotionEvent.ACTION_UP, 90);
        // After ACTION_UP the stroke stays in what the view draws, and only clear() removes it
        // from the next render.
        assertTrue(shadowOf(render(view)).getDescription().contains("Path [Point"));

        view.clear();
        assertFalse(shadowOf(render(view)).getDescription().contains("Path [Point"));
    }

    @Test
    public void eraserStrokesGoStraightToTheDrawing() {
        DrawView view = new DrawView(RuntimeEnvironment.getApplication(), null);
        view.layout(0, 0, 100, 100);
        view.mode = 1;
        view.setEraser(true);
        touch(view, MotionEvent.ACTION_DOWN, 10);
        touch(view, MotionEvent.ACTION_MOVE, 90);
        // nothing is painted over the picture: the stroke clears the drawing itself
        Canvas live = render(view);
        assertEquals(0, shadowOf(live).getPathPaintHistoryCount());
        assertTrue(shadowOf(live).getDescription().contains("Path [Point"));
    }
}
