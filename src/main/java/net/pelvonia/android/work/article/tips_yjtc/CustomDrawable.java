/*
 * A ColorDrawable that paints no color fill of its own. On every draw it loads the drawable
 * resource, takes its bitmap and draws it scaled into the fixed rectangle, using a paint set to
 * the stored color.
 */
package net.pelvonia.android.work.article.tips_yjtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public class CustomDrawable extends ColorDrawable {

	private Context context;
	private int color;
	private int resource;
	private Rect rect;

	public CustomDrawable(Context context, int color, int resource, Rect rect) {
		this.context = context;
		this.color = color;
		this.resource = resource;
		this.rect = rect;
	}

	public int getColor() {
		return color;
	}

	@Override
	public void draw(Canvas canvas) {
		// The resource is fetched again on each draw, and it must resolve to a BitmapDrawable for
		// the cast below to succeed.
		Drawable d = context.getResources().getDrawable(resource);
		if (d != null) {
			Bitmap originBitmap = ((BitmapDrawable) d).getBitmap();
			Paint paint = new Paint();
			paint.setColor(color);
			// A null source rectangle means the whole bitmap is drawn, stretched to fill rect.
			canvas.drawBitmap(originBitmap, null, rect, paint);
		}
	}
}
