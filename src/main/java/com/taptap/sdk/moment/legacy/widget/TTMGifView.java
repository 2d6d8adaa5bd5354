/*
 * Decodes a raw resource into a Movie and redraws it on every frame, picking the frame from the
 * time elapsed since the resource was set.
 */
package com.taptap.sdk.moment.legacy.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

import java.io.InputStream;

/**
 * Plays a GIF resource, scaled to the view, over and over.
 */
public class TTMGifView extends View {
    private Movie movie;
    private long start;

    public TTMGifView(Context context) {
        super(context);
    }

    public void setMovieResource(int resId) {
        InputStream stream = getResources().openRawResource(resId);
        movie = Movie.decodeStream(stream);
        start = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) return;
        // A zero duration would make the modulo divide by zero, so 1000 ms is used instead; 2500
        // ms elapsed over a 1000 ms duration shows frame time 500.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime((int) ((SystemClock.uptimeMillis() - start) % duration));
        canvas.save();
        // Stretches each axis to the view separately, so a 100x100 movie in a 200x100 view scales
        // 2 by 1.
        canvas.scale((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        movie.draw(canvas, 0, 0);
        canvas.restore();
        if (getVisibility() == VISIBLE) invalidate();
    }
}
