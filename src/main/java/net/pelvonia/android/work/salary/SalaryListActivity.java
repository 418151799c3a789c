/*
 * Lists the user's salary slips in a pull-to-refresh ListView and opens SalaryDetailsActivity for
 * a tapped row. init shows a spinner dialog, wires up the search box, list, and back button, and
 * then starts a SalaryListDownTask. That task's onPostExecute dismisses the dialog, ends the
 * refresh animation, and replaces the contents of mListDate, the same list the adapter displays.
 * Pulling down, or editing the search text, resets the shared paging state currentPageIndex and
 * canPullData. Pulling down also starts a new download.
 */
package net.pelvonia.android.work.salary;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import gov.melvono.dx.oa.demo.R;

import java.util.ArrayList;
import java.util.List;

import net.pelvonia.android.utilities.ToolHelper;

public class SalaryListActivity extends Activity{
	private LinearLayout loadingProgress;
	private boolean canPullData = true;
	private int currentPageIndex;// 当前页面
	private int unreadCount;	
	protected List<SalaryModel> mListDate;
	private ProgressDialog mainPd;
	private PullToRefreshListView lstData;
	protected ListView mActualListView;
	private SalaryListAdapter mAdapter;
	private final int pageSize = 10;

	private SalaryModel currentSelectedItem;

	private EditText txtSearch;
	
	private String type;

	// 全部文章或只看我的文章
	public boolean showAllArticles = true;

	// 用于隐藏软键盘
	private InputMethodManager imm;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_salary_list);
		
		this.init();
	}
	
	// 初始化界面并加载工资条列表
	private void init() {

		mainPd = new ProgressDialog(this);
		mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mainPd.setMessage("正在加载数据，请稍候...");
		mainPd.show();
		
		// Pans the layout instead of resizing it and keeps the keyboard hidden when the screen
		// opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);// 隐藏软键盘
		imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		
		txtSearch = (EditText)this.findViewById(R.id.et_search);
		// The cursor stays hidden until the box is touched. onTouch returns false, so the EditText
		// still takes focus and input as normal.
		txtSearch.setCursorVisible(false);
		txtSearch.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View view, MotionEvent event) {
				txtSearch.setCursorVisible(true);				
				return false;
			}
		});
		txtSearch.addTextChangedListener(watcher);
		
		
		
		lstData = (PullToRefreshListView)this.findViewById(R.id.listview);
			
		// The flags (false, true) choose only the end-of-list loading layout, so these labels
		// apply to the pull-up indicator.
		ILoadingLayout proxy = lstData.getLoadingLayoutProxy(false, true);
		proxy.setPullLabel("上拉查看更多记录...");
		proxy.setRefreshingLabel("正在加载，请稍后...");
		proxy.setReleaseLabel("放开加载更多...");
		
		ImageButton btnBack = ((ImageButton) findViewById(R.id.btn_back));
		btnBack.setOnTouchListener(ToolHelper.TouchDark);
		btnBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		
		lstData.setMode(Mode.PULL_FROM_START);
		
		lstData.setOnRefreshListener(new OnRefreshListener2<ListView>(){
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			      currentPageIndex = 1;
			      canPullData = true;
			      // Constructing the task starts it, and its onPostExecute replaces the whole list
			      // rather than appending to it.
			      new SalaryListDownTask(SalaryListActivity.this);
		    }

		    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		    	if(canPullData){
		    		currentPageIndex++;
		    	}else{
		    		// Message 1 makes the handler stop the refresh animation and show a toast.
		    		handler.sendEmptyMessage(1);
		    	}
		    }
		});

		mActualListView = lstData.getRefreshableView();
		
		mActualListView.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View view, MotionEvent event)
			{
				// Touching the list hides the keyboard. Returning false lets scrolling and item
				// clicks continue.
				SalaryListActivity.this.imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				return false;
			}
		});
		
		mActualListView.setOnItemClickListener(new OnItemClickListener(){
			
			// Position 0 is the refresh header, so tapping the first data row gives position 1,
			// which maps to mListDate index 0.
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// 列表首行是下拉刷新的头部，需减一
				currentSelectedItem = mListDate.get(position - 1); 
				viewSalaryDetail();
			}
		});

		mListDate = new ArrayList<SalaryModel>();
		mAdapter = new SalaryListAdapter(this, R.layout.salary_list_item, mListDate);
		// The adapter keeps mListDate, so later code changes this list in place instead of
		// reassigning it.
		mActualListView.setAdapter(mAdapter);
		mActualListView.setCacheColorHint(0);
		
		ImageButton btnRight = ((ImageButton) findViewById(R.id.right_btn));
		
		btnRight.setVisibility(View.GONE);

		currentPageIndex = 1;
		canPullData = true;
		// Initial load. The dialog shown above is dismissed when this task finishes.
		new SalaryListDownTask(this);
    }
	
	//查看工资条的详细情况
	private void viewSalaryDetail() {
		Intent intent = new Intent(SalaryListActivity.this,
				SalaryDetailsActivity.class);
		// These extra keys must match the ones SalaryDetailsActivity reads.
		intent.putExtra("salaryId", currentSelectedItem.id);
		intent.putExtra("salaryDate", currentSelectedItem.F_Month);

		SalaryListActivity.this.startActivity(intent); 
		
	}
	
	
	class SalaryListDownTask extends SalaryDownTask{
		
		public SalaryListDownTask(Context context) {
			// The kind "list" selects the parsing branch in downloadSalary. The empty string is
			// sent as the form value.
			super(context,"list","");
		}

		protected void onPostExecute(SalaryResultSet res) {
			mainPd.dismiss();
			// 刷新界面
			lstData.onRefreshComplete();
			// The list is cleared first, so no network, a failed request, or an empty reply all
			// leave the list empty and show the "no salary data" toast.
			mListDate.clear();
			if(res.salaryList!=null && res.salaryList.size()>0){
				mListDate.addAll(res.salaryList);				
			}else{
				Toast.makeText(SalaryListActivity.this, "无工资条数据", Toast.LENGTH_SHORT).show();
			}
			
			// The adapter is told to redraw because its backing list was changed directly.
			mAdapter.notifyDataSetChanged();
			
		}
	}
	
	private Handler handler = new Handler()
	{
		public void handleMessage(Message message)
		{
			if (!Thread.currentThread().isInterrupted())
			{
				lstData.onRefreshComplete();
				Toast.makeText(SalaryListActivity.this, SalaryListActivity.this.type + "已全部加载", Toast.LENGTH_SHORT).show();
			}
			super.handleMessage(message);
		}
	};
	
	private TextWatcher watcher = new TextWatcher(){
				
		public void afterTextChanged(Editable editable) {
			// Editing the search text only resets the paging state; it does not reload or filter
			// the list.
			currentPageIndex = 1;
			canPullData = true;
		}

		public void beforeTextChanged(CharSequence sequence,
				int start, int count,
				int after)
		{
		}

		public void onTextChanged(CharSequence sequence,
				int start, int before,
				int count){
		}
	};
}
