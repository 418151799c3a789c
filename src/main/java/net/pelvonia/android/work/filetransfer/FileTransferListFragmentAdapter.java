/*
 * Supplies two pager tabs, each a new FileTransferFragment. Its arguments carry a type from
 * TABAGRS (2 for received, 1 for sent) plus the transfer and notify-user ids given to the
 * constructor.
 */
package net.pelvonia.android.work.filetransfer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class FileTransferListFragmentAdapter extends FragmentPagerAdapter {

	// 选项卡标题
	protected static final String[] TABNAME = new String[] { "", "" };
	
	// 参数arg对应类型
	public  final String[] TABAGRS = { "2", "1" };
	
	private int _FileTransferId;
	
	private int _notifyUserId;

	public FileTransferListFragmentAdapter(FragmentManager fm,
			int fileTransferId, int notifyUserId) {
		super(fm);
		this._FileTransferId = fileTransferId;
		this._notifyUserId = notifyUserId;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = new FileTransferFragment();
		Bundle args = new Bundle();
		
		// position runs from 0 to getCount minus one, which matches the two entries of TABAGRS, so
		// tab 0 lists type 2 and tab 1 lists type 1.
		args.putString("arg", TABAGRS[position]);
		args.putInt("fileTransferId", this._FileTransferId);
		args.putInt("notifyUserId", this._notifyUserId);		
		
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return TABNAME[position % TABNAME.length];
	}

	@Override
	public int getCount() {
		return TABNAME.length;
	}
}
