/*
 * Lets the user pick one or more approvers from a list built from the current user's approver id
 * string, narrow it with a search box, and return the picks to the calling activity. onCreate
 * shows a spinner and runs initData on a background pool. Worker code never touches views; it
 * posts numbered messages to searchHandler, which builds the adapter, refreshes the list and
 * title, hides the spinner and redraws avatars after downloads. mOrignalArrays keeps the full
 * list, while mDataArrays is what is shown and is refilled in place from search results or from
 * the full list. mChoosedColleague changes through chooseColleague and is returned as the
 * "chooseList" extra when OK is pressed.
 */
package net.pelvonia.android.overseas;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import gov.melvono.dx.oa.demo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import net.pelvonia.android.adapters.ListMultiChooseApprovalPersonDataViewAdapter;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;

public class MultiChooseApprovalPerson extends Activity {

	private static String TAG = "MultiChooseApprovalPerson";

	// 搜索框
	private EditText txtSearch;
	// 选择好的按钮
	private Button btnOk;
	// 联系人数据列表控件
	private ListView listColleagueInfo;
	// 标题控件
	private TextView mTitle;

	/**
	 * Shown on create and by handler messages 0 and 2; dismissed by messages 1, 3, 4 and 8 and in
	 * onDestroy.
	 */
	protected ProgressDialog pd;
	// 原始数据数组
	private ArrayList<ColleagueListItem> mOrignalArrays;
	// 显示数据数组
	private ArrayList<ColleagueListItem> mDataArrays;
	// 原始组数据数组
	private ArrayList<ColleagueListItem> mDataSearchGroupArrays;
	// 已选择的同事集合
	private ArrayList<ColleagueListItem> mChoosedColleague;
	// 网络连接管理
	private ConnectivityManager sockMan;
	// 用户头像缓存文件夹
	private String userHeadPicCache;
	// 适配器
	private ListMultiChooseApprovalPersonDataViewAdapter mAdapter;

	// 显示的人员数量
	private int personTotleNum = 0;
	
	// 是否必须是“董事长”
	private int isMust = 0;
	
	// 已选的人员
	private String checkPerson;
	
	// 已选的人员拆分后
	private String[] checkPersons;

	// 申请类型
	private String type;
	
