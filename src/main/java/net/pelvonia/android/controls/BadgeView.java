/*
 * The badge is a rounded text view that starts hidden, and show and hide only change its
 * visibility. Given a target that already has a parent, the constructor puts a FrameLayout in the
 * target's slot, moves the target into it and adds the badge on top, so gravity and margins can
 * pin the badge to a corner. Changes of position or margin re-apply that layout.
 */
package net.pelvonia.android.controls;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 未读数角标：把目标控件包进一个FrameLayout，角标叠在目标的一角。
 * 位置：1 左上，2 右上，3 左下，4 右下。
 */
public class BadgeView extends TextView {
	private int badgePosition = 2;
	private int marginH, marginV;

	public BadgeView(Context context, View target) {
		super(context);
		setTextColor(0xFFFFFFFF);
		setGravity(Gravity.CENTER);
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		setPadding(pad, 0, pad, 0);
		setBadgeBackgroundColor(0xFFFF0000);
		setVisibility(View.GONE);
		// A target without a ViewGroup parent is left alone; the badge is then not attached, and
		// applyLayout returns early since there are no FrameLayout params.
		if (target != null && target.getParent() instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) target.getParent();
			int index = parent.indexOfChild(target);
			parent.removeView(target);
			FrameLayout container = new FrameLayout(context);
			// The same index and the target's own layout params keep the container exactly where
			// the target was.
			parent.addView(container, index, target.getLayoutParams());
			container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			applyLayout();
		}
	}

	public void setBadgePosition(int position) {
		badgePosition = position;
		applyLayout();
	}

	public void setBadgeMargin(int horizontal, int vertical) {
		marginH = horizontal;
		marginV = vertical;
		applyLayout();
	}

	public void setBadgeBackgroundColor(int color) {
		GradientDrawable shape = new GradientDrawable();
		// A radius of 100 px gives short badges fully rounded ends, a pill shape.
		shape.setCornerRadius(100);
		shape.setColor(color);
		setBackgroundDrawable(shape);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	public void hide(boolean animate) {
		hide();
	}

	@Override
	public boolean isShown() {
		return getVisibility() == View.VISIBLE;
	}

	private void applyLayout() {
		if (!(getLayoutParams() instanceof FrameLayout.LayoutParams))
			return;
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
		// Example: position 3 gives LEFT|BOTTOM and 2 gives RIGHT|TOP; a value above 4 falls into
		// right-bottom and one below 1 into right-top.
		lp.gravity = (badgePosition == 1 || badgePosition == 3 ? Gravity.LEFT : Gravity.RIGHT)
				| (badgePosition <= 2 ? Gravity.TOP : Gravity.BOTTOM);
		// The same margins are set on opposite sides, so they apply whichever corner is chosen.
		lp.setMargins(marginH, marginV, marginH, marginV);
		setLayoutParams(lp);
	}
}
