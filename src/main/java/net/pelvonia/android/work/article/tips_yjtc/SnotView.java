/*
 * Draws a drag-to-dismiss marker. handleTipTouchEvent records where the marker started, which is
 * the centre of the TextView, and where the finger is. onDraw paints the bitmap at the finger and
 * joins it to the start with a circle and a line until the drag passes maxDistance. On release or
 * cancel, the same distance test picks onRemoveSnot or onFree. setBitmapObject must run before any
 * drag, because both methods read rect.
 */
package net.pelvonia.android.work.article.tips_yjtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 粘性控件：按住列表中的标记拖动，标记随手指移动并与原位置相连；
 * 拖出一定距离后松手移除（onRemoveSnot），否则弹回（onFree）
 */
public class SnotView extends View {

	public interface DragCallback {
		void onFree();

		void onRemoveSnot();
	}

	private DragCallback dragCallback;
	private Bitmap bitmap;
	private Rect rect;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean dragging;
	/**
	 * x and y come from the event, while startX and startY come from the TextView's window
	 * location; both y values have exHeight subtracted.
	 */
	private float startX, startY, x, y;

	public SnotView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragCallback(DragCallback dragCallback) {
		this.dragCallback = dragCallback;
	}

	public void setBitmapObject(int resource, int color, Rect rect) {
		this.bitmap = BitmapFactory.decodeResource(getResources(), resource);
		this.rect = rect;
		paint.setColor(color);
	}

	/** 拖出超过标记宽度的三倍即移除 */
	private float maxDistance() {
		// With a 40 px wide rect the limit is 120 px. Widths under 10 count as 10, so the limit is
		// never below 30.
		return Math.max(rect.width(), 10) * 3;
	}

	public void handleTipTouchEvent(MotionEvent event, TextView tv, int exHeight) {
		x = event.getX();
		y = event.getY() - exHeight;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			int[] location = new int[2];
			tv.getLocationInWindow(location);
			startX = location[0] + tv.getWidth() / 2f;
			startY = location[1] - exHeight + tv.getHeight() / 2f;
			dragging = true;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			if (dragCallback != null) {
				if (Math.hypot(x - startX, y - startY) > maxDistance()) {
					dragCallback.onRemoveSnot();
				} else {
					dragCallback.onFree();
				}
			}
			break;
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!dragging) {
			return;
		}
		float r = rect.width() / 2f;
		if (Math.hypot(x - startX, y - startY) <= maxDistance()) {
			paint.setStrokeWidth(r);
			canvas.drawCircle(startX, startY, r / 2, paint);
			canvas.drawLine(startX, startY, x, y, paint);
		}
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, null, new Rect((int) (x - r), (int) (y - r), (int) (x + r), (int) (y + r)), paint);
		}
	}
}
