/*
 * Draws a ring and a percentage in the largest square that fits at the view's top-left; stroke
 * width and text size scale with that square, and setProgress redraws.
 */
package net.pelvonia.android.chat.smallvideo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 视频下载进度：圆环按百分比（0到100）绘制已完成部分，中间显示百分数。
 */
public class TasksCompletedView extends View {
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int progress;

	public TasksCompletedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setColor(0xFFFFFFFF);
		textPaint.setColor(0xFFFFFFFF);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setProgress(Integer progress) {
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float size = Math.min(getWidth(), getHeight());
		ringPaint.setStrokeWidth(size / 10);
		textPaint.setTextSize(size / 4);
		// The oval is inset by a tenth of the side, so the stroke, centred on the oval, stays
		// inside the square.
		RectF oval = new RectF(size / 10, size / 10, size - size / 10, size - size / 10);
		// The sweep starts at the top (-90 degrees) and runs clockwise: progress 25 sweeps 90
		// degrees and 100 a full circle; values outside 0 to 100 are drawn as given.
		canvas.drawArc(oval, -90, progress * 360 / 100f, false, ringPaint);
		// The baseline is lowered by a tenth of the side so the text sits near the centre.
		canvas.drawText(progress + "%", size / 2, size / 2 + size / 10, textPaint);
	}
}
