/*
 * Builds a dialog in code with a preview strip, a hue bar and an OK button, stacked vertically.
 * Touching the bar writes the shared color field and repaints the preview; OK passes that field to
 * the listener. Only the hue is picked: saturation and value are always full, so the initial
 * colour is kept only until the bar is first touched.
 */
package net.pelvonia.android.utilities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * 自定义颜色选择对话框：色条上点选色相，上方预览当前颜色，点击确定按钮回调所选颜色
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private int color;

	public ColorPickerDialog(Context context, int initialColor, String okText, final OnColorChangedListener listener) {
		super(context);
		color = initialColor;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		final View preview = new View(context);
		preview.setBackgroundColor(color);
		layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 80));
		View hueBar = new View(context) {
			private Paint paint = new Paint();

			@Override
			protected void onDraw(Canvas canvas) {
				// Draws one vertical line per pixel column, each in the hue for that column, so
				// the bar runs from red through the spectrum back toward red.
				for (int x = 0; x < getWidth(); x++) {
					paint.setColor(hueAt(x, getWidth()));
					canvas.drawLine(x, 0, x, getHeight(), paint);
				}
			}
		};
		hueBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch action, moves included, updates the colour, so dragging sweeps the
				// hue. Positions past either edge are clamped by hueAt.
				color = hueAt((int) event.getX(), v.getWidth());
				preview.setBackgroundColor(color);
				return true;
			}
		});
		layout.addView(hueBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 120));
		Button ok = new Button(context);
		ok.setText(okText);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.colorChanged(color);
			}
		});
		layout.addView(ok);
		setContentView(layout);
	}

	private static int hueAt(int x, int width) {
		// Example: with a width of 360, x 90 gives hue 90 and x 500 is clamped to 359. A width of
		// zero, before layout, gives hue 0 (red).
		float hue = width <= 0 ? 0 : 360f * Math.max(0, Math.min(x, width - 1)) / width;
		return Color.HSVToColor(new float[] { hue, 1f, 1f });
	}
}
