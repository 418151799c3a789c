/*
 * Lets the user pick colleagues from a department tree and returns the chosen items to the caller
 * as a result extra. On create, a background task reads departments and colleagues from the local
 * database, first downloading both from the server when no departments are stored. It flattens
 * them into one list: group header rows (display mode 1), each followed by its member rows
 * (display mode 2). Worker threads touch the UI only through the handler's numbered messages,
 * which show or dismiss the progress dialog, bind or refresh the adapter, and update the OK button
 * count. The search box filters a copy of the full list, and the public methods collapse groups,
 * check whole groups or check single people.
 */
package net.pelvonia.android.work.plan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.ListChooseColleagueViewAdapter;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.DepartmentInfo;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;

public class ChoosePersonOrGroup extends Activity {
    private static String TAG = "ChoosePersonOrGroup";

    /**
     * Connectivity service, read by getGroupInfoFromServer before any server download is tried.
     */
    private ConnectivityManager sockMan;

    private ListView listColleagueInfo;
    private TextView mTitle;
    private Button btnOk;
    private EditText txtSearch;

    private ListChooseColleagueViewAdapter mAdapter;

    /**
     * List the adapter is bound to. Search results are copied into it in place, so the adapter
     * keeps the same list reference throughout.
     */
    private ArrayList<ColleagueListItem> mDataArrays;
    /**
     * Full flattened list, in which every member row follows its group header. It is filled by
     * addDataForAdapter and read by the search, full-group checking and header-state checks, so it
     * stays unfiltered.
     */
    private ArrayList<ColleagueListItem> mOrignalArrays;
    /**
     * Headers already added during the current search, so each header is emitted at most once;
     * cleared at the end of every search.
     */
    private ArrayList<ColleagueListItem> mDataSearchGroupArrays;
    /**
     * Items returned under chooseList; the add and remove paths keep it in step with each item's
     * checked flag.
     */
    private ArrayList<ColleagueListItem> mChoosedColleague;
    /**
     * Member count shown in the title. It is counted up while rows are built and replaced by the
     * match count after a search.
     */
    private int personTotleNum = 0;
    /**
     * From the intent: when true, OK with nothing chosen still returns RESULT_OK with an empty
     * array.
     */
    private boolean canNoChoose = false;
    /**
     * Comma-separated user ids to pre-check, e.g. "3,17" pre-checks users 3 and 17. checkPersons
     * holds the split form and is set only when this is non-empty.
     */
    private String checkPerson;
    private String[] checkPersons;

    /**
     * Cache folder path; each member's local head file is this path + userId + the head extension
     * resource.
     */
    private String userHeadPicCache;

    protected ProgressDialog pd;

