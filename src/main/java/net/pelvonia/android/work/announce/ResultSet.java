/*
 * Carries a task's outcome to onPostExecute. resultCode starts at -1, and lstData stays null
 * unless a favorites list was parsed.
 */
package net.pelvonia.android.work.announce;

import java.util.ArrayList;

class ResultSet {
//	private比不写权限要严格，不会被同包访问
//	ResultSet被默认权限修饰，导致只有同包才可以访问
	int resultCode;
	ArrayList<AnnounceListItem> lstData;
	ResultSet(){
		resultCode = -1;
	}
}
