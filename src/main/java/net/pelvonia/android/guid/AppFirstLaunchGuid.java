/*
 * Shows a swipeable welcome guide. Unless launched with the "isAbout" extra set to true, it first
 * turns off auto-login through ConfigHelper. It then binds a ViewPager to an adapter and a circle
 * indicator. The adapter builds one FirstLaunchFragment per position, passes the index under
 * "arg", and reads the page count from a string resource.
 */
package net.pelvonia.android.guid;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import gov.melvono.dx.oa.demo.R;

import net.pelvonia.android.utilities.ConfigHelper;

public class AppFirstLaunchGuid extends FragmentActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_first_launch);// 显示启动欢迎引导界面

		// 不是从“关于”页面打开时，关闭自动登录
		boolean isAbout = this.getIntent().getBooleanExtra("isAbout", false);
		// A launch without the extra defaults isAbout to false, so auto-login is switched off;
		// only a launch that passes true leaves the login settings untouched.
		if (!isAbout) {
			ConfigHelper.setAutoLoginSign(this, "no");
			ConfigHelper.setNeedAutoLogin(this, false);
		}

		// 将FragmentPagerAdapter加入到我们自定义的ViewPager适配器中
		FirstGuidPageIndicatorAdapter firstGuidPageIndicatorAdapter = new FirstGuidPageIndicatorAdapter(
				getSupportFragmentManager());
		final ViewPager viewPager = (ViewPager) findViewById(R.id.appfirstlaunch_viewpager);
		viewPager.setAdapter(firstGuidPageIndicatorAdapter);

		// 为ViewPager（android-support-v4包中） 设定圆点指示器
		CirclePageIndicator circlePageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		// The indicator is bound after setAdapter because it reads the page count from the pager's
		// adapter.
		circlePageIndicator.setViewPager(viewPager);

	}

	class FirstGuidPageIndicatorAdapter extends FragmentPagerAdapter {
		public FirstGuidPageIndicatorAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// 创建页面前先 GC 一下
			System.gc();
			Fragment f = new FirstLaunchFragment();

			// arg是用于在FirstLaunchFragment中区分引导页面数字
			Bundle args = new Bundle();
			// The key "arg" must match what FirstLaunchFragment reads; that fragment treats only
			// position 0 specially.
			args.putInt("arg", position);//将当前页面的数字放入Bundle对象
			f.setArguments(args);
			return f;
		}

		@Override
		public int getCount() {
			// The resource must hold an integer string, or parseInt throws NumberFormatException;
			// for example "3" yields pages at positions 0, 1 and 2.
			return Integer.parseInt(getString(R.string.app_first_guid_count));//获取引导界面的页数
		}
	}
}
