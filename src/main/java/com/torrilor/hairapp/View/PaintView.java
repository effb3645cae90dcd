/*
 * Lets the user paint or erase with a finger over a loaded picture. setPaint scales a bitmap to
 * the size stored by onMeasure and copies it into an offscreen bitmap behind the canvas field.
 * onTouchEvent passes touches to touchDown, touchMove and touchUp, which build strokePath and draw
 * it into that bitmap with the paint chosen by the static brushIndex. onDraw shows the bitmap, the
 * live stroke and a 30-pixel circle cursor, but only after an image has loaded. setPaint turns
 * touch off, so setTouchAble(1) must be called after it before strokes are taken.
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
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class PaintView extends View {

    private Bitmap paintBitmap;
    private Bitmap scaledBitmap;
    private Canvas canvas;
    private Path strokePath;
    private Paint bitmapPaint;

    private final Paint eraserPaint = new Paint();
    /**
     * Static, so every PaintView shares one selection: indexes 0 to 2 are the three brushes and 3
     * is the eraser, and a value outside 0 to 3 throws when brushPaints is indexed.
     */
    public static int brushIndex;
    private Paint[] brushPaints = new Paint[4];
    private Paint outlinePaint;
    private Path circlePath;
    private int viewWidth, viewHeight;
    private float lastX, lastY;

    private static final float TOUCH_TOLERANCE = 4;

    /**
     * Drawing happens only while this is 1. onTouchEvent still returns true when it is not, so the
     * view keeps claiming the gesture.
     */
    public int touchEnabled = 1;
    public int imageLoaded = 0;
    public int mode, layerState;

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // 터치 이동 처리

    private void touchMove(float x, float y) {
        // Moves under TOUCH_TOLERANCE on both axes are dropped. From (100,100), a move to
        // (102,103) is ignored, while a move to (106,100) adds a curve with control point
        // (100,100) that ends at the midpoint (103,100), which smooths the line; the cursor circle
        // then moves to (106,100).
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            strokePath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);

            lastX = x;
            lastY = y;
            // 새로운 좌표에 둥근 원 그리기
            circlePath.reset();
            circlePath.addCircle(lastX, lastY, 30, Path.Direction.CW);
        }
    }

    private void touchDown(float x, float y) {
        strokePath.reset();
        strokePath.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    // 터치 뗌 처리
    private void touchUp() {
        if (canvas != null) {
            // The curve stops at a midpoint, so this straight segment carries the stroke on to the
            // last accepted point before it is drawn into the bitmap. Resetting both paths
            // afterwards clears the live stroke and the cursor from the screen.
            strokePath.lineTo(lastX, lastY);
            circlePath.reset();
            // commit the path to our offscreen
            canvas.drawPath(strokePath, brushPaints[brushIndex]);
            strokePath.reset();
            // kill this so we don't double draw
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (imageLoaded == 1) {
            // For the eraser the live path is not drawn on screen. Instead, each redraw clears a
            // round dot at the last point directly in the offscreen bitmap.
            if (brushIndex == 3) {
                canvas.drawBitmap(paintBitmap, 0, 0, bitmapPaint);
                this.canvas.drawLine(lastX, lastY, lastX, lastY, brushPaints[brushIndex]);
                canvas.drawPath(circlePath, brushPaints[brushIndex]);
            } else {
                canvas.drawBitmap(paintBitmap, 0, 0, bitmapPaint);
                canvas.drawPath(strokePath, brushPaints[brushIndex]);
                canvas.drawPath(circlePath, outlinePaint);
            }
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // This runs on every layout pass, so the paths and all four paints are rebuilt each time,
        // which puts widths back to 12 and drops any unfinished stroke.
        strokePath = new Path();
        setFocusable(true);
        setFocusableInTouchMode(true);

        this.setBackgroundColor(Color.alpha(0));

        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        circlePath = new Path();
        outlinePaint = new Paint();
        outlinePaint.setAntiAlias(true);
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeJoin(Paint.Join.MITER);
        outlinePaint.setStrokeWidth(4f);

        // CLEAR makes this paint wipe pixels to transparent instead of adding colour, which is
        // what makes index 3 erase.
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        eraserPaint.setAntiAlias(true);
        eraserPaint.setDither(true);
        eraserPaint.setColor(Color.WHITE);
        eraserPaint.setStyle(Paint.Style.STROKE);
        eraserPaint.setStrokeJoin(Paint.Join.ROUND);
        eraserPaint.setStrokeCap(Paint.Cap.ROUND);
        eraserPaint.setStrokeWidth(12);
        Paint brushPaint0 = new Paint();
        brushPaint0.setColor(Color.WHITE);
        brushPaint0.setAntiAlias(true);
        brushPaint0.setDither(true);
        brushPaint0.setStyle(Paint.Style.STROKE);
        brushPaint0.setStrokeJoin(Paint.Join.ROUND);
        brushPaint0.setStrokeCap(Paint.Cap.ROUND);
        brushPaint0.setStrokeWidth(12);

        Paint brushPaint1 = new Paint();
        brushPaint1.setColor(Color.WHITE);
        brushPaint1.setAntiAlias(true);
        brushPaint1.setDither(true);
        brushPaint1.setStyle(Paint.Style.STROKE);
        brushPaint1.setStrokeJoin(Paint.Join.ROUND);
        brushPaint1.setStrokeCap(Paint.Cap.ROUND);
        brushPaint1.setStrokeWidth(12);

        Paint brushPaint2 = new Paint();
        brushPaint2.setColor(Color.WHITE);
        brushPaint2.setAntiAlias(true);
        brushPaint2.setDither(true);
        brushPaint2.setStyle(Paint.Style.STROKE);
        brushPaint2.setStrokeJoin(Paint.Join.ROUND);
        brushPaint2.setStrokeCap(Paint.Cap.ROUND);
        brushPaint2.setStrokeWidth(12);

        brushPaints[0] = brushPaint0;
        brushPaints[1] = brushPaint1;
        brushPaints[2] = brushPaint2;
        brushPaints[3] = eraserPaint;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the spec sizes whatever the mode. setPaint sizes its bitmaps from these values, so
        // it needs a measure pass first, because a zero size makes bitmap creation throw.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = width;
        viewHeight = height;

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        if (touchEnabled == 1) {

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    touchDown(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:

                    // The eraser works progressively: the path so far is drawn onto the bitmap
                    // before each extension, once setPaint has made the bitmap's canvas.
                    if (brushIndex == 3 && canvas != null) {
                        canvas.drawPath(strokePath, brushPaints[brushIndex]);
                    }
                    touchMove(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    touchUp();
                    invalidate();
                    break;
            }

        }
        return true;
    }

    public void setColor(int index) {
        brushIndex = index;

    }

    public void setLineWidth(int width) {
        for (int i = 0; i < 4; i++) {
            brushPaints[i].setStrokeWidth(width);
        }

    }

    public void setPaint(Bitmap bitmap) {
        if (bitmap == null) {
            canvas = new Canvas();
            canvas.setBitmap(paintBitmap);
            canvas.drawColor(Color.TRANSPARENT);
            touchEnabled = 0;
        } else {
            // The source is stretched to the exact view size, so its aspect ratio is not kept.
            // Strokes are then drawn onto the mutable copy.
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, viewWidth, viewHeight, true);

            paintBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            canvas = new Canvas();
            canvas.setBitmap(paintBitmap);
            canvas.drawColor(Color.TRANSPARENT);
            canvas.drawBitmap(scaledBitmap, 0, 0, null);

            touchEnabled = 0;
            imageLoaded = 1;
            Log.d("setPaint", "fuck");
        }
        invalidate();

    }

    public void setTouchAble(int enabled) {
        touchEnabled = enabled;
    }

}