	private String[] checkPersonstemp;
	private Object[] cobjs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.colleague_info_list_approval_person_multi);
		// 隐藏软键盘
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		sockMan = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
		// 初始化
		userHeadPicCache = ToolHelper.getAppCacheDirectoryPath(this) + ConfigHelper.LOCAL_HEAD_CACHE_FOLDER_NAME;
		// The lists must exist before the background load starts, because addDataForAdapter and
		// searchData read and fill them from worker threads.
		mDataArrays = new ArrayList<ColleagueListItem>();
		mOrignalArrays = new ArrayList<ColleagueListItem>();
		mDataSearchGroupArrays = new ArrayList<ColleagueListItem>();
		// 保存已选择的同事
		mChoosedColleague = new ArrayList<ColleagueListItem>();
		// 创建进度条
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("正在加载人员数据，请稍候...");
		pd.setCancelable(false);
		// initView must run before the background load is queued, since searchHandler uses
		// listColleagueInfo, btnOk, mTitle and txtSearch, all of which initView assigns.
		pd.show();
		// 初始化界面
		initView();
		// 在线程池中加载数据
		MainActivity.cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				// 加载数据
				initData(false);
			}
		});
	}

	private void initView() {
		listColleagueInfo = (ListView) findViewById(R.id.listColleagueAppPersonInfo);
		mTitle = (TextView) findViewById(R.id.tv_title);
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnTouchListener(ToolHelper.TouchDark);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		checkPerson = this.getIntent().getStringExtra("checkPerson");		
		// With the default of 0, chooseJudge accepts every person.
		isMust = this.getIntent().getIntExtra("isMust", 0);
		type = this.getIntent().getStringExtra("type");
		if(!checkPerson.equals("")){
			checkPersons = checkPerson.split(",");
		}				
		
		// 添加确定按钮事件
		btnOk = (Button) findViewById(R.id.btn_ok);
		btnOk.setOnTouchListener(ToolHelper.TouchDark);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				txtSearch.setCursorVisible(false);
				// With nothing picked, the activity stays open and returns no result.
				if(mChoosedColleague.size() == 0){
					Toast.makeText(MultiChooseApprovalPerson.this, "请至少选择一个人", Toast.LENGTH_LONG)
					.show();
				}else{
					Intent resultIntent = new Intent();        
					// toArray yields an Object[], which is Serializable, so the caller receives an
					// array of ColleagueListItem objects rather than a list.
					resultIntent.putExtra("chooseList", (Serializable) mChoosedColleague.toArray());
					setResult(RESULT_OK,resultIntent);
					finish();
				}
			}
		});
		// 添加搜索事件
		txtSearch = (EditText) findViewById(R.id.et_search);
		txtSearch.setCursorVisible(false);
		txtSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Clearing the box restores the full list through initData(true); any other text
				// filters it. The text is read again when the task runs, so a queued task uses
				// whatever the box holds at that moment.
				if (txtSearch.getText().toString().equals("")) {
					// 异步加载全部数据
					MainActivity.singleThreadPool.execute(new Runnable() {
						@Override
						public void run() {
							// 加载数据
							initData(true);
						}
					});
				} else {
					// 单线程依次执行搜索
					MainActivity.singleThreadPool.execute(new Runnable() {
						@Override
						public void run() {
							// 搜索数据
							searchData(txtSearch.getText().toString());
						}
					});
				}
			}
		});
		// 点击时显示光标
		txtSearch.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the touch still reach the EditText, so focus and typing
				// work as usual.
				txtSearch.setCursorVisible(true);
				return false;
			}
		});
	}

	/**
	 * Message 0 shows the spinner first. For isSearch false, restored stays null and arg1 stays 0,
	 * so the handler takes its first-load branch and keeps personTotleNum as counted by
	 * addDataForAdapter.
	 */
	private void initData(boolean isSearch) {
		searchHandler.sendEmptyMessage(0);
		Bundle bundle = new Bundle();
		bundle.putBoolean("isSearch", isSearch);
		ArrayList<ColleagueListItem> restored = null;
		int restoredNum = 0;
		if (!isSearch) {
			// 添加数据
			addDataForAdapter();
		} else {
			// 恢复全部数据
			restored = new ArrayList<ColleagueListItem>();
			// The copy counts only display mode 2 entries. For example, five mode-2 items give
			// arg1 = 5, which becomes the title count.
			for (ColleagueListItem item : mOrignalArrays) {
				restored.add(item);
				// 统计人数
				if (item.getDisplayMode() == 2) {
					restoredNum += 1;
				}
			}
		}
		// 使用一个新的消息返回是否是搜索
		Message msg = searchHandler.obtainMessage();
		msg.what = 1;
		msg.obj = restored;
		msg.arg1 = restoredNum;
		msg.setData(bundle);
		msg.sendToTarget();
	}

	/**
	 * A Handler created without a looper binds to the thread that builds the activity, which is
	 * the main thread, so handleMessage may touch views.
	 */
	private Handler searchHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					pd.show();
					break;
				case 1:
					// Messages sent by sendEmptyMessage carry an empty bundle, so getBoolean
					// returns false and they also take this first-load branch.
					if (!msg.getData().getBoolean("isSearch")) {
						// 首次加载
						mAdapter = new ListMultiChooseApprovalPersonDataViewAdapter(MultiChooseApprovalPerson.this,
								mDataArrays, 2);
						listColleagueInfo.setAdapter(mAdapter);
						listColleagueInfo.setCacheColorHint(0);
						if (mChoosedColleague.size() > 0) {
							btnOk.setText("确定(" + mChoosedColleague.size() + ")");
						}
						// 下载头像
						if (msg.getData().getBoolean("isFirstDownloadFromServer")) {
							MultiChooseApprovalPerson.this.downloadUserHeadPic();
						}
					} else {
						// 搜索
						if (msg.obj != null) {
							mDataArrays.clear();
							mDataArrays.addAll((ArrayList<ColleagueListItem>) msg.obj);
							// The title count is replaced by the number of rows now shown, not the
							// full total.
							personTotleNum = msg.arg1;
						}
						// mDataArrays is cleared and refilled in place instead of being replaced,
						// because the adapter was built with this same list object at first load.
						mAdapter.notifyDataSetChanged();
					}
					mTitle.setText("可选审核人员（" + personTotleNum + "人）");
					pd.dismiss();
					break;
				case 2:
					pd.show();
					break;
				case 3:
					pd.dismiss();
					Toast.makeText(MultiChooseApprovalPerson.this, "网络连接不可用，请稍后再试", Toast.LENGTH_LONG)
							.show();
					// On these failures both local tables are cleared.
					DBManager.getInstance(MultiChooseApprovalPerson.this).clearDepartmentTable();
					DBManager.getInstance(MultiChooseApprovalPerson.this).clearColleagueTable();
					break;
				case 4:
					pd.dismiss();
					Toast.makeText(MultiChooseApprovalPerson.this, "数据初始化失败", Toast.LENGTH_LONG).show();
					DBManager.getInstance(MultiChooseApprovalPerson.this).clearDepartmentTable();
					DBManager.getInstance(MultiChooseApprovalPerson.this).clearColleagueTable();
					break;
				case 5:
					// 正在更新人员数据
					pd.setMessage("正在更新人员数据，请稍候...");
					break;
				case 7:
					Bundle data = msg.getData();
					String userId = data.getString("userId");
					ColleagueListItem item = mAdapter.getItemByUserId(userId);
					if (item != null) {
						int pos = item.getListViewPosition();
						// ListView children are only the rows on screen, so the index is shifted
						// by the first visible position. Position 12 with first visible 10 gives
						// child 2. A row that is off screen yields null and is skipped.
						View view = listColleagueInfo.getChildAt(pos - listColleagueInfo.getFirstVisiblePosition());
						if (view != null) {
							mAdapter.updateItemHead(view, item);
						}
					}
					break;
				case 8:
					Toast.makeText(MultiChooseApprovalPerson.this, "数据加载失败，请重试", Toast.LENGTH_LONG).show();
					pd.dismiss();
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 将可选审批人员添加到内存数据中
	 */
	private void addDataForAdapter() {
		try {
			// Each id must parse as an int. Any exception, a non-numeric id included, ends the
			// loop and sends message 8 instead of 1.
			String[] drs = CurrentUser.getOverWorkApprovePersonIds().split(","); 
			// Ids come from the comma-separated approver string, and each is looked up in the
			// local database. Ids with no local record are dropped without notice.
			searchLoop: for (String cd : drs) {
				// 如果是自己，则不显示。
				if (cd.equals(CurrentUser.getUserId())) {
					continue searchLoop;
				}
				ColleagueInfo co = DBManager.getInstance(this).queryColleagueByUserId(Integer.parseInt(cd));
				if (co != null) {
					// 添加人员
					ColleagueListItem cli = new ColleagueListItem();
					cli.setDisplayMode(2);
					// 人员id
					cli.setUserId(String.valueOf(co.userId));
					// 人员手机号
					cli.setPhone(co.cellPhone);
					// 登陆名
					cli.setUserLoginName(co.userLoginName);
					// 设置头像位置
					cli.setLocalHeadFile(
							userHeadPicCache + cli.getUserId() + this.getString(R.string.user_head_extension));
					// 设置头像缓存路径
					cli.setHeadCacheUrl(userHeadPicCache);
					// 人员名称
					cli.setName(co.realName);
					// 人员职称
					cli.setPost(co.post);
					cli.setNotifyId(co.userId);
					
					// People named in the caller's checkPerson list start out ticked and are
					// already counted in mChoosedColleague, so the OK label shows them on first
					// display.
					if(!checkPerson.equals("") && isContainUser(String.valueOf(co.userId))){
						cli.setIsChecked(true);
						this.mChoosedColleague.add(cli);
					}										
					mDataArrays.add(cli);
					// 同时添加到原数据
					mOrignalArrays.add(cli);
					// 统计人数
					personTotleNum += 1;
				}
			}
			// Reached only if every id parsed, so the full list and personTotleNum are ready when
			// the handler builds the adapter.
			searchHandler.sendEmptyMessage(1);
		} catch (Exception e) {
			e.printStackTrace();
			searchHandler.sendEmptyMessage(8);
		}
	}
	
	/**
	 * Compares exact strings. split does not trim, so an entry " 12" does not match id "12".
	 */
	private boolean isContainUser(String userId){
		boolean flag = false;
		for(String check : checkPersons){
			if(check.equals(userId)){
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * 根据搜索框内容改变显示数据源
	 * 
	 * @param strKeyWord
	 */
	private void searchData(String strKeyWord) {
		// Name and phone match case-sensitively, and login name case-insensitively. For example,
		// "LI" matches login "li.ming" but not the name "Li".
		searchHandler.sendEmptyMessage(0);
		ArrayList<ColleagueListItem> found = new ArrayList<ColleagueListItem>();
		int foundNum = 0;
		for (ColleagueListItem item : mOrignalArrays) {
			if (item.getDisplayMode() == 2) {
				if (item.getName().contains(strKeyWord)
						|| item.getUserLoginName().toLowerCase().contains(strKeyWord.toLowerCase())
						|| item.getPhone().contains(strKeyWord)) {
					found.add(item);
					// 统计人数
					foundNum += 1;
				}
			}
		}
		mDataSearchGroupArrays.clear();
		// 使用一个新的消息返回是否是搜索
		Message msg = searchHandler.obtainMessage();
		msg.what = 1;
		msg.obj = found;
		msg.arg1 = foundNum;
		Bundle bundle = new Bundle();
		bundle.putBoolean("isSearch", true);
		msg.setData(bundle);
		msg.sendToTarget();
	}

	// 判断人员分类是否已经添加，true 已经添加
	private boolean isGroupAdded(ArrayList<ColleagueListItem> groupContainer, int groupId) {
		// Linear scan that returns true as soon as any item carries the given group id, and false
		// for an empty container.
		boolean flag = false;
		for (ColleagueListItem co : groupContainer) {
			if (co.getGroupId() == groupId) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	private void downloadUserHeadPic() {
		// Queues one download task per shown item. The mode check inside the task skips anything
		// other than person rows.
		for (final ColleagueListItem u : mDataArrays) {
			MainActivity.fixedThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					if (u.getDisplayMode() == 2) {
						downloadUserHeadFromServer(u);
					}
				}
			});
		}
	}

	/**
	 * 根据用户id，下载员工头像
	 * 
	 * @param item
	 */
	private void downloadUserHeadFromServer(ColleagueListItem item) {
		Boolean downloadSuccess = false;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			// The URL is the server web root plus the avatar path resource, the user id and the
			// extension, and the file goes to the local path set in addDataForAdapter.
			URL url = new URL(ConfigHelper.getServerWebRoot(this) + this.getString(R.string.user_head_server_root)
					+ item.getUserId() + this.getString(R.string.user_head_extension));
			is = url.openStream();
			// 写入到文件
			File destFile = new File(item.getLocaHeadFile());
			fos = new FileOutputStream(destFile);
			byte[] byteBuffer = new byte[1024];
			int bytes;
			// 循环将输入流读入缓冲区
			while ((bytes = is.read(byteBuffer)) != -1) {
				// 将缓存中内容写入到文件
				fos.write(byteBuffer, 0, bytes);
			}
			is.close();
			fos.close();
			downloadSuccess = true;
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			downloadSuccess = false;
		} catch (IOException e2) {
			e2.printStackTrace();
			downloadSuccess = false;
		} catch (Exception e3) {
			e3.printStackTrace();
			downloadSuccess = false;
		} finally {
			// Runs on every path, so the streams are closed even when an exception skipped the
			// explicit close calls above.
			DownloadHelper.safeClose(is);
			DownloadHelper.safeClose(fos);
		}
		// On failure no message is sent, and the row keeps whatever picture it had.
		if (!downloadSuccess) {
			return;
		}
		Message msg = searchHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putString("userId", item.getUserId());
		msg.setData(b);
		msg.what = 7;
		msg.sendToTarget();
	}

	/**
	 * 选择或取消选择人员
	 * 
	 * @param colleagueInfo
	 */
	public void chooseColleague(ColleagueListItem colleagueInfo,boolean ischeck) {
		// Keeps the OK label in step with the selection count. For example, two picks show the
		// count 2, and zero picks show the plain label.
		txtSearch.setCursorVisible(false);
		if (ischeck) {
			// 添加到已选择列表
			mChoosedColleague.add(colleagueInfo);
		} else {// 移除已选择的同事
			mChoosedColleague.remove(colleagueInfo);
		}
		if (mChoosedColleague.size() == 0) {
			btnOk.setText("确定");
		} else {
			btnOk.setText("确定(" + mChoosedColleague.size() + ")");
		}
	}

	/**
	 * Returns true whenever isMust is 0. Otherwise the person with user id "3" is refused with a
	 * toast whose wording depends on type: "0" for leave, "1" for a business trip, and anything
	 * else for an unspecified type. In that case type must not be null.
	 */
	public boolean chooseJudge(ColleagueListItem colleagueInfo) {
		if(isMust == 0){
			return true;
		}
		if(colleagueInfo.getUserId().equals("3")){// 董事长
			Toast.makeText(MultiChooseApprovalPerson.this, "大于2天"+(type.equals("0")?"请假":(type.equals("1")?"出差":"未明确类型"))+"，审批人必须包括董事长", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * 终止当前窗口
	 * 
	 */
	@Override
	protected void onDestroy() {
		// The spinner is dismissed here so it does not outlive the activity's window.
		System.gc();
		if (pd != null) {
			pd.dismiss();
		}
		super.onDestroy();
	}
}
