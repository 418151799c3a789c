/*
 * A Movie decoded from a raw resource or from bytes is drawn at the top-left corner. The frame
 * shown is the time since the first draw modulo the movie's duration, and a redraw is scheduled
 * every 50 ms, so playback loops.
 */
package net.pelvonia.android.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

import net.pelvonia.android.utilities.DownloadHelper;

/**
 * 播放GIF动画的控件（加载中提示、GIF表情与图片）。
 */
public class GifView extends View {
	private Movie movie;
	private long movieStart;

	public GifView(Context context) {
		super(context);
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMovie(Movie movie) {
		this.movie = movie;
		// Zero means not started: the next onDraw records the start time, so a new movie plays
		// from its beginning.
		movieStart = 0;
		requestLayout();
		invalidate();
	}

	public void setMovieResource(int resId) {
		InputStream is = getResources().openRawResource(resId);
		try {
			setMovie(Movie.decodeStream(is));
		} finally {
			// The stream is closed even when decoding throws.
			DownloadHelper.safeClose(is);
		}
	}

	public void setMovieByteArray(byte[] data) {
		setMovie(Movie.decodeByteArray(data, 0, data.length));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Without a movie, or with one of zero width, the view measures like a plain View.
		if (movie == null || movie.width() <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		// resolveSize lets the parent's constraints shrink the movie's natural size.
		setMeasuredDimension(resolveSize(movie.width(), widthMeasureSpec), resolveSize(movie.height(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (movie == null)
			return;
		long now = SystemClock.uptimeMillis();
		if (movieStart == 0)
			movieStart = now;
		int duration = movie.duration();
		// Example: with a duration of 1000 and 2350 ms since start, time 350 is shown; a zero
		// duration always shows time 0 and is not redrawn on a timer.
		movie.setTime(duration > 0 ? (int) ((now - movieStart) % duration) : 0);
		movie.draw(canvas, 0, 0);
		if (duration > 0)
			postInvalidateDelayed(50);
	}
}
