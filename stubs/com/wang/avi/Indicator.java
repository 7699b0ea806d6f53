/*
 * Stand-in for AVLoadingIndicatorView's com.wang.avi.Indicator (com.wang.avi:library), which Maven
 * Central does not serve. Drawn with android.graphics only.
 */
package com.wang.avi;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * An animated loading drawable. One animation cycle runs the phase from 0 to 1 and each style draws
 * its frame for the phase; the shared shapes (a row of balls, a grid, bars, a ring, an arc, ripples,
 * a spinning polygon, balls along a path) are here.
 */
public abstract class Indicator extends Drawable implements Animatable {

    protected static final int SCALE = 0, BEAT = 1, RISE = 2, SYNC = 3, WAVE = 4, PARTY = 5, OUT = 6;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float phase;

    protected Indicator() {
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.FILL);
    }

    /** Milliseconds of one cycle. */
    protected long duration() {
        return 1000;
    }

    /** Draws the frame for a phase between 0 and 1 into the bounds. */
    protected abstract void draw(Canvas canvas, Paint paint, float phase);

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    public int getColor() {
        return paint.getColor();
    }

    @Override
    public void draw(Canvas canvas) {
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
        draw(canvas, paint, phase);
    }

    @Override
    public void start() {
        if (isRunning()) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (Float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
        animator.start();
    }

    @Override
    public void stop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    public boolean isRunning() {
        return animator != null && animator.isRunning();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    // A wave between 0 and 1 for a phase, shifted by an offset in cycles.
    protected static float wave(float phase, float offset) {
        return (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * (phase + offset)));
    }

    private static int alpha(float f) {
        return Math.max(0, Math.min(255, (int) (255 * f)));
    }

    /** Balls in a row: growing (SCALE), fading and growing (BEAT), rising (RISE) or bouncing (SYNC). */
    protected void row(Canvas canvas, Paint paint, float phase, int count, int mode) {
        Rect b = getBounds();
        float r = Math.min(b.width() / (count * 2.5f), b.height() / 2f);
        float step = b.width() / (float) count;
        for (int i = 0; i < count; i++) {
            float w = wave(phase, -i * 0.12f);
            float cx = b.left + step * (i + 0.5f);
            float cy = b.exactCenterY();
            float radius = r;
            if (mode == SCALE) {
                radius = r * (0.3f + 0.7f * w);
            } else if (mode == BEAT) {
                radius = r * (0.6f + 0.4f * (i % 2 == 0 ? w : 1 - w));
                paint.setAlpha(alpha(0.3f + 0.7f * (i % 2 == 0 ? w : 1 - w)));
            } else if (mode == RISE) {
                cy += (i % 2 == 0 ? 1 : -1) * (b.height() / 2f - r) * (2 * w - 1);
            } else {
                cy += (b.height() / 2f - r) * (2 * w - 1);
            }
            canvas.drawCircle(cx, cy, radius, paint);
        }
    }

    /** A 3 by 3 grid of balls, each growing (SCALE) or fading (BEAT) at its own pace. */
    protected void grid(Canvas canvas, Paint paint, float phase, int mode) {
        Rect b = getBounds();
        float cell = Math.min(b.width(), b.height()) / 3f;
        float left = b.exactCenterX() - cell * 1.5f;
        float top = b.exactCenterY() - cell * 1.5f;
        for (int i = 0; i < 9; i++) {
            float w = wave(phase, (i * 7 % 9) / 9f);
            float r = cell * 0.4f;
            if (mode == SCALE) {
                r *= 0.4f + 0.6f * w;
            } else {
                paint.setAlpha(alpha(0.25f + 0.75f * w));
            }
            canvas.drawCircle(left + cell * (i % 3 + 0.5f), top + cell * (i / 3 + 0.5f), r, paint);
        }
    }

    /** Vertical bars scaling in a wave (WAVE), at different speeds (PARTY) or from the middle out (OUT). */
    protected void bars(Canvas canvas, Paint paint, float phase, int count, int mode) {
        Rect b = getBounds();
        float step = b.width() / (float) count;
        float barWidth = step * 0.6f;
        for (int i = 0; i < count; i++) {
            float offset = mode == OUT ? -Math.abs(i - (count - 1) / 2f) * 0.15f
                    : mode == PARTY ? (i * 0.37f) % 1f : -i * 0.1f;
            float speed = mode == PARTY ? 1 + (i % 3) * 0.5f : 1;
            float h = b.height() * (0.3f + 0.7f * wave(phase * speed, offset));
            float cx = b.left + step * (i + 0.5f);
            canvas.drawRoundRect(new RectF(cx - barWidth / 2, b.exactCenterY() - h / 2,
                    cx + barWidth / 2, b.exactCenterY() + h / 2), barWidth / 2, barWidth / 2, paint);
        }
    }

    /** Dots (or short lines) around a circle; the one at the phase is brightest and largest. */
    protected void ring(Canvas canvas, Paint paint, float phase, int count, boolean lines) {
        Rect b = getBounds();
        float radius = Math.min(b.width(), b.height()) / 2f;
        float dot = radius / 5f;
        for (int i = 0; i < count; i++) {
            float f = 1 - ((phase * count - i + count) % count) / count;
            double angle = 2 * Math.PI * i / count;
            float cx = b.exactCenterX() + (float) Math.cos(angle) * (radius - dot);
            float cy = b.exactCenterY() + (float) Math.sin(angle) * (radius - dot);
            paint.setAlpha(alpha(0.3f + 0.7f * f));
            if (lines) {
                paint.setStrokeWidth(dot);
                paint.setStrokeCap(Paint.Cap.ROUND);
                float ix = b.exactCenterX() + (float) Math.cos(angle) * radius * 0.45f;
                float iy = b.exactCenterY() + (float) Math.sin(angle) * radius * 0.45f;
                canvas.drawLine(ix, iy, cx, cy, paint);
            } else {
                canvas.drawCircle(cx, cy, dot * (0.5f + 0.5f * f), paint);
            }
        }
    }

    /** Rotating arcs: outlined or filled, a number of them evenly spread, with an optional pulsing centre ball. */
    protected void arcs(Canvas canvas, Paint paint, float phase, int count, float sweep, boolean filled, boolean centre) {
        Rect b = getBounds();
        float radius = Math.min(b.width(), b.height()) / 2f;
        float stroke = radius / 6f;
        RectF oval = new RectF(b.exactCenterX() - radius + stroke, b.exactCenterY() - radius + stroke,
                b.exactCenterX() + radius - stroke, b.exactCenterY() + radius - stroke);
        paint.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (int i = 0; i < count; i++) {
            canvas.drawArc(oval, phase * 360 + i * 360f / count, sweep, filled, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        if (centre) {
            canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius * 0.3f * (0.5f + 0.5f * wave(phase, 0)), paint);
        }
    }

    /** Expanding circles that fade out, filled or outlined. */
    protected void ripples(Canvas canvas, Paint paint, float phase, int count, boolean outlined) {
        Rect b = getBounds();
        float radius = Math.min(b.width(), b.height()) / 2f;
        paint.setStyle(outlined ? Paint.Style.STROKE : Paint.Style.FILL);
        paint.setStrokeWidth(radius / 10f);
        for (int i = 0; i < count; i++) {
            float f = (phase + i / (float) count) % 1f;
            paint.setAlpha(alpha(1 - f));
            canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius * f * (outlined ? 0.9f : 1f), paint);
        }
        paint.setStyle(Paint.Style.FILL);
    }

    /** A polygon turning in place and tipping over, as a square or triangle spin. */
    protected void spin(Canvas canvas, Paint paint, float phase, int sides) {
        Rect b = getBounds();
        float radius = Math.min(b.width(), b.height()) / 2.5f;
        Path path = new Path();
        for (int i = 0; i < sides; i++) {
            double angle = 2 * Math.PI * i / sides - Math.PI / 2 + (sides == 4 ? Math.PI / 4 : 0);
            float x = (float) Math.cos(angle) * radius;
            float y = (float) Math.sin(angle) * radius;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
        canvas.save();
        canvas.translate(b.exactCenterX(), b.exactCenterY());
        canvas.rotate(phase * 180);
        canvas.scale(1, (float) Math.cos(2 * Math.PI * phase));
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    /** Shapes (balls, or squares) moving one after another along a closed path of points in unit coordinates (-1..1). */
    protected void along(Canvas canvas, Paint paint, float phase, int count, float[] points, boolean squares) {
        Rect b = getBounds();
        float half = Math.min(b.width(), b.height()) / 2f;
        float size = half / 4f;
        int corners = points.length / 2;
        for (int i = 0; i < count; i++) {
            float pos = ((phase + i / (float) count) % 1f) * corners;
            int from = (int) pos % corners;
            int to = (from + 1) % corners;
            float f = pos - (int) pos;
            float x = points[2 * from] + (points[2 * to] - points[2 * from]) * f;
            float y = points[2 * from + 1] + (points[2 * to + 1] - points[2 * from + 1]) * f;
            float cx = b.exactCenterX() + x * (half - size);
            float cy = b.exactCenterY() + y * (half - size);
            if (squares) {
                canvas.save();
                canvas.rotate(phase * 360, cx, cy);
                canvas.drawRect(cx - size, cy - size, cx + size, cy + size, paint);
                canvas.restore();
            } else {
                canvas.drawCircle(cx, cy, size, paint);
            }
        }
    }
}
