/*
 * Lists outing reports a page at a time, with a search box, pull-up loading of further pages, and
 * navigation to RecordInfoActivity for viewing or adding. Every request is a RecordListDownTask
 * built from getRecordParam, which reads the shared type, currentPageIndex and search text. A
 * search change, a return with RESULT_OK, or the first load resets to page 1; a pull-up increments
 * the page first. onPostExecute drops any result whose request no longer matches the current
 * parameters, replaces or appends rows, and clears canPullData once a page comes back short.
 */
package net.pelvonia.android.work.record;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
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

import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordListActivity extends Activity {

    /**
     * Sent as "paging" and also used to judge whether more pages exist: a page with fewer rows
     * than this ends pull-up loading.
     */
    private final int pageSize = 10; //每页数据条数

    /**
     * Read from the "type" extra with 1 as the default; it is sent in every request and decides
     * whether the add button is shown.
     */
    private int type;//1：个人

    private EditText txtSearch;
    private PullToRefreshListView lstData;
    private ListView mActualListView;
    private RecordListAdapter mAdapter;
    private List<RecordModel> mListDate;

    /**
     * Kept only to pass the tapped row into the detail page's "RecordDetail" extra.
     */
    private RecordModel currentSelectedItem;

    /*当前页码*/
    private int currentPageIndex;
    /*是否可以继续上拉更多数据*/
    private boolean canPullData = true;

    private InputMethodManager imm;
    private ProgressDialog mainPd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_record_list);
        initView();
    }

    private void initView() {
        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setOnTouchListener(ToolHelper.TouchDark);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordListActivity.this.finish();
            }
        });

        // Shown once here and dismissed by the first task result, so later page loads rely on the
        // pull-to-refresh indicator instead.
        this.mainPd = new ProgressDialog(this);
        this.mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.mainPd.setMessage("正在加载数据，请稍候...");
        this.mainPd.show();

        // Keeps the keyboard closed when the page opens even though the search box is the first
        // editable view, and pans instead of resizing when it does open.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        Intent intent = getIntent();
        type = intent.getIntExtra("type", 1);

        //初始化查询条件视图
        txtSearch = (EditText) findViewById(R.id.et_search);
        // The cursor stays hidden until the box is touched; the touch listener returns false so
        // the EditText still handles the touch and gets focus.
        txtSearch.setCursorVisible(false);

        txtSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                RecordListActivity.this.txtSearch.setCursorVisible(true);
                return false;
            }
        });

        // watcher is a field initialized when the activity is constructed, so it already exists
        // when initView adds it here.
        txtSearch.addTextChangedListener(watcher);


        //初始化列表视图
        lstData = (PullToRefreshListView) findViewById(R.id.listview);
        //设置上拉加载提示
        ILoadingLayout proxy = lstData.getLoadingLayoutProxy(false, true);
        proxy.setPullLabel("上拉查看更多记录...");
        proxy.setRefreshingLabel("正在加载，请稍后...");
        proxy.setReleaseLabel("放开加载更多...");
        lstData.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if (RecordListActivity.this.canPullData) {
                    // The page is advanced before the request so getRecordParam sends the next
                    // page; onPostExecute steps it back if that request fails.
                    RecordListActivity.this.currentPageIndex++;
                    new RecordListDownTask(RecordListActivity.this, type, getRecordParam());
                } else {
                    // With no more data nothing is requested, but the refresh animation still has
                    // to be ended, which the handler does.
                    handler.sendEmptyMessage(1);
                }
            }
        });

        mActualListView = lstData.getRefreshableView();
        mActualListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the list closes the keyboard; returning false lets scrolling and item
                // clicks proceed normally.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return false;
            }
        });

        mActualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                /*此处，position要减1，由于ListView结构为ListView=HeaderView+ContentView*/
                currentSelectedItem = mListDate.get(position - 1);
                Intent intent = new Intent(RecordListActivity.this, RecordInfoActivity.class);
                intent.putExtra("RecordDetail", currentSelectedItem);
                // Request 1001 is shared with the add button; the detail page never sets
                // RESULT_OK, so only a newly saved report triggers a reload.
                RecordListActivity.this.startActivityForResult(intent, 1001);
            }
        });

        mListDate = new ArrayList<RecordModel>();
        // The adapter holds this same list object, so later clear and addAll calls on mListDate
        // show up after notifyDataSetChanged.
        mAdapter = new RecordListAdapter(this, mListDate);
        mActualListView.setAdapter(mAdapter);
        // A zero cache color hint is transparent, avoiding a solid background behind rows while
        // scrolling.
        mActualListView.setCacheColorHint(0);


        ImageButton btnRight = (ImageButton) findViewById(R.id.right_btn);
        if (type == 1) {
            TextView textView = (TextView) findViewById(R.id.tv_title);
            textView.setText("我的外出报备");
            btnRight.setVisibility(View.VISIBLE);
            btnRight.setOnTouchListener(ToolHelper.TouchDark);
            btnRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(RecordListActivity.this, RecordInfoActivity.class);
                    RecordListActivity.this.startActivityForResult(intent, 1001);
                }
            });
        } else {
            btnRight.setVisibility(View.GONE);
        }

        // Page and pull state are set before the first request so its parameters and the result
        // handling start from page 1.
        currentPageIndex = 1;
        canPullData = true;

        new RecordListDownTask(RecordListActivity.this, type, getRecordParam());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            // Resetting to page 1 makes the result replace the whole list rather than append to
            // it.
            currentPageIndex = 1;
            canPullData = true;
            new RecordListDownTask(RecordListActivity.this, type, getRecordParam());
        }
    }


    /**
     * 获取查询常规报备请求JSon串<br>
     * {"type","page","paging","condition"}
     */
    private String getRecordParam() {
        String result = "";
        try {
            JSONObject root = new JSONObject();
            root.put("type", type);
            root.put("page", this.currentPageIndex);
            root.put("paging", pageSize);
            // The raw search text is sent as typed; an empty box sends "" as the condition.
            root.put("condition", this.txtSearch.getText().toString());
            result = root.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Precondition: mListDate is not empty. The label uses the last row's addTime, which
     * RecordModel wrote with dateTimeFormater. If parsing fails, the current time is used instead.
     */
    private String getRefreshLabel() {
        Date date = null;
        try {
            date = ToolHelper.dateTimeFormater.get().parse(mListDate.get(mListDate.size() - 1).addTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // FORMAT_ABBREV_ALL with date and time shows a short month name and the clock time of the
        // oldest loaded row, or of now if parsing failed.
        String label = "查看早于：" + DateUtils.formatDateTime(this, date != null ? date.getTime() : System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) + "的报备信息";
        return label;
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Ends the pull-up indicator started by the refresh listener and tells the user
            // nothing more is left.
            if (!Thread.currentThread().isInterrupted()) {
                lstData.onRefreshComplete();
                Toast.makeText(RecordListActivity.this, "已全部加载", Toast.LENGTH_SHORT).show();
            }
            super.handleMessage(msg);
        }
    };

    /*修改查询条件,显示第一页数据*/
    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every keystroke restarts at page 1 and fires a request; responses for older text are
            // discarded in onPostExecute because their parameters no longer match.
            currentPageIndex = 1;
            canPullData = true;

            new RecordListDownTask(RecordListActivity.this, type, getRecordParam());
        }
    };


    class RecordListDownTask extends RecordDownTask {

        /**
         * The exact JSON this task was created with, kept so onPostExecute can tell whether page
         * or search text changed while it ran.
         */
        private final String requestParam;

        public RecordListDownTask(Context mContext, int recordType, String recordParam) {
            super(mContext, recordType, recordParam);
            this.requestParam = recordParam;
        }

        @Override
        protected void onPostExecute(RecordResultSet result) {
            // Run before the staleness check so the spinner and refresh indicator stop even when
            // the result is ignored.
            mainPd.dismiss();
            lstData.onRefreshComplete();

            // A request made for "page 2, search x" is dropped if the box now holds "xy" or the
            // page moved on, so it cannot mix rows into a newer list.
            if (result == null || !requestParam.equals(getRecordParam())) return;

            int code = result.resultCode;
            // Undoes the pull-up increment on failure: if page 2 fails the index returns to 1, so
            // the next pull asks for page 2 again; page 1 is never lowered.
            if ((code == -1 || code == 0) && currentPageIndex > 1) {
                currentPageIndex--;
            }

            switch (code) {
                case -1:
                    Toast.makeText(RecordListActivity.this, "网络连接不可用，请稍后再试！", Toast.LENGTH_SHORT).show();
                    break;
                case 0:
                    Toast.makeText(RecordListActivity.this, "服务器异常，操作失败！", Toast.LENGTH_SHORT).show();
                    break;
                case 1://正常返回数据
                    // Page 1 replaces the list, since it follows a reset; any later page is
                    // appended.
                    if (currentPageIndex == 1) {
                        mListDate.clear();
                    }
                    mListDate.addAll(result.recordList);
                    mAdapter.notifyDataSetChanged();

                    ILoadingLayout proxy = lstData.getLoadingLayoutProxy(false, true);
                    //判断是否还有更多数据
                    if (result.recordList.size() != 0 && result.recordList.size() >= pageSize) {
                        //更新“最后更新时间项”
                        if (mListDate.size() > 0) {
                            proxy.setLastUpdatedLabel(getRefreshLabel());
                        }
                    } else {
                        //设置“已全部加载”提示
                        proxy.setLastUpdatedLabel("已全部加载");
                        // The first short page after a reset shows no toast because canPullData is
                        // still true and the page is 1; later pages, or a pull when already
                        // finished, do.
                        if (!canPullData || currentPageIndex > 1) {
                            Toast.makeText(RecordListActivity.this, "已全部加载", Toast.LENGTH_SHORT).show();
                        }
                        canPullData = false;
                    }
                    break;
            }
        }
    }


}
