/*
 * Parallel arrays of skin names and colour resources, indexed by skin grid position; the last
 * entry opens the custom picker.
 */
package net.pelvonia.android.note;

import gov.melvono.dx.oa.demo.R;

public class NotesSkins {
	static String[] names = { "激情红", "温暖橙", "明快黄", "青春绿","自在青", "宁静蓝","优雅紫",
		"浪漫粉", "寂寞灰", "自定义" };
	
static int[] colors = { R.color.nt_red, R.color.nt_orange, R.color.nt_yellow, R.color.nt_green, R.color.nt_cyan,
	R.color.nt_blue, R.color.nt_purple, R.color.nt_pink, R.color.nt_darkgray,R.color.nt_white};
}
