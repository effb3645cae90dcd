/*
 * Collects one touch stroke in a Path and, when the finger lifts, draws it into a bitmap the size
 * of the view. onDraw shows that bitmap and then the stroke still in progress. In eraser mode the
 * Paint clears pixels, so the path goes into the bitmap on every move and the erasing shows at
 * once. Colour, width and eraser all live on one shared Paint, so a change also affects the stroke
 * being drawn.
 */
package com.torrilor.hairapp.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Effect drawing overlay: strokes are committed to an offscreen bitmap. Touches are taken only
 * while mode is 1; otherwise they pass to the views below.
 */
public class DrawView extends View {

    public int mode = 0;
    public int drawMode = 0;
    public int previewState = 0;

    /**
     * Null until the view first has a nonzero size; touches are ignored until then.
     */
    private Bitmap drawBitmap;
    private Canvas drawCanvas;
    private final Path strokePath = new Path();
    private final Paint strokePaint = new Paint();

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.RED);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(12);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            // A new blank bitmap replaces the old one, so strokes made before a size change are
            // not kept.
            drawBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            drawCanvas = new Canvas(drawBitmap);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawBitmap != null) {
            canvas.drawBitmap(drawBitmap, 0, 0, null);
        }
        // The live stroke is drawn on top until it is committed; an eraser stroke is applied
        // directly to the bitmap instead.
        if (strokePaint.getXfermode() == null) {
            canvas.drawPath(strokePath, strokePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mode != 1 || drawCanvas == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                strokePath.reset();
                strokePath.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                strokePath.lineTo(x, y);
                if (strokePaint.getXfermode() != null) {
                    // The whole path from the down point is redrawn on each move; clearing pixels
                    // that are already clear changes nothing, so each repeat only adds the newly
                    // reached area.
                    drawCanvas.drawPath(strokePath, strokePaint);
                }
                break;
            case MotionEvent.ACTION_UP:
                strokePath.lineTo(x, y);
                // Commits the finished stroke with the current paint; for the eraser this is the
                // last application of the same path.
                drawCanvas.drawPath(strokePath, strokePaint);
                strokePath.reset();
                break;
        }
        invalidate();
        return true;
    }

    /**
     * Sets the stroke colour and leaves eraser mode.
     */
    public void setColor(int color) {
        setEraser(false);
        strokePaint.setColor(color);
    }

    public void setEraser(boolean eraser) {
        // CLEAR sets the covered pixels to fully transparent, so the views below show through
        // wherever the eraser passes.
        strokePaint.setXfermode(eraser ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
    }

    public void setLineWidth(int width) {
        strokePaint.setStrokeWidth(width);
    }

    /**
     * Removes every stroke.
     */
    public void clear() {
        strokePath.reset();
        if (drawBitmap != null) {
            drawBitmap.eraseColor(Color.TRANSPARENT);
        }
        invalidate();
    }
}
