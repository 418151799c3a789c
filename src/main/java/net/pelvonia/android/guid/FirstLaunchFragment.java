/*
 * Renders one guide page from the index in its arguments and wires a skip button on every page.
 * Page 0 also gets a background, welcome text, a version label and a start button. Both buttons
 * share onClick, which starts AppFirstLaunchDoor and finishes the host activity so Back does not
 * return to the guide.
 */
package net.pelvonia.android.guid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gov.melvono.dx.oa.demo.R;

import net.pelvonia.android.utilities.ToolHelper;

/**
 * Fragment是用于填充ViewPager的子页（引导Ｉ）
 */
public class FirstLaunchFragment extends Fragment implements View.OnClickListener {

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.app_first_launch_page, container,
				false);

		// getArguments() is non-null only because the guide's adapter always calls setArguments
		// before handing out the fragment.
		final int pageNumber = this.getArguments().getInt("arg");// 获取当前第几个页面

		RelativeLayout backgroundLayout = (RelativeLayout) view
				.findViewById(R.id.rl_backImg);// 为相对布局设置当前页面的背景图片
		TextView guid_Text = (TextView) view
				.findViewById(com.evtania.app.R.id.title);// 文字显示

		Button bt_Skip = (Button) view.findViewById(R.id.btnStartApp1);
		bt_Skip.setOnClickListener(this);

		// Clears the background first, so any page other than 0 shows none.
		backgroundLayout.setBackgroundResource(0);

		// Only case 0 exists; page 2, for example, keeps the layout's default text.
		switch (pageNumber) {

		case 0:
			backgroundLayout.setBackgroundResource(R.drawable.w08);
			guid_Text.setText("\n拥有手机OA应用\n让你随时随地方便的处理工作");

			TextView versionText = (TextView) view
					.findViewById(R.id.tv_Version);
			Button button = (Button) view.findViewById(R.id.btnStartApp);

			versionText.setVisibility(View.VISIBLE);
			versionText.setText("版本号 " + ToolHelper.getAppVersionName(getActivity()));
			// Only page 0 makes the version label and start button visible; other pages leave them
			// as the layout sets them.
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(this);
			break;
		}
		return view;
	}

	@Override
	public void onClick(View v) {

		// 启动 AppFirstLaunchDoor
		Intent intent = new Intent();
		intent.setClass(getActivity(), AppFirstLaunchDoor.class);
		startActivity(intent);

		// 注意：销毁启动引导界面
		getActivity().finish();
	}

	@Override
	public void onDestroy() {
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}
}
