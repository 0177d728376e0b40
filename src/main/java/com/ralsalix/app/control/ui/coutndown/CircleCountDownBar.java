/*
 * Draws a countdown ring as lineCount short radial ticks around the view's center. The first
 * progress/max share of the ticks, counted clockwise from the top, uses the progress paint and the
 * rest use the background paint. Attributes are read once in the constructor and the paints are
 * then set up. onSizeChanged computes the center and radius and builds the progress shader, which
 * is a sweep gradient from the start to the end color when the two differ. Setters store the
 * value, refresh the affected paint or shader where needed, and invalidate to redraw.
 */
package com.ralsalix.app.control.ui.coutndown;

import app.device.DisplayUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.ralsalix.app.R;

public class CircleCountDownBar extends View {
    private final RectF rect = new RectF();
    private final Paint progressPaint;
    private final Paint backgroundPaint;

    private int proggressStartColor;
    private int proggressEndColor;

    private float centerX;

    private float centerY;
    private float radius;
    private int lineCount;

    /**
     * Radial length of each tick in pixels, measured inward from radius.
     */
    private float lineWidth;

    /**
     * Thickness of each tick line, applied as both paints' stroke width.
     */
    private float strokeWidth;

    private int max;
    private int progress;

    private int progressBackgroundColor;

