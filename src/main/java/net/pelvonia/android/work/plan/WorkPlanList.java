/*
 * Shows a five-tab pager of work-plan lists and labels the title and tab headers with counts
 * fetched from the server. onCreate wires up the pager, the back button and the tab listener, and
 * starts getWorkTypeCount on a shared pool thread. That thread posts to showTitleHandler: 0 to
 * show the spinner, then 1 once mTabName holds five "name#total#unread" strings, or 2 on any
 * failure. The handler makes the view changes on the main thread. setTitleName and
 * setTabUnreadCount both read mTabName, so they must wait until it is filled.
 */
package net.pelvonia.android.work.plan;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.viewpagerindicator.TabPageIndicator;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.WorkPlanListFragmentAdapter;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONObject;

public class WorkPlanList extends FragmentActivity {
    /**
     * Position of the selected page, written by the page listener and used by setTitleName to pick
     * the mTabName entry; it starts at 0, so the first title shown is for the first tab.
     */
    public int index;
    /**
     * Filled in order Tab1 to Tab5 by the background request; each entry is split on '#' into
     * name, total count and unread count.
     */
    public ArrayList<String> mTabName = new ArrayList<>();

    private TextView txtTitle;
    private TextView txtTab1;
    private TextView txtTab2;
    private TextView txtTab3;
    private TextView txtTab4;
    private TextView txtTab5;
    /**
     * Non-cancelable spinner shown while the counts load; only the handler shows or dismisses it.
     */
    private ProgressDialog mainPd;

    /**
     * 在创建时调用
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.menu3_workplan_list);

        //初始化进度条
        mainPd = new ProgressDialog(this);
        mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mainPd.setMessage("正在加载数据，请稍候...");
        mainPd.setCancelable(false);

        //初始化页面控件
        txtTitle = (TextView) findViewById(R.id.tv_title);
        txtTab1 = (TextView) findViewById(R.id.tv_tab1);
        txtTab2 = (TextView) findViewById(R.id.tv_tab2);
        txtTab3 = (TextView) findViewById(R.id.tv_tab3);
        txtTab4 = (TextView) findViewById(R.id.tv_tab4);
        txtTab5 = (TextView) findViewById(R.id.tv_tab5);

        //加载未处理数
        MainActivity.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                getWorkTypeCount();
            }
        });

        //标题栏退出按钮
        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setOnTouchListener(ToolHelper.TouchDark);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        //碎片化页面
        WorkPlanListFragmentAdapter mAdapter = new WorkPlanListFragmentAdapter(getSupportFragmentManager(),
                getIntent().getIntExtra("planId", 0), getIntent().getIntExtra("notifyUserId", 0));

        ViewPager mPager = (ViewPager) findViewById(R.id.pager);
        // The adapter built above gets planId and notifyUserId from the starting intent, each 0
        // when the extra is missing.
        mPager.setAdapter(mAdapter);

        TabPageIndicator mIndicator = (TabPageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int p1, float p2, int p3) {
            }

            @Override
            public void onPageSelected(int i) {
                index = i;
                // Until the count request succeeds the list is empty, and setTitleName would throw
                // on get(index), so the title is left alone; the handler's case 1 later sets it
                // for whatever page is current.
                if (mTabName.size() == 0) {
                    return;
                }
                setTitleName();
            }

            @Override
            public void onPageScrollStateChanged(int p1) {
            }
        });

        //初始化工作计划参数
        ConfigHelper.initWorkPlanParam(this);

    }

    /**
     * 设置标题
     */
    public void setTitleName() {
        // Expects entries like "Pending#12#3", which give "Pending（共12条，未读3条）"; an entry with
        // fewer than three parts throws ArrayIndexOutOfBoundsException.
        String[] str = mTabName.get(index).split("#");
        txtTitle.setText(String.format("%1$s（共%2$s条，未读%3$s条）", str[0], str[1], str[2]));
    }

    /**
     * 显示标签未读数
     *
     * @param num 标签序号
     */
    public void setTabUnreadCount(int num) {
        // The same "Pending#12#3" entry gives the tab label "Pending(3)"; num must be below the
        // list size, and values above 4 change no view.
        String[] str = mTabName.get(num).split("#");
        String tTabName = String.format("%1$s(%2$s)", str[0], str[2]);
        switch (num) {
            case 0:
                txtTab1.setText(tTabName);
                break;
            case 1:
                txtTab2.setText(tTabName);
                break;
            case 2:
                txtTab3.setText(tTabName);
                break;
            case 3:
                txtTab4.setText(tTabName);
                break;
            case 4:
                txtTab5.setText(tTabName);
                break;
        }
    }

