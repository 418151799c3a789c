/*
 * Relies on ArrayAdapter's default row binding, which sets each name as the text of the layout's
 * root TextView.
 */
package net.pelvonia.android.work.destitutefamilies;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * 已签表格名称的网格，每项一个文字（布局的根是TextView）。
 */
public class TablesAdapt extends ArrayAdapter<String> {

	public TablesAdapt(Context context, int resource, List<String> formNames) {
		super(context, resource, formNames);
	}
}
