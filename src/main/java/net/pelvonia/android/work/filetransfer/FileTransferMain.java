/*
 * Hosts a two-page ViewPager whose pages come from FileTransferListFragmentAdapter. The two tab
 * labels select page 0 and page 1, and the back button finishes.
 */
package net.pelvonia.android.work.filetransfer;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import gov.melvono.dx.oa.demo.R;

/**
 * 文件交换：收文件和发文件两个列表（FileTransferListFragmentAdapter），右上角新建。
 * Extra "notifyUserId" (int): the notification to clear when an item is opened.
 */
public class FileTransferMain extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_file_transfer_main);

		final ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FileTransferListFragmentAdapter(getSupportFragmentManager(), 0,
				getIntent().getIntExtra("notifyUserId", 0)));

		findViewById(R.id.tv_tab1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pager.setCurrentItem(0);
			}
		});
		findViewById(R.id.tv_tab2).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pager.setCurrentItem(1);
			}
		});
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