    public CircleCountDownBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        readAttributes(context, attrs);
        initPaints();
        initLayout();
    }
    
    private void initLayout() {
    }

    private void initPaints() {
        // drawLine ignores the paint's style, so strokeWidth sets the tick thickness even with
        // FILL.
        progressPaint.setStyle(Paint.Style.FILL);
        progressPaint.setStrokeWidth(strokeWidth);
        // Only the initial color; once a size is known, updateShader replaces it with a gradient
        // when the start and end colors differ.
        progressPaint.setColor(proggressStartColor);

        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setColor(progressBackgroundColor);
    }

    private void readAttributes(android.content.Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleCountDownBar);
        try {
            lineCount = typedArray.getInt(R.styleable.CircleCountDownBar_lineCount, 24);
            // Defaults are 4dp for the tick length and 1dp for the thickness;
            // getDimensionPixelSize rounds the attribute to whole pixels.
            lineWidth = typedArray.getDimensionPixelSize(R.styleable.CircleCountDownBar_lineWidth, DisplayUtils.dpToPx(getContext(), 4.0F));
            strokeWidth = typedArray.getDimensionPixelSize(R.styleable.CircleCountDownBar_progressStrokeWidth, DisplayUtils.dpToPx(getContext(), 1.0F));

            proggressStartColor = typedArray.getColor(R.styleable.CircleCountDownBar_progressStartColor, Color.WHITE);
            proggressEndColor = typedArray.getColor(R.styleable.CircleCountDownBar_progressEndColor, Color.GRAY);
            progressBackgroundColor = typedArray.getColor(R.styleable.CircleCountDownBar_progressBackgroundColor, Color.YELLOW);

            // max defaults to 100 and progress to 0, so without attributes every tick starts in
            // the background color.
            max = typedArray.getInt(R.styleable.CircleCountDownBar_max, 100);
            progress = typedArray.getInt(R.styleable.CircleCountDownBar_progress, 0);
        } finally {
            // Placed in finally so the TypedArray is recycled even when a lookup throws.
            typedArray.recycle();
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        drawLines(canvas);
    }

    // Draws lineCount radial ticks clockwise from the top; the first ticks up to progress/max use the progress paint.
    private void drawLines(Canvas canvas) {
        // Example: 24 ticks give a step of 2π/24, about 0.262 rad or 15°.
        float step = (float) ((2 * Math.PI) / lineCount);
        float startRadius = radius - lineWidth;
        float endRadius = radius;
        // Example: progress 50 of max 100 with 24 ticks gives 12, so ticks 0 to 11 take the
        // progress paint; the cast truncates, so 7 of 100 gives 1.68 and only 1 tick. With max 0,
        // the float division gives NaN for progress 0, which casts to 0, or Infinity for positive
        // progress, which casts to Integer.MAX_VALUE and colors every tick.
        int progressLines = (int) (((float) progress / max) * lineCount);

        for (int i = 0; i < lineCount; i++) {
            float angle = i * step;
            // Angle 0 points straight up because screen y grows downward, and rising angles move
            // right, so the ticks run clockwise.
            float startX = centerX + startRadius * (float) Math.sin(angle);
            float startY = centerY - startRadius * (float) Math.cos(angle);
            float endX = centerX + endRadius * (float) Math.sin(angle);
            float endY = centerY - endRadius * (float) Math.cos(angle);
            canvas.drawLine(startX, startY, endX, endY,
                            (i < progressLines) ? progressPaint : backgroundPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Integer halves: a width of 301 gives centerX 150. The radius is the smaller half so the
        // ring fits both ways; for example, 300 by 200 gives center (150, 100) and radius 100.
        this.centerX = w / 2;
        this.centerY = h / 2;
        this.radius = Math.min(centerX, centerY);

        // Update rect
        rect.top = centerY - radius;
        rect.bottom = centerY + radius;
        rect.left = centerX - radius;
        rect.right = centerX + radius;

        // Rebuilt here because the gradient's center and angle depend on the new centerX, centerY
        // and radius.
        updateShader();

        rect.inset(strokeWidth / 2f, strokeWidth / 2f);
    }
    //region setters
    public void setLineCount(int lineCount) {
        this.lineCount = lineCount;
        invalidate();
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
        invalidate();
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setProgressBackgroundColor(int progressBackgroundColor) {
        this.progressBackgroundColor = progressBackgroundColor;
        backgroundPaint.setColor(progressBackgroundColor);

        invalidate();
    }
    
    public void setProgressEndColor(int endColor) {
        this.proggressEndColor = endColor;
        updateShader();

        invalidate();
    }

    public void setProgressStartColor(int startColor) {
        this.proggressStartColor = startColor;
        updateShader();

        invalidate();
    }
    
    public void setProgressStrokeWidth(float width) {
        this.strokeWidth = width;
        // initPaints reapplies the width to both paints and also resets progressPaint's color to
        // the start color.
        initPaints();

        invalidate();
    }
    //endregion
    //region getters
    public int getLineCount() {
        return lineCount;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public int getMax() {
        return max;
    }

    public int getProgress() {
        return progress;
    }
    public int getProgressBackgroundColor() {
        return progressBackgroundColor;
    }
    //endregion

    // Uses a sweep gradient from start to end color when they differ, rotated slightly around the center.
    private void updateShader() {
        // SweepGradient's 0 position lies on the positive x axis (3 o'clock), so it is turned back
        // a quarter to the top, where the first tick is drawn, and by strokeWidth*2/(PI*radius)
        // radians more so the whole width of that tick lies after it: stroke 3px at radius 150
        // gives about 0.0127 rad, roughly 0.73 degrees.
        if (proggressStartColor != proggressEndColor) {
            float shaderAngleDegrees = (float) Math.toDegrees((float) ((strokeWidth / Math.PI * 2 / radius)));
            Shader shader = new SweepGradient(
                            centerX,
                            centerY,
                            new int[]{proggressStartColor, proggressEndColor},
                            new float[]{0,1});
            Matrix gradientMatrix = new Matrix();
            gradientMatrix.postRotate(-90f - shaderAngleDegrees, centerX, centerY);
            shader.setLocalMatrix(gradientMatrix);
            progressPaint.setShader(shader);
        } else {
            progressPaint.setShader(null);
            // Without a shader the paint draws in its own color, so it is set to the current start
            // color here.
            progressPaint.setColor(proggressStartColor);
        }
    }
}
