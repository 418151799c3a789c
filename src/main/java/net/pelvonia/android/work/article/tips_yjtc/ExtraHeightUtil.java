/*
 * Returns how far the content view starts below the top of the window, the space taken by the
 * status and title bars.
 */
package net.pelvonia.android.work.article.tips_yjtc;

import android.app.Activity;
import android.view.Window;

/**
 * 内容区顶部在窗口中的高度（状态栏、标题栏），用于把窗口坐标换算成SnotView中的坐标
 */
public class ExtraHeightUtil {

	public static int getExtraHeight(Activity activity) {
		int[] location = new int[2];
		activity.getWindow().findViewById(Window.ID_ANDROID_CONTENT).getLocationInWindow(location);
		// Index 1 is the y coordinate; index 0 holds x.
		return location[1];
	}
}