    /**
     * 获取未处理数
     */
    private void getWorkTypeCount() {
        // Sent before the request so the spinner is up while this thread waits on the network.
        showTitleHandler.sendEmptyMessage(0);
        boolean aboutAction = false;
        try {
            // The query carries the access key and the current user id; the handler path comes
            // from a string resource.
            URL url = new URL(ConfigHelper.getServerWebRoot(this) +
                    getResources().getString(R.string.server_get_work_plan_type_count_handler) +
                    "?key=" + ConfigHelper.getAppClientAccessServerKey() +
                    "&uid=" + CurrentUser.getUserId());
            String boundary = "+++++";
            String charset = "UTF-8";
            String crlf = "\r\n";
            String twoHyphens = "--";
            OutputStream output = null;
            HttpURLConnection connection;
            if (ConfigHelper.getUseHttps(this)) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
                connection = httpsConn;
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
            //设置超时时间
            connection.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            //读取超时 单位毫秒
            connection.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            // The timeout resources are in seconds and are multiplied by 1000 above, since both
            // setters take milliseconds.
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Builds a one-field multipart body: opening boundary, the field header, a blank line,
            // then the fixed value; endFile closes it with the boundary followed by two hyphens.
            StringBuilder sb = new StringBuilder();
            sb.append(twoHyphens).append(boundary).append(crlf);
            sb.append("Content-Disposition: form-data; name=\"").append("getWorkPlanTypeCount").append("\";").append(crlf).append(crlf);
            sb.append("IWantToGetWorkPlanTypeCount");
            byte[] preFile = sb.toString().getBytes(charset);
            byte[] endFile = (crlf + twoHyphens + boundary + twoHyphens + crlf).getBytes(charset);
            connection.connect();
            try {
                output = connection.getOutputStream();
                output.write(preFile);
                output.write(endFile);
                output.flush();
            } finally {
                DownloadHelper.safeClose(output);
            }
            // getResponseCode waits for the status; for error statuses getInputStream below
            // throws, which lands in the outer catch and ends in message 2.
            int response = connection.getResponseCode();
            Log.d("", "response code: " + response);
            Log.d("", "response headers: " + connection.getHeaderFields());
            //读取返回信息
            String json = null;
            InputStream in = null;
            try {
                in = connection.getInputStream();
                int contentLength = connection.getContentLength();
                // getContentLength returns -1 when the length is unknown, so the buffer starts at
                // 1024 bytes or more; a 5000-byte reply starts at 5000.
                ByteArrayOutputStream payload = new ByteArrayOutputStream(Math.max(1024, contentLength));
                int _bufferSize = 1024;
                int bytesRead;
                byte[] buffer = new byte[_bufferSize];
                // Reads until read returns -1 at end of stream, keeping the whole body in memory
                // before decoding it as UTF-8.
                while ((bytesRead = in.read(buffer)) > 0) {
                    payload.write(buffer, 0, bytesRead);
                }
                json = payload.toString(charset);
            } finally {
                DownloadHelper.safeClose(in);
            }
            Log.d("", "got response from server");
            Log.d("", json.substring(0, Math.min(256, json.length())));
            // A body that is not a JSON object throws JSONException here, which also ends in
            // message 2.
            JSONObject obj = new JSONObject(json);
            //标题设置部分
            if (response == 200 && obj.getBoolean("Result")) {
                // All five keys are required; getString throws on a missing one, and entries
                // already added stay in the list while aboutAction stays false.
                mTabName.add(obj.getString("Tab1"));
                mTabName.add(obj.getString("Tab2"));
                mTabName.add(obj.getString("Tab3"));
                mTabName.add(obj.getString("Tab4"));
                mTabName.add(obj.getString("Tab5"));
                aboutAction = true;
            }

        } catch (Exception ex) {
            ex.printStackTrace();

        }

        // Either message 1 or message 2 follows message 0, so the spinner is dismissed whether the
        // request worked or not.
        if (!aboutAction) {
            showTitleHandler.sendEmptyMessage(2);
        } else {
            Message msg = showTitleHandler.obtainMessage();
            msg.what = 1;
            msg.sendToTarget();
        }
    }

    /**
     * Created with the no-argument constructor while the activity is being built, so it uses the
     * main thread's looper and handleMessage runs where views may be changed.
     */
    private Handler showTitleHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 0:
                        mainPd.show();
                        break;
                    // Sets the title for the current index and all five tab labels; this needs
                    // five well-formed entries in mTabName.
                    case 1:
                        setTitleName();
                        setTabUnreadCount(0);
                        setTabUnreadCount(1);
                        setTabUnreadCount(2);
                        setTabUnreadCount(3);
                        setTabUnreadCount(4);
                        mainPd.dismiss();
                        break;
                    // Reached alike on network, status, parse and missing-key failures; the tabs
                    // keep their layout text.
                    case 2:
                        mainPd.dismiss();
                        Toast.makeText(WorkPlanList.this, "网络连接不可用，请稍后再试", Toast.LENGTH_LONG).show();
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the activity directly and consumes the event; other keys get the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            WorkPlanList.this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
