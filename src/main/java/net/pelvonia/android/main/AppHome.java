/*
 * Home page with a banner pager and one row per module with a pending count. Counts are fetched on
 * a pool thread through AppMainFrame.downloadModuleNum, remapped to this page's module numbers,
 * and passed to numHandler, which copies them into counts on the UI thread and redraws.
 * updateModuleNum changes one count in place or starts a new fetch. A broadcast receiver is
 * registered for the page's lifetime.
 */
package net.pelvonia.android.main;

import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.TextView;

import gov.melvono.dx.oa.demo.R;

import net.pelvonia.android.broadcast.receiver.ReceiveChatMessageReceiver;
import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.utilities.DBManager;

/**
 * 首页：横幅图片和各功能模块的待办数。模块号与OfflineMsgHelper.updateHomePageNum的type一致。
 */
public class AppHome extends FragmentActivity {
	/**
	 * Each row holds module number, title, activity class name and an optional queryType extra;
	 * the number indexes nums and counts, so it must stay below 12.
	 */
	private static final Object[][] MODULES = {
			{1, "通知公告", "net.pelvonia.android.work.announce.AnnounceMainPager"},
			{2, "工作计划", "net.pelvonia.android.work.plan.WorkPlanList"},
			{3, "日程安排", "net.pelvonia.android.work.schedule.ScheduleMainActivity"},
			{4, "公文流转", "net.pelvonia.android.main.WorkFlowMain", "receive"},
			{6, "考勤", "net.pelvonia.android.main.UserSignInNew"},
			{7, "消息", "net.pelvonia.android.main.AppMainFrame"},
			{11, "新朋友", "net.pelvonia.android.main.FriendRequestView"}};
	/**
	 * Index is the module number; slots without a row stay null and showNum skips them.
	 */
	private final TextView[] nums = new TextView[12];
	private final int[] counts = new int[12];
	private ReceiveChatMessageReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_home);

		ViewPager banner = (ViewPager) findViewById(R.id.vp_banner);
		banner.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			public Fragment getItem(int position) {
				Fragment fragment = new AppHomeBannerFragment();
				Bundle args = new Bundle();
				args.putInt("arg", position);
				// Each banner fragment gets its page position under "arg".
				fragment.setArguments(args);
				return fragment;
			}

			public int getCount() {
				// At least one banner page even when the count is zero or less.
				return Math.max(1, CurrentUser.getBannerCount());
			}
		});

		AppMainFrame.initModules(this, (LinearLayout) findViewById(R.id.ll_home_modules), MODULES, nums);

		receiver = new ReceiveChatMessageReceiver();
		IntentFilter filter = new IntentFilter(ChatMsgEntity.CHECK_UPDATE_ONHOMEPAGE_ACTION);
		filter.addAction(ChatMsgEntity.RECEIVE_MESSAGE_ONHOMEPAGE_ACTION);
		registerReceiver(receiver, filter);
		downloadModuleNum();
	}

	/** 从服务器读取各模块待办数，消息数取本地未读 */
	private void downloadModuleNum() {
		MainActivity.cachedThreadPool.execute(new Runnable() {
			public void run() {
				int[] work = new int[10], attendance = new int[10];
				AppMainFrame.downloadModuleNum(AppHome.this, work, attendance);
				int attendanceTotal = 0;
				for (int n : attendance)
					attendanceTotal += n;
				// Server slots are remapped to home numbers: home 1 is work 2, home 2 is work 1,
				// home 3 is work 4, home 4 sums work 3, 5 and 6, home 6 sums all ten attendance
				// slots, home 7 is the local unread message count and home 11 is work 7. Example:
				// work 3, 5 and 6 of 2, 1 and 4 show 7 on home row 4.
				int[] home = {0, work[2], work[1], work[4], work[3] + work[5] + work[6], 0, attendanceTotal,
						DBManager.getInstance(AppHome.this).queryMyAllUnReadMsgCount(), 0, 0, 0, work[7]};
				Message msg = numHandler.obtainMessage(1, home);
				msg.sendToTarget();
			}
		});
	}

	/**
	 * Created on the UI thread, so handleMessage runs there and may touch views.
	 */
	private Handler numHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The posted array has 12 entries, the same length as counts.
			System.arraycopy((int[]) msg.obj, 0, counts, 0, counts.length);
			render();
		}
	};

	private void render() {
		for (int i = 0; i < nums.length; i++)
			AppMainFrame.showNum(nums[i], counts[i]);
	}

	/** opType：1 减去factor，2 加上factor，3 从服务器重新读取 */
	public void updateModuleNum(int moduleType, int factor, int opType) {
		if (opType == 3) {
			downloadModuleNum();
			return;
		}
		// moduleType must lie between 0 and 11. Example: counts 3, factor 5, opType 1 gives 0
		// rather than -2; any opType other than 1 or 3 adds.
		counts[moduleType] = Math.max(0, counts[moduleType] + (opType == 1 ? -factor : factor));
		render();
	}

	/** 新版本提示由主框架负责 */
	public void checkUpdateOnline() {
		// Does nothing when no main frame exists.
		if (AppMainFrame.instance != null)
			AppMainFrame.instance.checkUpdateOnline();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
