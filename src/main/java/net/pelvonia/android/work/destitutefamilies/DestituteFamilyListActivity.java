/*
 * Shows a paged, pull-to-refresh list of household records fetched from the server, with a search
 * box whose text is sent as the query condition. Each load creates an InfoDownTask from the shared
 * fields currentPageIndex and canPullData. Pull-down, a search edit and an OK result from the
 * detail screen all reset to page 1; pull-up advances one page until a short page clears
 * canPullData. onPostExecute replaces the list for page 1, appends later pages, and steps the
 * index back when a later page fails. Tapping a row opens the detail activity with request code
 * 1001.
 */
package net.pelvonia.android.work.destitutefamilies;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import gov.melvono.dx.oa.demo.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class DestituteFamilyListActivity extends Activity 
{
	private TextView titleText;
	/**
	 * The mode from DestituteFamiliyListType. It picks the title, the server endpoint and the type
	 * sent to the detail screen.
	 */
	int mType;
	private ProgressDialog mainPd;
	private PullToRefreshListView lstData;
	private ListView mActualListView;  
	/**
	 * Backing list shared with mAdapter. It is changed in place and then announced with
	 * notifyDataSetChanged.
	 */
	private List<DestituteFamilyModel> mListDate;
	private DestituteFamilyListAdapter mAdapter;
	private DestituteFamilyModel currentSelectedItem;
	/**
	 * The 1-based number of the page last requested. Each InfoDownTask captures it when it is
	 * built.
	 */
	private int currentPageIndex;
	/**
	 * Becomes false once a page returns fewer rows than pageSize. Pull-up then only ends the
	 * refresh animation through handler.
	 */
	private boolean canPullData = true;
	// 键盘管理器
	private InputMethodManager imm;	
	
	private EditText txtSearch;

	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_destitute_families_list);
		init();
		
	}

	/**
	 * Must run after setContentView, because it looks up views. It ends by requesting page 1.
	 */
	private void init()
	{
		// 获取行为类型
		mType = getIntent().getIntExtra("type", DestituteFamiliyListType.FAMILY_INFO_VIEW);
		
		// 创建等待窗口
		mainPd = new ProgressDialog(this);
		mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mainPd.setMessage("正在加载数据，请稍候...");
		// The dialog is dismissed only in InfoDownTask.onPostExecute, so it stays up until the
		// first result arrives.
		mainPd.show();
		
		titleText = (TextView)findViewById(R.id.tv_title);	
		
		titleText.setText(mType == DestituteFamiliyListType.FAMILY_INFO_VIEW ? "贫困户信息" :"编辑贫困户信息");
		
		// 初始化软键盘管理器
		getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
										| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// 初始化编辑工具栏		
		txtSearch = (EditText) findViewById(R.id.et_search);
		// The cursor stays hidden until the field is first touched. Returning false lets the
		// EditText still handle that touch normally.
		txtSearch.setCursorVisible(false);
		txtSearch.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{				
				txtSearch.setCursorVisible(true);
				return false;
			}
		});
		// Each text change restarts the query from page 1 with the new condition.
		txtSearch.addTextChangedListener(watcher);

		lstData = (PullToRefreshListView) findViewById(R.id.listview);
		// The arguments (false, true) select only the bottom, pull-up labels.
		ILoadingLayout endLabels = lstData.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉查看更多记录...");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("正在加载，请稍后...");// 刷新时
		endLabels.setReleaseLabel("放开加载更多...");// 上拉达到一定距离时，显示的提示

		ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnTouchListener(ToolHelper.TouchDark);
		btn_back.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		Button btn_right = (Button) findViewById(R.id.right_btn);
		btn_right.setOnTouchListener(ToolHelper.TouchDark);
		btn_right.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(DestituteFamilyListActivity.this,DestituteFamilyDetailActivity.class);
				// Opens the detail screen in view mode without any DestituteFamilyDetail extra.
				intent.putExtra("type", DestituteFamiliyListType.FAMILY_INFO_VIEW);
				startActivityForResult(intent, 1001);
			}
		});

		lstData.setMode(PullToRefreshBase.Mode.BOTH);
		lstData.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
		{
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				currentPageIndex = 1;
				canPullData = true;
				String param = getListParam();
				new InfoDownTask(DestituteFamilyListActivity.this, "list", param);

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				if (canPullData)
				{
					currentPageIndex++;
					String param = getListParam();
					new InfoDownTask(DestituteFamilyListActivity.this, "list", param);
				}
				else
				{
					// No more pages are left, so the handler only ends the refresh animation and
					// shows the all-loaded toast.
					handler.sendEmptyMessage(1);
				}
			}
		});
		mActualListView = lstData.getRefreshableView();

		mActualListView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// 点击空白时软键盘去掉
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				// Returning false lets the list go on to process scrolls and item clicks after the
				// keyboard is hidden.
				return false;
			}
		});
		mActualListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Positions from the inner list count the pull-to-refresh header row, so position
				// 1 maps to index 0 of mListDate.
				currentSelectedItem = mListDate.get(position - 1);			
				viewDetail();
			}
		});
		mListDate = new ArrayList<DestituteFamilyModel>();
		mAdapter = new DestituteFamilyListAdapter(DestituteFamilyListActivity.this, mListDate);
		mActualListView.setAdapter(mAdapter);
		mActualListView.setCacheColorHint(0);
		currentPageIndex = 1;// 设定当前页
		canPullData = true;
		String param = getListParam();
		new InfoDownTask(DestituteFamilyListActivity.this, "list", param);
	}

	private void viewDetail()
	{		
		Intent intent = new Intent(DestituteFamilyListActivity.this, DestituteFamilyDetailActivity.class);
		intent.putExtra("DestituteFamilyDetail", currentSelectedItem);		
		// type is the mode plus one, so view mode (0) sends 1 and edit mode (1) sends 2.
		// FamilyInfoType carries the raw mode.
		intent.putExtra("type", mType + 1);		
		intent.putExtra("FamilyInfoType", mType);
		startActivityForResult(intent, 1001);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) 
		{
			case 1001:
				// Only RESULT_OK reloads from page 1; a cancelled detail screen leaves the list as
				// it is.
				if (resultCode == RESULT_OK) 
				{
					currentPageIndex = 1;// 设定当前页
					canPullData = true;
					new InfoDownTask(DestituteFamilyListActivity.this, "list",getListParam());
				}
				break;				
			default:
				break;
		}
	}
	
	/**
	 * Only pull-up sends a message here, once no pages are left. msg.what is not checked, so any
	 * message ends the refresh and shows the toast.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(android.os.Message msg)
		{
			if (!Thread.currentThread().isInterrupted())
			{
				lstData.onRefreshComplete();
				Toast.makeText(DestituteFamilyListActivity.this, "已全部加载", 0).show();
			}
			super.handleMessage(msg);
		}

	};
	
	/**
	 * 查询关键字监听器
	 */
	private TextWatcher watcher = new TextWatcher()
	{
		@Override
		public void afterTextChanged(Editable s)
		{
			currentPageIndex = 1;// 设定当前页
			canPullData = true;
			String param = getListParam();
			new InfoDownTask(DestituteFamilyListActivity.this, "list", param);			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {}

	};
	
	/**
	 * Builds the pull-up label from the updateTime of the last row. If parsing fails, for example
	 * on an empty updateTime, the current time is used instead. Callers must make sure the list is
	 * not empty, since get(size - 1) needs at least one row.
	 */
	private String getRefreshLabel() 
	{
		Date date = null;
		try 
		{
			date = ToolHelper.dayFormater.get().parse(mListDate.get(mListDate.size() - 1).updateTime);
		} 
		catch (ParseException e) 
		{
			e.printStackTrace();
		}
		String mdate = "";
		long millis = 0;
		millis = System.currentTimeMillis();
		if (date != null) 
		{
			millis = date.getTime();
		}
		mdate = DateUtils.formatDateTime(DestituteFamilyListActivity.this, millis,DateUtils.FORMAT_ABBREV_ALL| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
		String loadTime = "查看早于：" + mdate + "的条目";
		return loadTime;

	}
	
	/**
	 * Wraps the search text as {"condition": text}; the Editable is serialized as its string.
	 * Returns an empty string if put fails.
	 */
	private String getListParam() 
	{
		JSONObject param = new JSONObject();

		try 
		{
			param.put("condition", txtSearch.getText());
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
			return "";
		}
		return param.toString();
	}
	
	/**
	 * 下载贫困户信息任务
	 *
	 */
	class InfoDownTask extends HttpTask 
	{
		/**
		 * A snapshot of currentPageIndex, taken because the shared field can change before this
		 * task's result arrives.
		 */
		private final int requestedPageIndex;

		public InfoDownTask(Context context, String tag, String data)
		{
			// View mode uses server_poor_get_all_poor_house_list and edit mode uses
			// server_poor_get_poor_house_list. The page number goes in pgi.
			super(context, tag, "downPoorHouseList", data, new StringBuilder()
	        .append(getString(mType == DestituteFamiliyListType.FAMILY_INFO_VIEW ? R.string.server_poor_get_all_poor_house_list :R.string.server_poor_get_poor_house_list)).append("?key=")
	        .append(ConfigHelper.getAppClientAccessServerKey())
	        .append("&uid=")
	        .append(CurrentUser.getMapUserId())
	        .append("&pgi=")
	        .append(currentPageIndex)
	        .toString());
			requestedPageIndex = currentPageIndex;
		}

		@Override
		protected void onPreExecute() 
		{

		}

		@Override
		protected void onPostExecute(DestituteFamilyResultSet result) 
		{
			// The busy indicators are cleared before the staleness check, so a dropped result
			// still ends the spinner and the refresh animation.
			mainPd.dismiss();
			lstData.onRefreshComplete();
			// A later page that was requested before the list restarted from page 1 is dropped.
			if (requestedPageIndex > 1 && requestedPageIndex != currentPageIndex)
			{
				// Example: page 3 is pending when a search resets currentPageIndex to 1. Its
				// result has 3 != 1 and returns here. Page-1 results are never dropped.
				return;
			}
			// Judging by the toasts below, 1 is success, 0 a server error and -1 no network. Any
			// other code changes nothing.
			int currentState = result.resultCode;
			switch (currentState) 
			{
				case 1:
					if (requestedPageIndex == 1) 
					{
						// Page 1 replaces the list, while later pages append to it.
						mListDate.clear();
					}
					// A null resultList adds nothing and leaves canPullData as it was.
					if (result.resultList != null) 
					{
						mListDate.addAll(result.resultList);
						mAdapter.notifyDataSetChanged();
						ILoadingLayout endLabels = lstData.getLoadingLayoutProxy(false, true);
						// A short page marks the end: with pageSize 20, a page of 7 rows turns
						// pull-up off. If pageSize stays at its default of -1, only an empty page
						// ends paging.
						if (result.resultList.size() == 0 || result.resultList.size() < result.pageSize)
						{
							endLabels.setLastUpdatedLabel("已全部加载");
							// The toast is skipped when the very first page is already the last
							// one, since canPullData is still true and the index is 1.
							if (canPullData && currentPageIndex <= 1) 
							{
							} 
							else
							{
								Toast.makeText(DestituteFamilyListActivity.this, "已全部加载", 0).show();
							}
							canPullData = false;
						}
						else 
						{							
							// getRefreshLabel reads the last row, so it runs only when at least
							// one row exists.
							if(mListDate.size() > 0)
							{
								endLabels.setLastUpdatedLabel(getRefreshLabel());
							}
						}
					}
					break;
				case 0:
					if (requestedPageIndex > 1)
					{
						// The index rolls back so that the next pull-up asks for the same page
						// again. For example, a failed page 4 leaves currentPageIndex at 3.
						currentPageIndex--;
					}
					Toast.makeText(DestituteFamilyListActivity.this, "服务器异常，操作失败！", Toast.LENGTH_SHORT).show();
					break;
				case -1:
					if (requestedPageIndex > 1)
					{
						currentPageIndex--;
					}
					Toast.makeText(DestituteFamilyListActivity.this, "网络连接不可用，请稍后再试！", Toast.LENGTH_SHORT).show();
					break;
			}
		}
	}	
}
