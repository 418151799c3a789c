/*
 * A platform Switch with no added behaviour. The two constructors serve code and XML inflation,
 * and toggling and listeners are inherited.
 */
package net.pelvonia.switchbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * 开关按钮：点击切换选中状态，选中变化通过OnCheckedChangeListener通知
 */
public class SwitchButton extends Switch {

	public SwitchButton(Context context) {
		super(context);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