    /**
     * Created while the activity is constructed, so it is bound to the main looper. Worker threads
     * send the codes below instead of touching views directly.
     */
    private Handler searchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                // Codes 0 and 2 show the spinner: initData sends 0 at the start of each load and 2
                // before a server download.
                case 0: {
                    pd.show();
                    break;
                }
                // Code 1 ends a load. On the first load the worker has already filled mDataArrays
                // in place, so this only binds a new adapter over it and shows the pre-chosen
                // count on the OK button.
                case 1: {
                    if (!msg.getData().getBoolean("isSearch")) {
                        mAdapter = new ListChooseColleagueViewAdapter(ChoosePersonOrGroup.this, mDataArrays, 1);
                        listColleagueInfo.setAdapter(mAdapter);
                        listColleagueInfo.setCacheColorHint(0);

                        if (mChoosedColleague.size() > 0) {
                            btnOk.setText("确定" + "(" + mChoosedColleague.size() + ")");
                        }

                        // Head pictures are fetched only when initData flags that this load
                        // downloaded the colleague data from the server.
                        if (msg.getData().getBoolean("isFirstDownloadFromServer") == true) {
                            downloadUserHeadPic();
                        }
                    }
                    else {
                        // Search branch: obj carries the filtered rows and arg1 their member
                        // count. Copying into mDataArrays keeps the bound list object unchanged.
                        if (msg.obj != null) {
                            mDataArrays.clear();
                            mDataArrays.addAll((ArrayList<ColleagueListItem>) msg.obj);
                            personTotleNum = msg.arg1;
                        }
                        // The adapter is created here when a search or reset finishes before the
                        // first load has bound one.
                        if (mAdapter == null) {
                            mAdapter = new ListChooseColleagueViewAdapter(ChoosePersonOrGroup.this, mDataArrays, 1);
                            listColleagueInfo.setAdapter(mAdapter);
                        }
                        mAdapter.notifyDataSetChanged();
                    }

                    // The title shows the current member count, e.g. "3" after a search that
                    // matched three people.
                    mTitle.setText("可选人员（" + personTotleNum + "人）");
                    pd.dismiss();
                    break;
                }
                case 2: {
                    pd.show();
                    break;
                }
                // Code 3 comes from getGroupInfoFromServer when no usable network is found, and
                // code 4 from a failed download. Both empty the department and colleague tables,
                // so the next load finds no departments and downloads again.
                case 3: {
                    pd.dismiss();
                    Toast.makeText(ChoosePersonOrGroup.this, "网络连接不可用，请稍后再试", Toast.LENGTH_LONG).show();

                    DBManager.getInstance(ChoosePersonOrGroup.this).clearDepartmentTable();
                    DBManager.getInstance(ChoosePersonOrGroup.this).clearColleagueTable();

                    break;
                }
                case 4: {
                    pd.dismiss();
                    Toast.makeText(ChoosePersonOrGroup.this, "数据初始化失败", Toast.LENGTH_LONG).show();

                    DBManager.getInstance(ChoosePersonOrGroup.this).clearDepartmentTable();
                    DBManager.getInstance(ChoosePersonOrGroup.this).clearColleagueTable();

                    break;
                }
                // Code 5 follows a successful department download and changes the spinner text
                // while colleagues are fetched.
                case 5: {
                    pd.setMessage("正在更新人员数据，请稍候...");
                    break;
                }
                // Code 7 follows a saved head picture. Only a row currently on screen is redrawn:
                // the child index is the list position minus the first visible position, e.g.
                // position 12 with first visible 10 gives child 2. Rows off screen give null and
                // are skipped.
                case 7: {
                    ColleagueListItem item = mAdapter.getItemByUserId(msg.getData().getString("userId"));
                    if (item != null) {
                        View getView = listColleagueInfo.getChildAt(item.getListViewPosition() - listColleagueInfo.getFirstVisiblePosition());
                        if (getView != null) {
                            mAdapter.updateItemHead(getView, item);
                        }
                    }
                    break;
                }
                // Code 8 replaces the spinner text when data comes from the local database.
                case 8: {
                    pd.setMessage("正在获取数据，请稍候...");
                    break;
                }
                // Code 9 follows a group collapse or expand.
                case 9: {
                    mAdapter.notifyDataSetChanged();
                    break;
                }
                // Code 10 follows a whole-group check toggle. It refreshes the rows and sets the
                // OK label to the plain label, or to the label with the chosen count in
                // parentheses.
                case 10: {
                    mAdapter.notifyDataSetChanged();
                    txtSearch.setCursorVisible(false);

                    if (mChoosedColleague.size() == 0) {
                        btnOk.setText("确定");
                    }
                    else {
                        btnOk.setText("确定" + "(" + mChoosedColleague.size() + ")");
                    }
                    break;
                }
                }
            }

            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.colleague_info_list);
        // The soft keyboard stays hidden until the search box is touched.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        sockMan = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        userHeadPicCache = ToolHelper.getAppCacheDirectoryPath(this) + ConfigHelper.LOCAL_HEAD_CACHE_FOLDER_NAME;

        // Lists and dialog are created before initView and before the background load, because
        // handler messages and callbacks use them.
        mDataArrays = new ArrayList<ColleagueListItem>();
        mOrignalArrays = new ArrayList<ColleagueListItem>();
        mDataSearchGroupArrays = new ArrayList<ColleagueListItem>();
        mChoosedColleague = new ArrayList<ColleagueListItem>();

        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage("正在获取数据，请稍候...");
        pd.setCancelable(false);

        initView();

        // The first load runs off the main thread because it may read the database and call the
        // server.
        MainActivity.cachedThreadPool.execute(new Runnable() {
            public void run() {
                initData(false);
            }
        });
    }

    private void initView() {
        listColleagueInfo = (ListView) findViewById(R.id.listColleagueInfo);
        mTitle = (TextView) findViewById(R.id.tv_title);

        ImageButton backButton = (ImageButton) findViewById(R.id.btn_back);
        backButton.setOnTouchListener(ToolHelper.TouchDark);
        backButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Intent extras are read before any rows are built, because addDataForAdapter uses
        // checkPerson and checkPersons to pre-check members.
        canNoChoose = getIntent().getBooleanExtra("canNoChoose", false);
        checkPerson = getIntent().getStringExtra("checkPerson");
        if(!checkPerson.equals(""))
        	checkPersons = checkPerson.split(",");
        btnOk = (Button) findViewById(R.id.btn_ok);
        btnOk.setOnTouchListener(ToolHelper.TouchDark);
        // OK returns the chosen items as an Object[] from toArray under chooseList. An empty
        // choice is rejected with a toast unless canNoChoose is set.
        btnOk.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                txtSearch.setCursorVisible(false);
                if (mChoosedColleague.size() == 0) {

                	if(!canNoChoose)
                		Toast.makeText(ChoosePersonOrGroup.this, "请至少选择一个人", Toast.LENGTH_LONG).show();
                	else {
                		Intent intent = new Intent();
                        intent.putExtra("chooseList", (Serializable) mChoosedColleague.toArray());
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                	}
                }
                else {
                    Intent intent = new Intent();
                    intent.putExtra("chooseList", (Serializable) mChoosedColleague.toArray());
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });

        txtSearch = (EditText) findViewById(R.id.et_search);
        txtSearch.setCursorVisible(false);
        txtSearch.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Clearing the box restores the full list through initData(true), which copies
            // mOrignalArrays. Any other text is matched by searchData on
            // MainActivity.singleThreadPool.
            public void afterTextChanged(Editable s) {
                if (txtSearch.getText().toString().equals("")) {
                    MainActivity.cachedThreadPool.execute(new Runnable() {
                        public void run() {
                            initData(true);
                        }
                    });
                }
                else {
                    MainActivity.singleThreadPool.execute(new Runnable() {
                        public void run() {
                            searchData(txtSearch.getText().toString());
                        }
                    });
                }
            }
        });

        // The cursor appears only after a touch; the OK button and choose paths hide it again.
        // Returning false lets the EditText still handle the touch.
        txtSearch.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                txtSearch.setCursorVisible(true);
                return false;
            }
        });
    }

    /**
     * Runs on a worker thread. With isSearch false it builds the rows from the database,
     * downloading first if needed. With isSearch true it republishes the full list. It ends with
     * message 1 except when the department download fails.
     */
    private void initData(boolean isSearch) {
        searchHandler.sendEmptyMessage(0);

        Bundle data = new Bundle();
        data.putBoolean("isSearch", isSearch);

        if (!isSearch) {
            ArrayList<DepartmentInfo> local_dept = DBManager.getInstance(this).queryCompanyDepartment(false);
            // No stored departments: departments are downloaded first, then the colleague table is
            // cleared and colleagues are downloaded. A department failure returns early; messages
            // 3 or 4 have already dismissed the dialog.
            if (local_dept.size() == 0) {
                searchHandler.sendEmptyMessage(2);

                if (!getGroupInfoFromServer()) {
                    return;
                }

                DBManager.getInstance(this).clearColleagueTable();

                // If the colleague download fails, message 1 is still sent, with the flag false
                // and whatever rows already exist.
                boolean res = downloadColleagueData();
                data.putBoolean("isFirstDownloadFromServer", res);

                if (res == true) {
                    local_dept = DBManager.getInstance(this).queryCompanyDepartment(false);
                    addDataForAdapter(local_dept);
                }
            }
            else {
                searchHandler.sendEmptyMessage(8);
                addDataForAdapter(local_dept);

                data.putBoolean("isFirstDownloadFromServer", false);
            }
        }
        else {
            // Reset after a search: every row is copied and only member rows are counted, e.g. two
            // groups with five members in all give total 5, which replaces personTotleNum.
            ArrayList<ColleagueListItem> result = new ArrayList<ColleagueListItem>();
            int total = 0;
            for (ColleagueListItem item : mOrignalArrays) {
                result.add(item);

                if (item.getDisplayMode() == 2) {
                    total++;
                }
            }

            Message searchMsg = searchHandler.obtainMessage(1, total, 0, result);
            searchMsg.setData(data);
            searchMsg.sendToTarget();
            return;
        }

        // The first-load message carries no obj; the handler binds mDataArrays directly.
        Message msg = searchHandler.obtainMessage();
        msg.what = 1;
        msg.setData(data);
        msg.sendToTarget();
    }

    /**
     * Builds rows for each department passed in. A header is added only when the department has
     * members; its label is the full name plus the member count. Members follow it, then its
     * subgroups through populateSubGroup, so the list is depth-first.
     */
    private void addDataForAdapter(ArrayList<DepartmentInfo> local_dept) {
        for (DepartmentInfo dept : local_dept) {
            ArrayList<ColleagueInfo> info = DBManager.getInstance(this).queryColleagueByGroupId(dept.groupId);

            ColleagueListItem group = null;
            if (info.size() > 0) {
                group = new ColleagueListItem();
                group.setDisplayMode(1);
                group.setGroupId(dept.groupId);
                group.setIsShow(true);
                // A header's userId is its group id as text. Member rows store the same text as
                // parentId, and the collapse, group-check and header-state methods match rows on
                // that pair.
                group.setUserId(String.valueOf(dept.groupId));
                group.setGroupName(dept.groupFullName + "（共" + info.size() + "人）");

                mDataArrays.add(group);
                mOrignalArrays.add(group);
            }

            // Starts true and turns false at the first member not pre-checked, so the header is
            // checked only if every member was pre-checked.
            boolean group_is_checked = true;
            for (ColleagueInfo entity : info) {
                ColleagueListItem item = new ColleagueListItem();
                item.setDisplayMode(2);
                item.setGroupName(dept.groupFullName);
                item.setGroupId(dept.groupId);
                item.setIsShow(true);
                item.setParentId(String.valueOf(dept.groupId));
                item.setUserId(String.valueOf(entity.userId));
                item.setMapUserId(entity.mapUserId);
                item.setPhone(entity.cellPhone);
                item.setUserLoginName(entity.userLoginName);
                // Local head path, e.g. cache path + "42" + extension for user 42;
                // downloadUserHeadFromServer writes to it.
                item.setLocalHeadFile(userHeadPicCache + item.getUserId() + getString(R.string.user_head_extension));
                item.setHeadCacheUrl(userHeadPicCache);
                item.setName(entity.realName);
                item.setPost(entity.post);
                item.setNotifyId(entity.userId);
                
                // Pre-checking runs only for a non-empty checkPerson, because checkPersons is set
                // only in that case.
                if(!checkPerson.equals("")){
                	if(isContainUser(String.valueOf(entity.userId))){
                		item.setIsChecked(true);
                		mChoosedColleague.add(item);
                	}
                }
                if (item.getIsChecked() == false) {
                    group_is_checked = false;
                }

                mDataArrays.add(item);
                mOrignalArrays.add(item);
                personTotleNum++;
            }

            if (group != null) {
                group.setIsChecked(group_is_checked);
            }

            // Departments with no members get no header, but their subgroups are still visited.
            if (dept.childGroupCount > 0) {
            	populateSubGroup(dept);
            }
        }
    }

    /**
     * Same row building as addDataForAdapter for the children of dept, recursing while a child
     * reports subgroups. Here a member's group name comes from the colleague record rather than
     * the department.
     */
    private void populateSubGroup(DepartmentInfo dept) {
		ArrayList<DepartmentInfo> sub_dept = DBManager.getInstance(this).queryDepartmentByParentId(dept.groupId);
		for (DepartmentInfo s_dept : sub_dept) {
			ArrayList<ColleagueInfo> info = DBManager.getInstance(this).queryColleagueByGroupId(s_dept.groupId);

			ColleagueListItem group = null;
			if (info.size() > 0) {
				group = new ColleagueListItem();
				group.setDisplayMode(1);
				group.setGroupId(s_dept.groupId);
				group.setIsShow(true);
				group.setUserId(String.valueOf(s_dept.groupId));
				group.setGroupName(s_dept.groupFullName + "（共" + info.size() + "人）");

				mDataArrays.add(group);
				mOrignalArrays.add(group);
			}

			boolean group_is_checked = true;
			for (ColleagueInfo entity : info) {
				ColleagueListItem item = new ColleagueListItem();
				item.setDisplayMode(2);
				item.setGroupName(entity.groupFullName);
				item.setGroupId(s_dept.groupId);
				item.setIsShow(true);
				item.setParentId(String.valueOf(s_dept.groupId));
				item.setUserId(String.valueOf(entity.userId));
				item.setMapUserId(entity.mapUserId);
				item.setPhone(entity.cellPhone);
				item.setUserLoginName(entity.userLoginName);
				item.setLocalHeadFile(userHeadPicCache + item.getUserId()
						+ getString(R.string.user_head_extension));
				item.setHeadCacheUrl(userHeadPicCache);
				item.setName(entity.realName);
				item.setPost(entity.post);
				item.setNotifyId(entity.userId);

				if (!checkPerson.equals("")) {
					if (isContainUser(String.valueOf(entity.userId))) {
						item.setIsChecked(true);
						mChoosedColleague.add(item);
					}
				}
				if (item.getIsChecked() == false) {
					group_is_checked = false;
				}

				mDataArrays.add(item);
				mOrignalArrays.add(item);
				personTotleNum++;
			}

			if (group != null) {
				group.setIsChecked(group_is_checked);
			}

			if (s_dept.childGroupCount > 0) {
				populateSubGroup(s_dept);
			}
		}

    }

    /**
     * Linear scan of the pre-check ids by exact string equality. Callers reach it only when
     * checkPerson is non-empty, so checkPersons is set.
     */
    private boolean isContainUser(String aString){
    	for(String bString : checkPersons){
    		if(bString.equals(aString))
    			return true;
    	}
    	return false;

    }
    /**
     * Returns the department download result when an active network is connected and its type name
     * is wifi, mobile or cellular, ignoring case. Otherwise it sends message 3 and returns false.
     */
    private boolean getGroupInfoFromServer() {
        // 判断网络环境是否可用
        NetworkInfo info = sockMan.getActiveNetworkInfo();

        // The message is prepared up front but sent only on the two failure paths.
        Message msg = searchHandler.obtainMessage();
        msg.what = 3;
        if (info != null) {
            String type = info.getTypeName();
            if (info.isConnected() && (type.toLowerCase().equals("wifi") || type.toLowerCase().equals("mobile") || type.toLowerCase().equals("cellular"))) {
                return downloadGroupData();
            }

            msg.sendToTarget();
            return false;
        }

        msg.sendToTarget();
        return false;
    }

    /**
     * Posts a one-field multipart body to the group handler URL and stores the answer in the local
     * department table. Any exception leaves the flag false, so it sends message 4 and returns
     * false; on success it sends message 5.
     */
    private boolean downloadGroupData() {

        Boolean downloadSuccess = false;

        try {
            URL url = new URL(ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_download_group_info_handler) + "?key="
                    + ConfigHelper.getAppClientAccessServerKey());

            HttpsURLConnection httpsConnection;
            HttpURLConnection connection;

            // HTTPS is used when configured. When the server_real_https resource is false,
            // ToolHelper.trustAllHosts is called and its DO_NOT_VERIFY verifier is set before the
            // connection is used.
            if (ConfigHelper.getUseHttps(this)) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                httpsConnection = (HttpsURLConnection) url.openConnection();
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    httpsConnection.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
                connection = httpsConnection;
            }
            else {
                connection = (HttpURLConnection) url.openConnection();
            }

            // Timeout resources are in seconds, e.g. 30 becomes 30000 ms.
            connection.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            connection.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");

            String BOUNDARY = "+++++";
            String PREFIX = "--";
            String LINEND = "\r\n";

            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            // The body is "--" + boundary, a Content-Disposition line, a blank line and the field
            // value. endData closes it with CRLF + "--" + boundary + "--" + CRLF.
            StringBuilder sb = new StringBuilder();
            sb.append(PREFIX);

            sb.append(BOUNDARY);
            sb.append(LINEND);
            sb.append("Content-Disposition: form-data; name=\"").append("downloadGroupInfo").append("\";");
            sb.append(LINEND);
            sb.append(LINEND);
            sb.append("IWantToGroupInfo");

            byte[] middleData = sb.toString().getBytes("UTF-8");
            byte[] endData = (LINEND + PREFIX + BOUNDARY + PREFIX + LINEND).getBytes("UTF-8");
            // The body is written and the stream closed before the response code is read.
            connection.connect();
            OutputStream out = null;
            InputStream in = null;

            int response_code;
            try {
                out = connection.getOutputStream();
                out.write(middleData);
                out.write(endData);

                out.flush();

            }
            finally {
                DownloadHelper.safeClose(out);
            }

            response_code = connection.getResponseCode();
            Log.d(TAG, "response code: " + response_code);
            Log.d(TAG, "response headers: " + connection.getHeaderFields());

            int bytesRead;
            String response;

            try {
                in = connection.getInputStream();

                ByteArrayOutputStream baos;
                // The buffer starts at the content length or 1024, whichever is larger, so an
                // unknown length (-1) gives 1024. The loop stops once read returns 0 or -1.
                baos = new ByteArrayOutputStream(Math.max(1024, connection.getContentLength()));
                byte[] buffer = new byte[1024];
                while ((bytesRead = in.read(buffer)) > 0) {
                    baos.write(buffer, 0, bytesRead);
                }
                response = baos.toString("UTF-8");
            }

            finally {
                DownloadHelper.safeClose(in);
            }

            Log.d(TAG, "got response from server");
            Log.d(TAG, response.substring(0, Math.min(256, response.length())));

            // The response is expected as a boolean, then '#', then JSON. If no '#' is present,
            // data[1] throws and the catch below records a failure.
            String[] data = response.split("#");
            if (response_code == HttpURLConnection.HTTP_OK && Boolean.parseBoolean(data[0])) {
                downloadSuccess = DBManager.getInstance(this).addDepartmentFromJsonString(data[1]);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        Message msg = searchHandler.obtainMessage();
        if (!downloadSuccess) {

            msg.what = 4;
            msg.sendToTarget();

            return false;
        }

        msg.what = 5;
        msg.sendToTarget();

        return true;
    }

    /**
     * Same request and response handling as downloadGroupData, against the colleague handler; the
     * URL also carries the current user's map user and org ids. On success it stores the JSON in
     * the colleague table and sends message 6.
     */
    private boolean downloadColleagueData() {
        Boolean downloadSuccess = false;

        try {
            URL url = new URL(ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_download_colleague_info_handler) + "?key="
                    + ConfigHelper.getAppClientAccessServerKey() + "&mapuid=" + CurrentUser.getMapUserId() + "&maporgid=" + CurrentUser.getMapOrgId());

            HttpsURLConnection httpsConnection;
            HttpURLConnection connection;

            if (ConfigHelper.getUseHttps(this)) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                httpsConnection = (HttpsURLConnection) url.openConnection();
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    httpsConnection.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
                connection = httpsConnection;
            }
            else {
                connection = (HttpURLConnection) url.openConnection();
            }

            connection.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            connection.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");

            String BOUNDARY = "+++++";
            String PREFIX = "--";
            String LINEND = "\r\n";

            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            StringBuilder sb = new StringBuilder();
            sb.append(PREFIX);

            sb.append(BOUNDARY);
            sb.append(LINEND);
            sb.append("Content-Disposition: form-data; name=\"").append("downloadColleagueInfo").append("\";");
            sb.append(LINEND);
            sb.append(LINEND);
            sb.append("IWantToColleagueInfo");

            byte[] middleData = sb.toString().getBytes("UTF-8");
            byte[] endData = (LINEND + PREFIX + BOUNDARY + PREFIX + LINEND).getBytes("UTF-8");

            connection.connect();
            OutputStream out = null;
            InputStream in = null;

            int response_code;
            try {
                out = connection.getOutputStream();
                out.write(middleData);
                out.write(endData);

                out.flush();

            }
            finally {
                DownloadHelper.safeClose(out);
            }

            response_code = connection.getResponseCode();
            Log.d(TAG, "response code: " + response_code);
            Log.d(TAG, "response headers: " + connection.getHeaderFields());

            int bytesRead;
            String response;

            try {
                in = connection.getInputStream();

                ByteArrayOutputStream baos;
                baos = new ByteArrayOutputStream(Math.max(1024, connection.getContentLength()));
                byte[] buffer = new byte[1024];
                while ((bytesRead = in.read(buffer)) > 0) {
                    baos.write(buffer, 0, bytesRead);
                }
                response = baos.toString("UTF-8");
            }

            finally {
                DownloadHelper.safeClose(in);
            }

            Log.d(TAG, "got response from server");
            Log.d(TAG, response.substring(0, Math.min(256, response.length())));

            String[] data = response.split("#");
            if (response_code == HttpURLConnection.HTTP_OK && Boolean.parseBoolean(data[0])) {
                downloadSuccess = DBManager.getInstance(this).addColleaguesFromJsonString(data[1]);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        Message msg = searchHandler.obtainMessage();
        if (!downloadSuccess) {

            msg.what = 4;
            msg.sendToTarget();

            return false;
        }

        msg.what = 6;
        msg.sendToTarget();

        return true;
    }

    /**
     * Filters mOrignalArrays and tracks the last header seen. A member matches if its name
     * contains the text (case-sensitive), its login name contains it ignoring case, or its phone
     * contains it.
     */
    private void searchData(String aString) {
        ArrayList<ColleagueListItem> result = new ArrayList<ColleagueListItem>();
        int total = 0;

        ColleagueListItem group = null;
        for (ColleagueListItem item : mOrignalArrays) {
            if (item.getDisplayMode() == 1) {
                group = item;
            }

            if (item.getDisplayMode() == 2 && (item.getName().contains(aString) || item.getUserLoginName().toLowerCase().contains(aString.toLowerCase()) || item.getPhone().contains(aString))) {
                // The first match in a group adds that group's header ahead of it. E.g. "li" in
                // group A with members Li Lei (login lilei) and Wang gives [A header, Li Lei],
                // total 1.
                if (!mDataSearchGroupArrays.contains(group)) {
                    mDataSearchGroupArrays.add(group);

                    result.add(group);
                }

                result.add(item);
                total++;
            }
        }

        mDataSearchGroupArrays.clear();

        // Matching rows go in obj and the member count in arg1, for handler code 1.
        Message msg = searchHandler.obtainMessage(1, total, 0, result);

        Bundle data = new Bundle();
        data.putBoolean("isSearch", true);
        msg.setData(data);

        msg.sendToTarget();
    }

    /**
     * Posted to the handler, so it runs on the main thread. It toggles the header's shown flag and
     * flips every member row still in the old state whose parentId matches. Once the first match
     * is found, it stops at the next member of another group. Header rows are skipped, so a
     * subgroup header does not end the run.
     */
    public void showAndHideGroup(final ColleagueListItem entity) {
        searchHandler.post(new Runnable() {
            public void run() {
                boolean show = entity.getIsShow();
                entity.setIsShow(!show);

                boolean start = false;
                for (ColleagueListItem item : mDataArrays) {
                    if (item.getDisplayMode() == 1) {
                        continue;
                    }

                    if (start) {
                        if (item.getParentId().equals(entity.getUserId())) {
                            if (item.getIsShow() == show) {
                                item.setIsShow(!show);
                            }
                        }
                        else {
                            break;
                        }
                    }
                    else if (item.getIsShow() == show && item.getParentId().equals(entity.getUserId())) {
                        item.setIsShow(!show);

                        if (!start) {
                            start = true;
                        }
                    }
                }

                searchHandler.sendEmptyMessage(9);
            }
        });
    }

    /**
     * Posted to the handler. It flips the header's checked flag and gives each direct member of
     * that group, found by parentId in the full list, the new state. Members are added to or
     * removed from the chosen list; the contains test avoids duplicates. Subgroup members are not
     * changed. Ends with message 10.
     */
    public void chooseAllSubColleague(final ColleagueListItem entity) {
        searchHandler.post(new Runnable() {
            public void run() {
                boolean isChecked = entity.getIsChecked();
                entity.setIsChecked(!isChecked);

                for (ColleagueListItem item : mOrignalArrays) {
                    if (item.getDisplayMode() == 1) {
                        continue;
                    }

                    if (item.getParentId().equals(entity.getUserId())) {
                        item.setIsChecked(!isChecked);

                        if (!isChecked) {
                            if (!mChoosedColleague.contains(item)) {
                                mChoosedColleague.add(item);
                            }
                        }
                        else {
                            mChoosedColleague.remove(item);
                        }
                    }
                }

                searchHandler.sendEmptyMessage(10);
            }
        });
    }

    /**
     * Queues one task per row on MainActivity.fixedThreadPool; header rows are skipped inside the
     * task.
     */
    private void downloadUserHeadPic() {
        for (final ColleagueListItem item : mDataArrays) {
            MainActivity.fixedThreadPool.execute(new Runnable() {
                public void run() {
                    if (item.getDisplayMode() == 2) {
                        downloadUserHeadFromServer(item);
                    }
                }
            });
        }
    }

    /**
     * Fetches server web root + head root + userId + extension and copies it to the item's local
     * head file. On any exception it returns without a message; on success it sends code 7 with
     * the userId so the visible row can redraw.
     */
    private void downloadUserHeadFromServer(ColleagueListItem item) {
        InputStream in = null;
        FileOutputStream out = null;

        Boolean downloadSuccess = false;

        try {
            URL url = new URL(ConfigHelper.getServerWebRoot(this) + getString(R.string.user_head_server_root) + item.getUserId()
                    + getString(R.string.user_head_extension));
            in = url.openStream();

            File newFile = new File(item.getLocaHeadFile());
            out = new FileOutputStream(newFile);
            int bytesRead;

            byte[] buffer = new byte[1024];
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
            in.close();
            out.close();

            downloadSuccess = true;
        }
        catch (MalformedURLException mue) {
            mue.printStackTrace();
        }
        catch (IOException ie) {
            ie.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            DownloadHelper.safeClose(in);
            DownloadHelper.safeClose(out);
        }

        if (!downloadSuccess) {
            return;
        }

        Message msg = searchHandler.obtainMessage();

        Bundle data = new Bundle();
        data.putString("userId", item.getUserId());
        msg.setData(data);

        msg.what = 7;
        msg.sendToTarget();
    }

    /**
     * Adds the item to or removes it from the chosen list and updates its group header's checked
     * state. The adapter is refreshed only when the header state reports a change. On add, the
     * item is appended without a duplicate check.
     */
    public void chooseColleague(ColleagueListItem item, boolean add) {
        txtSearch.setCursorVisible(false);

        boolean refresh_adapter = false;
        if (add) {
            mChoosedColleague.add(item);
            refresh_adapter = addRootChooseState(item.getParentId());
        }
        else {
            refresh_adapter = removeRootChooseState(item.getParentId());
            mChoosedColleague.remove(item);
        }

        if (refresh_adapter) {
            mAdapter.notifyDataSetChanged();
        }

        if (mChoosedColleague.size() == 0) {
            btnOk.setText("确定");
        }
        else {
            btnOk.setText("确定" + "(" + mChoosedColleague.size() + ")");
        }
    }

    /**
     * Walks the full list and finds the header whose userId matches, which always precedes its
     * members. Each checked member sets the header checked; the first unchecked member unchecks it
     * and stops with false. E.g. with two of three members checked, the result is false. A true
     * result means every member is checked.
     */
    private boolean addRootChooseState(String userId) {
        ColleagueListItem parent = null;
        boolean result = false;
        for (ColleagueListItem item : mOrignalArrays) {
            if (item.getDisplayMode() == 1) {
                if (item.getUserId().equals(userId)) {
                    parent = item;
                }
            }
            else if (item.getParentId().equals(userId)) {
                if (item.getIsChecked()) {
                    if (parent != null) {
                        parent.setIsChecked(true);
                    }
                    result = true;
                }
                else {
                    if (parent != null) {
                        parent.setIsChecked(false);
                    }
                    result = false;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Looks for the header in the displayed list. If it was checked, it is unchecked and true is
     * returned. An unchecked or absent header gives false and no refresh.
     */
    private boolean removeRootChooseState(String userId) {
        boolean result = false;
        for (ColleagueListItem item : mDataArrays) {
            if (item.getDisplayMode() == 1) {
                if (item.getUserId().equals(userId)) {
                    if (item.getIsChecked()) {
                        item.setIsChecked(false);
                        result = true;
                    }
                    else {
                        result = false;
                    }
                    break;
                }
            }
        }

        return result;
    }

    @Override
    protected void onDestroy() {
        System.gc();
        if (pd != null) {
            pd.dismiss();
        }
        super.onDestroy();
    }
}
