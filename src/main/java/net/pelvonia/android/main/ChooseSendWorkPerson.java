/*
 * Shows a picker in which the user chooses one or more colleagues, grouped by department, and
 * returns the chosen rows to the calling activity. Departments and colleagues are read from the
 * local database on a pool thread. If no departments are stored, both tables are cleared and
 * refilled from two multipart POST downloads, then read again. The rows form one flat list: each
 * department header (display mode 1) is followed by its colleagues (mode 2), and its
 * sub-departments come after them. mOrignalArrays holds the full list, while mDataArrays is the
 * list the adapter shows and that searches replace. Worker threads reach the UI only through
 * searchHandler message codes, and the adapter calls back into showAndHideGroup,
 * chooseAllSubColleague and chooseColleague.
 */
package net.pelvonia.android.main;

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
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;

/**
 * Reads the string extras limitGroupId, limitPerson, checkPerson and extendPerson from its intent.
 * limitGroupId and checkPerson are compared with the empty string, so both must be present for
 * loading to succeed.
 */
public class ChooseSendWorkPerson extends Activity {

	private ListView listColleagueInfo;
	private EditText txtSearch;
	private ConnectivityManager sockMan;
	private ListChooseColleagueViewAdapter mAdapter;

	/**
	 * Selected colleague rows. These are the same objects as in the row lists, so a row's checked
	 * flag and its membership here are kept in step; the list is returned as the result.
	 */
	private ArrayList<ColleagueListItem> mChoosedColleague;
	/**
	 * List bound to the adapter. applyData replaces its contents on the UI thread, but the list
	 * object itself stays the same, so the adapter keeps seeing it.
	 */
	private ArrayList<ColleagueListItem> mDataArrays;
	/**
	 * Full flattened list, built once by the load. Restore, search, select-all and header-state
	 * checks read it.
	 */
	private ArrayList<ColleagueListItem> mOrignalArrays;
	/**
	 * Headers already added during the current search, so that each department header enters the
	 * results only once.
	 */
	private ArrayList<ColleagueListItem> mDataSearchGroupArrays;
	private Button btnOk;

	private TextView mTitle;
	protected ProgressDialog pd;
	private static String TAG = "ChooseSendWorkPerson";
	/**
	 * mapUserIds, each wrapped in single quotes. A colleague is preselected when its quoted id
	 * appears here, so "'12','40'" preselects 12 and 40 but not 4.
	 */
	private String checkPerson;
	private String extendPerson;
	/**
	 * Empty means the whole company; otherwise it restricts every department query.
	 */
	private String limitGroupId;
	private String limitPerson;

	/**
	 * Number of colleague rows, shown in the title. The build increments it, and applyData
	 * overwrites it with the count of the current view.
	 */
	private int personTotleNum = 0;

	/**
	 * Directory for cached head pictures. Each row's local file is this path plus its userId plus
	 * the extension resource.
	 */
	private String userHeadPicCache;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.colleague_info_list);
		// Keeps the keyboard hidden on entry. The search cursor also stays hidden until the box is
		// touched.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		sockMan = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		userHeadPicCache = ToolHelper.getAppCacheDirectoryPath(this)
				+ ConfigHelper.LOCAL_HEAD_CACHE_FOLDER_NAME;

		mDataArrays = new ArrayList<ColleagueListItem>();
		mOrignalArrays = new ArrayList<ColleagueListItem>();
		mDataSearchGroupArrays = new ArrayList<ColleagueListItem>();
		mChoosedColleague = new ArrayList<ColleagueListItem>();

		// One non-cancelable spinner. Messages 0 and 2 show it; messages 1, 3 and 4 dismiss it.
		pd = new ProgressDialog(ChooseSendWorkPerson.this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("正在获取数据，请稍候...");
		pd.setCancelable(false);
		initView();

		// Database and network work run off the UI thread. Results come back through
		// searchHandler.
		MainActivity.cachedThreadPool.execute(new Runnable() {

			@Override
			public void run() {
				initData(false);
			}
		});
	}

	private void initView() {
		this.listColleagueInfo = (ListView) findViewById(R.id.listColleagueInfo);
		mTitle = (TextView) findViewById(R.id.tv_title);

		ImageButton btnBack = (ImageButton) this.findViewById(R.id.btn_back);
		btnBack.setOnTouchListener(ToolHelper.TouchDark);
		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Extras are read here, before the pool task that uses them is submitted in onCreate.
		limitGroupId = getIntent().getStringExtra("limitGroupId");
		limitPerson = getIntent().getStringExtra("limitPerson");
		checkPerson = getIntent().getStringExtra("checkPerson");
		extendPerson = getIntent().getStringExtra("extendPerson");

		btnOk = (Button) findViewById(R.id.btn_ok);
		btnOk.setOnTouchListener(ToolHelper.TouchDark);
		btnOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				txtSearch.setCursorVisible(false);
				// With nothing selected, the screen stays open and only a toast is shown.
				if (mChoosedColleague.size() == 0) {
					Toast.makeText(ChooseSendWorkPerson.this, "请至少选择一个人", Toast.LENGTH_LONG).show();
				}else{
					Intent intent = new Intent();
					// The result is an Object[] of ColleagueListItem under "chooseList", sent with
					// RESULT_OK.
					intent.putExtra("chooseList",mChoosedColleague.toArray());
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});

		txtSearch = (EditText) this.findViewById(R.id.et_search);
		txtSearch.setCursorVisible(false);
		txtSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Empty text restores the full list and any other text filters it. Both run on the
				// single-thread pool, so searches run one at a time in the order they were typed.
				if (txtSearch.getText().toString().equals("")) {
					MainActivity.singleThreadPool.execute(new Runnable() {

						@Override
						public void run() {
							initData(true);
						}
					});

				} else {
					MainActivity.singleThreadPool.execute(new Runnable() {

						@Override
						public void run() {
							searchData(txtSearch.getText().toString());
						}
					});
				}
			}
		});

		txtSearch.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the EditText still handle the touch itself.
				txtSearch.setCursorVisible(true);
				return false;
			}
		});

	}

	/**
	 * With isSearch false, the rows are built from the database or the server. With true, the full
	 * list is copied back from mOrignalArrays.
	 */
	private void initData(boolean isSearch) {
		searchHandler.sendEmptyMessage(0);

		Bundle dataBundle = new Bundle();
		dataBundle.putBoolean("isSearch", isSearch);

		if (!isSearch) {

			ArrayList<DepartmentInfo> array;

			if (limitGroupId.equals("")) {
				array = DBManager.getInstance(ChooseSendWorkPerson.this)
						.queryCompanyDepartment(false);
			} else {
				array = DBManager.getInstance(ChooseSendWorkPerson.this)
						.queryConditionDepartment(limitGroupId);
			}

			// No stored departments starts the server refresh. If the refresh fails, the method
			// returns without message 1, because message 3 or 4 has already dismissed the dialog
			// and cleared the tables.
			if (array.size() == 0) {
				searchHandler.sendEmptyMessage(2);// 长时间等待提示

				// clear data table for refresh
				DBManager.getInstance(ChooseSendWorkPerson.this)
						.clearDepartmentTable();

				if (!getGroupInfoFromServer()) {
					return;
				}

				// The colleague table is cleared only after the department download has succeeded.
				DBManager.getInstance(ChooseSendWorkPerson.this)
						.clearColleagueTable();

				// The flag travels with message 1, so head pictures are downloaded only after a
				// fresh server load. If this download fails, no rows are added and message 1 binds
				// an empty list.
				boolean isFirstDownloadFromServer = downloadColleagueData();
				dataBundle.putBoolean("isFirstDownloadFromServer",
						isFirstDownloadFromServer);

				// Queried again because the tables now hold the downloaded data.
				if (isFirstDownloadFromServer) {
					if (limitGroupId.equals("")) {
						array = DBManager.getInstance(ChooseSendWorkPerson.this)
								.queryCompanyDepartment(false);
					} else {
						array = DBManager.getInstance(ChooseSendWorkPerson.this)
								.queryConditionDepartment(limitGroupId);
					}
					addDataForAdapter(array);
				}
			} else {
				addDataForAdapter(array);
				dataBundle.putBoolean("isFirstDownloadFromServer", false);
			}

		} else {
			// Copies every stored row and counts the mode-2 rows. applyData then swaps them into
			// the adapter list on the UI thread.
			ArrayList<ColleagueListItem> items = new ArrayList<ColleagueListItem>();
			int total = 0;
			for (ColleagueListItem item : mOrignalArrays) {
				items.add(item);
				if (item.getDisplayMode() == 2) {
					total++;
				}
			}
			applyData(items, total);
		}

		// Message 1 carries isSearch and isFirstDownloadFromServer, which tell the handler whether
		// to build a new adapter or refresh the current one.
		Message msg = searchHandler.obtainMessage();
		msg.what = 1;
		msg.setData(dataBundle);
		msg.sendToTarget();
	}

	/**
	 * For each department, adds a header only if it has at least one colleague, then adds the
	 * colleague rows, then recurses into sub-departments, so the order is depth-first. The
	 * header's userId holds the groupId, so each colleague's parentId equals it.
	 */
	private void addDataForAdapter(ArrayList<DepartmentInfo> array) {
		for (DepartmentInfo departmentInfo : array) {
			ArrayList<ColleagueInfo> child;
			ColleagueListItem item = null;
			child = DBManager.getInstance(ChooseSendWorkPerson.this)
					.queryColleagueByGroupIdForSendWork(departmentInfo.groupId,
							limitPerson, extendPerson);
			if (child.size() > 0) {
				item = new ColleagueListItem();
				item.setDisplayMode(1);
				item.setGroupId(departmentInfo.groupId);
				item.setIsShow(true);
				item.setUserId(String.valueOf(departmentInfo.groupId));
				// The label is the department's full name with the member count appended; three
				// colleagues put 3 in the suffix.
				item.setGroupName(departmentInfo.groupFullName + "（共"
						+ child.size() + "人）");

				(this.mDataArrays).add(item);
				(this.mOrignalArrays).add(item);
			}

			// The header starts checked and is cleared by any colleague that is not preselected.
			// With no colleagues no header exists, so the flag is unused.
			boolean groupChoosed = true;
			for (ColleagueInfo colleague : child) {
				ColleagueListItem subItem = new ColleagueListItem();
				subItem.setDisplayMode(2);
				subItem.setGroupName(departmentInfo.groupFullName);
				subItem.setGroupId(departmentInfo.groupId);
				subItem.setIsShow(true);
				subItem.setParentId(String.valueOf(departmentInfo.groupId));
				subItem.setUserId(String.valueOf(colleague.userId));
				subItem.setMapUserId(colleague.mapUserId);
				subItem.setPhone(colleague.cellPhone);
				subItem.setUserLoginName(colleague.userLoginName);
				subItem.setLocalHeadFile(this.userHeadPicCache
						+ subItem.getUserId()
						+ getString(R.string.user_head_extension));
				subItem.setHeadCacheUrl(this.userHeadPicCache);
				subItem.setName(colleague.realName);
				subItem.setPost(colleague.post);
				subItem.setNotifyId(colleague.userId);
				subItem.setMapUserId(colleague.mapUserId);
				
				// The quote wrapping keeps id 4 from matching inside '40'.
				if (!checkPerson.equals("")) {
					if(checkPerson.contains("'" + colleague.mapUserId + "'")){
						subItem.setIsChecked(true);
						mChoosedColleague.add(subItem);
					}
				}

				if (!subItem.getIsChecked()) {
					groupChoosed = false;
				}

				(this.mDataArrays).add(subItem);
				(this.mOrignalArrays).add(subItem);
				personTotleNum++;
			}
			if (item != null) {
				item.setIsChecked(groupChoosed);
			}
			if (departmentInfo.childGroupCount > 0) {
				populateSubGroup(departmentInfo);
			}
		}
	}

	/**
	 * Follows the same steps for the child departments of one department, recursing until
	 * childGroupCount is zero. Here each colleague row takes its group name from the colleague
	 * record.
	 */
	private void populateSubGroup(DepartmentInfo departmentInfo) {
		ArrayList<DepartmentInfo> array;

		if (limitGroupId.equals("")) {
			array = DBManager.getInstance(ChooseSendWorkPerson.this)
					.queryDepartmentByParentId(departmentInfo.groupId);
		} else {
			array = DBManager.getInstance(ChooseSendWorkPerson.this)
					.queryConditionDepartmentByParentId(departmentInfo.groupId,
							limitGroupId);
		}

		for (DepartmentInfo groupInfo : array) {
			ArrayList<ColleagueInfo> child;
			ColleagueListItem item = null;
			child = DBManager.getInstance(ChooseSendWorkPerson.this)
					.queryColleagueByGroupIdForSendWork(groupInfo.groupId,
							limitPerson, extendPerson);
			if (child.size() > 0) {
				item = new ColleagueListItem();
				item.setDisplayMode(1);
				item.setGroupId(groupInfo.groupId);
				item.setIsShow(true);
				item.setUserId(String.valueOf(groupInfo.groupId));
				item.setGroupName(groupInfo.groupFullName + "（共" + child.size()
						+ "人）");

				(this.mDataArrays).add(item);
				(this.mOrignalArrays).add(item);
			}

			boolean groupChoosed = true;
			for (ColleagueInfo colleague : child) {
				ColleagueListItem subItem = new ColleagueListItem();
				subItem.setDisplayMode(2);
				subItem.setGroupName(colleague.groupFullName);
				subItem.setGroupId(groupInfo.groupId);
				subItem.setIsShow(true);
				subItem.setParentId(String.valueOf(groupInfo.groupId));
				subItem.setUserId(String.valueOf(colleague.userId));
				subItem.setMapUserId(colleague.mapUserId);
				subItem.setPhone(colleague.cellPhone);
				subItem.setUserLoginName(colleague.userLoginName);
				subItem.setLocalHeadFile(this.userHeadPicCache
						+ subItem.getUserId()
						+ getString(R.string.user_head_extension));
				subItem.setHeadCacheUrl(this.userHeadPicCache);
				subItem.setName(colleague.realName);
				subItem.setPost(colleague.post);
				subItem.setNotifyId(colleague.userId);
				subItem.setMapUserId(colleague.mapUserId);
				
				if (!checkPerson.equals("")) {
					if(checkPerson.contains("'" + colleague.mapUserId + "'")){
						subItem.setIsChecked(true);
						mChoosedColleague.add(subItem);
					}
				}

				if (!subItem.getIsChecked()) {
					groupChoosed = false;
				}

				(this.mDataArrays).add(subItem);
				(this.mOrignalArrays).add(subItem);
				personTotleNum++;
			}

			if (item != null) {
				item.setIsChecked(groupChoosed);
			}

			if (groupInfo.childGroupCount > 0) {
				populateSubGroup(groupInfo);
			}
		}

	}

	/**
	 * Sends message 3 and returns false when there is no active network, or when it is not
	 * connected as wifi, mobile or cellular. Otherwise it returns the result of the group
	 * download.
	 */
	private boolean getGroupInfoFromServer() {

		NetworkInfo overInfo = sockMan.getActiveNetworkInfo();
		Message msg = searchHandler.obtainMessage();
		msg.what = 3;

		if (overInfo == null) {
			msg.sendToTarget();
			return false;
		}

		String _type = overInfo.getTypeName();
		// Type names are compared in lowercase, so "WIFI" and "wifi" both pass.
		boolean _isOver = overInfo.isConnected()
				&& (_type.toLowerCase().equals("wifi")
						|| _type.toLowerCase().equals("mobile") || _type
						.toLowerCase().equals("cellular"));
		if (!_isOver) {
			msg.sendToTarget();
			return false;
		}

		return downloadGroupData();
	}

	/**
	 * POSTs a one-field multipart body and reads the whole reply as UTF-8. A reply of the form
	 * "true#json" is stored through DBManager. On success it sends message 5, which changes the
	 * dialog text; otherwise it sends message 4.
	 */
	private boolean downloadGroupData(){
		Boolean success = false;
		try {
			URL url = new URL(ConfigHelper.getServerWebRoot(this)
					+ getResources().getString(
							R.string.server_download_group_info_handler)
					+ "?key=" + ConfigHelper.getAppClientAccessServerKey());
			HttpURLConnection connection;
			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean
						.parseBoolean(getString(R.string.server_real_https))) {
					// bypass server certificate verification. shouldn't be used
					// in production
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection https = (HttpsURLConnection) url
						.openConnection();

				connection = https;
				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
					https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
			} else
				connection = (HttpURLConnection) url.openConnection();
			// The resource values are in seconds; multiplying by 1000 gives milliseconds, so 30
			// becomes 30000.
			connection
					.setConnectTimeout(Integer.parseInt(
							getString(R.string.chat_upload_connection_timeout))
							* 1000);
			connection.setReadTimeout(Integer
					.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);

			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + "+++++");

			final String TWO_HYPHENS = "--";
			final String LINE_END = "\r\n";
			final String boundary = "+++++";

			final String param = "downloadGroupInfo";
			String data = "IWantToGroupInfo";
			// The body is "--+++++", a disposition line, a blank line, then the value; end_data
			// closes it with CRLF "--+++++--" CRLF.
			byte[] content = (TWO_HYPHENS + boundary + LINE_END
					+ "Content-Disposition: form-data; name=" + "\"" + param
					+ "\";" + LINE_END + LINE_END + data).getBytes("UTF-8");
			byte[] end_data = ("\r\n--" + boundary + "--\r\n")
					.getBytes("UTF-8");

			// The body is written and the stream closed before the response code is read.
			connection.connect();

			InputStream in = null;
			OutputStream o = null;
			try {
				o = connection.getOutputStream();
				o.write(content);
				o.write(end_data);
				o.flush();
			} finally {
				DownloadHelper.safeClose(o);
			}

			int responseCode = connection.getResponseCode();

			Log.d(TAG, "response code: " + responseCode);
			Log.d(TAG, "response headers: " + connection.getHeaderFields());

			String ret = "";
			try {
				in = connection.getInputStream();
				// getContentLength returns -1 when unknown, and the max keeps the starting buffer
				// at 1024 bytes or more.
				ByteArrayOutputStream baos = new ByteArrayOutputStream(
						Math.max(1024, connection.getContentLength()));
				byte[] buf = new byte[1024];
				int numRead;
				while ((numRead = in.read(buf)) > 0) {
					baos.write(buf, 0, numRead);
				}
				ret = baos.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(in);
			}
			Log.d(TAG, "got response from server");
			// Logs at most the first 256 characters of the reply.
			Log.d(TAG, ret.substring(0, Math.min(256, ret.length())));

			// Index 0 is parsed as a boolean and index 1 is the JSON. "true#[...]" is stored;
			// "false#text" leaves success false. Any exception, such as a missing index 1, is
			// caught and leads to message 4.
			String[] result = ret.split("#");

			if (responseCode == 200) {

				if (Boolean.parseBoolean(result[0])) {

					success = DBManager.getInstance(ChooseSendWorkPerson.this)
							.addDepartmentFromJsonString(result[1]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Message msg = searchHandler.obtainMessage();
		if (!success) {
			msg.what = 4;
			msg.sendToTarget();
			return false;
		} else {
			msg.what = 5;
			msg.sendToTarget();
			return true;
		}
	}
	
	/**
	 * Uses the same protocol as the group download and adds the current user's mapuid and maporgid
	 * to the query. On success it sends message 6, which the handler ignores.
	 */
	private boolean downloadColleagueData() {
		Boolean success = false;
		try {
			URL url = new URL(ConfigHelper.getServerWebRoot(this)
					+ getResources().getString(
							R.string.server_download_colleague_info_handler)
					+ "?key=" + ConfigHelper.getAppClientAccessServerKey()
					+ "&mapuid=" + CurrentUser.getMapUserId() + "&maporgid="
					+ CurrentUser.getMapOrgId());
			HttpURLConnection connection;
			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean
						.parseBoolean(getString(R.string.server_real_https))) {
					// bypass server certificate verification. shouldn't be used
					// in production
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection https = (HttpsURLConnection) url
						.openConnection();

				connection = https;
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
			} else {
				connection = (HttpURLConnection) url.openConnection();
			}
			connection
					.setConnectTimeout(Integer.parseInt(
							getString(R.string.chat_upload_connection_timeout))
							* 1000);
			connection.setReadTimeout(Integer
					.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);

			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + "+++++");

			final String TWO_HYPHENS = "--";
			final String LINE_END = "\r\n";
			final String boundary = "+++++";

			final String param = "downloadColleagueInfo";
			String data = "IWantToColleagueInfo";
			byte[] content = (TWO_HYPHENS + boundary + LINE_END
					+ "Content-Disposition: form-data; name=" + "\"" + param
					+ "\";" + LINE_END + LINE_END + data).getBytes("UTF-8");
			byte[] end_data = ("\r\n--" + boundary + "--\r\n")
					.getBytes("UTF-8");

			connection.connect();

			InputStream in = null;
			OutputStream o = null;
			try {
				o = connection.getOutputStream();
				o.write(content);
				o.write(end_data);
				o.flush();
			} finally {
				DownloadHelper.safeClose(o);
			}

			int responseCode = connection.getResponseCode();

			Log.d(TAG, "response code: " + responseCode);
			Log.d(TAG, "response headers: " + connection.getHeaderFields());

			String ret = "";
			try {
				in = connection.getInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream(
						Math.max(1024, connection.getContentLength()));
				byte[] buf = new byte[1024];
				int numRead;
				while ((numRead = in.read(buf)) > 0) {
					baos.write(buf, 0, numRead);
				}
				ret = baos.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(in);
			}
			Log.d(TAG, "got response from server");
			Log.d(TAG, ret.substring(0, Math.min(256, ret.length())));

			// Same "boolean#json" split as the group reply.
			String[] result = ret.split("#");

			if (responseCode == 200) {

				if (Boolean.parseBoolean(result[0])) {

					success = DBManager.getInstance(ChooseSendWorkPerson.this)
							.addColleaguesFromJsonString(result[1]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Message msg = searchHandler.obtainMessage();
		if (!success) {
			msg.what = 4;
			msg.sendToTarget();
			return false;
		} else {
			msg.what = 6;
			msg.sendToTarget();
			return true;
		}
	}

	/**
	 * A colleague matches when its name contains the keyword (case-sensitive), its login name
	 * contains it ignoring case, or its phone contains it. The latest header seen is added once,
	 * before its first match. For example, "li" matching two people in one department gives the
	 * header plus two rows, with total 2.
	 */
	private void searchData(String keyWord) {
		ArrayList<ColleagueListItem> result = new ArrayList<ColleagueListItem>();
		int total = 0;

		ColleagueListItem departmentListItem = null;
		for (ColleagueListItem item : mOrignalArrays) {
			if (item.getDisplayMode() == 1) {
				departmentListItem = item;
			}
			if (item.getDisplayMode() == 2
					&& (item.getName().contains(keyWord)
							|| item.getUserLoginName().toLowerCase()
									.contains(keyWord.toLowerCase()) || item
							.getPhone().contains(keyWord))) {
				if (!mDataSearchGroupArrays.contains(departmentListItem)) {
					mDataSearchGroupArrays.add(departmentListItem);
					result.add(departmentListItem);
				}
				result.add(item);
				total++;
			}
		}
		// Cleared after each search so the next search starts with no headers marked.
		mDataSearchGroupArrays.clear();
		applyData(result, total);

		// With isSearch true and an adapter already bound, the handler only notifies the adapter.
		Message msg = searchHandler.obtainMessage();
		msg.what = 1;
		Bundle dataBundle = new Bundle();
		dataBundle.putBoolean("isSearch", true);
		msg.setData(dataBundle);
		msg.sendToTarget();
	}

	/**
	 * Posts the swap to the UI thread so the adapter's list changes only there. The same list
	 * object is refilled rather than replaced.
	 */
	private void applyData(final ArrayList<ColleagueListItem> items, final int total) {
		searchHandler.post(new Runnable() {
			public void run() {
				mDataArrays.clear();
				mDataArrays.addAll(items);
				personTotleNum = total;
			}
		});
	}

	/**
	 * Created on the main thread, so every case runs on the UI thread. Cases 3 and 4 both show a
	 * toast, dismiss the dialog and clear both tables, so the next opening downloads again.
	 */
	private Handler searchHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (Thread.currentThread().isInterrupted()) {
				super.handleMessage(msg);
				return;
			}

			switch (msg.what) {
			case 0: // 显示进度条
				pd.show();
				break;
			case 1: // 获取数据成功时，更新列表
				// A new adapter is built for a full load, or for a search that comes before any
				// adapter exists; otherwise the current one is notified.
				if (!msg.getData().getBoolean("isSearch") || mAdapter == null) {
					mAdapter = new ListChooseColleagueViewAdapter(
							ChooseSendWorkPerson.this, mDataArrays,2);
					listColleagueInfo.setAdapter(mAdapter);
					listColleagueInfo.setCacheColorHint(0);
					if (mChoosedColleague.size() > 0) {
						btnOk.setText("确定("
								+ mChoosedColleague.size() + ")");
					}
					if (msg.getData().getBoolean("isFirstDownloadFromServer")) {
						// 第一次从服务器下载人员头像
						downloadUserHeadPic();
					}
				} else {
					mAdapter.notifyDataSetChanged();
				}
				// The title shows personTotleNum, which the last load or search has set.
				mTitle.setText("可选人员（"+personTotleNum+"人）");
				pd.dismiss();
				break;
			case 2:// 显示进度条，提示从服务器获取人员信息
				pd.show();
				break;
			case 3:
				String toastString = "网络连接不可以，请稍后再试";
				pd.dismiss();
				Toast.makeText(ChooseSendWorkPerson.this, toastString,
							Toast.LENGTH_LONG).show();
				DBManager.getInstance(ChooseSendWorkPerson.this)
						.clearDepartmentTable();
				DBManager.getInstance(ChooseSendWorkPerson.this)
						.clearColleagueTable();
				break;
			case 4:
				String toastString1 = "数据初始化失败";
				pd.dismiss();
				Toast.makeText(ChooseSendWorkPerson.this, toastString1,
							Toast.LENGTH_LONG).show();
				DBManager.getInstance(ChooseSendWorkPerson.this)
						.clearDepartmentTable();
				DBManager.getInstance(ChooseSendWorkPerson.this)
						.clearColleagueTable();
				break;
			case 5:
				pd.setMessage("正在更新人员数据，请稍候...");
				break;
			case 6:
				break;
			case 7:
				// Redraws one row's head only when that row is on screen. The child index is the
				// row position minus the first visible position, and getChildAt gives null for
				// rows off screen.
				String userId = msg.getData().getString("userId");
				ColleagueListItem item = mAdapter.getItemByUserId(userId);
				if (item != null) {
					View v = listColleagueInfo.getChildAt(item
							.getListViewPosition() - listColleagueInfo.getFirstVisiblePosition());
					if (v != null) {
						mAdapter.updateItemHead(v, item);
					}
				}
				break;
			case 8:
				mAdapter.notifyDataSetChanged();
				break;
			case 9:
				mAdapter.notifyDataSetChanged();
				txtSearch.setCursorVisible(false);
				if (mChoosedColleague.size() == 0) {
					btnOk.setText("确定");
				}else{
					btnOk.setText("确定("
							+ mChoosedColleague.size() + ")");
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Toggles a header's expanded flag and gives its colleague rows the opposite visibility. It
	 * scans mDataArrays and skips headers. Once a child has been flipped, the first colleague from
	 * another department ends the scan, because children are contiguous.
	 */
	public void showAndHideGroup(final ColleagueListItem entity) {
		searchHandler.post(new Runnable() {

			@Override
			public void run() {
				boolean toView = entity.getIsShow();
				entity.setIsShow(!toView);
				boolean chooseState;
				boolean forIgnor = false;
				for (ColleagueListItem item : mDataArrays) {
					chooseState = item.getIsShow();
					if (item.getDisplayMode() == 1) {
						continue;
					}
					// Reached only after at least one child row has been flipped.
					if (forIgnor == true
							&& !item.getParentId().equals(entity.getUserId())) {
						break;
					}
					if (chooseState == toView && item.getParentId()
							.equals(entity.getUserId())) {
						item.setIsShow(!toView);
						if (!forIgnor) {
							forIgnor = true;
						}
					}
				}
				searchHandler.sendEmptyMessage(8);
			}
		});
	}

	/**
	 * Flips the header's checked flag and copies the new state to each colleague in mOrignalArrays
	 * whose parentId equals the header's userId. It adds rows to mChoosedColleague without
	 * duplicates or removes them, and leaves sub-department colleagues unchanged. Message 9 then
	 * refreshes the list and the OK button.
	 */
	public void chooseAllSubColleague(final ColleagueListItem entity) {
		searchHandler.post(new Runnable() {

			@Override
			public void run() {
				boolean toChoose = entity.getIsChecked();
				entity.setIsChecked(!toChoose);
				for (ColleagueListItem item : mOrignalArrays) {
					if (item.getDisplayMode() == 1) {
						continue;
					}

					if (item.getParentId().equals(entity.getUserId())) {
						item.setIsChecked(!toChoose);
						if (!toChoose) {
							if (!mChoosedColleague.contains(item)) {
								mChoosedColleague.add(item);
							}
						}else{
							mChoosedColleague.remove(item);
						}
					}
				}
				searchHandler.sendEmptyMessage(9);
			}
		});
	}

	/**
	 * Queues one task per row on the fixed pool; each task skips header rows.
	 */
	private void downloadUserHeadPic() {
		for (final ColleagueListItem item : this.mDataArrays) {
			MainActivity.fixedThreadPool.execute(new Runnable() {

				@Override
				public void run() {
					if (item.getDisplayMode() == 2) {
						downloadUserHeadFromServer(item);
					}
				}
			});
		}
	}

	/**
	 * Fetches the picture at the server root plus userId plus the extension, and writes it to the
	 * row's local file. It returns quietly on any exception; on success, message 7 with the userId
	 * redraws that row.
	 */
	private void downloadUserHeadFromServer(final ColleagueListItem item) {

		Boolean success = false;
		InputStream in = null;
		FileOutputStream os = null;
		try {
			URL url = new URL(ConfigHelper.getServerWebRoot(this)
					+ getString(R.string.user_head_server_root)
					+ item.getUserId()
					+ getString(R.string.user_head_extension));

			in = url.openStream();
			File outFile = new File(item.getLocaHeadFile());
			os = new FileOutputStream(outFile);

			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) != -1) {
				os.write(buffer, 0, count);
			}
			in.close();
			os.close();
			success = true;

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DownloadHelper.safeClose(in);
			DownloadHelper.safeClose(os);
		}

		if (!success) {
			return;
		}

		Message msg = searchHandler.obtainMessage();
		Bundle dataBundle = new Bundle();
		dataBundle.putString("userId", item.getUserId());
		msg.setData(dataBundle);
		msg.what = 7;
		msg.sendToTarget();
	}

	/**
	 * Called by the adapter when one colleague's check box changes. It updates the selection and
	 * the header state, refreshes the list only when the header changed, and shows the selected
	 * count on the OK button.
	 */
	public void chooseColleague(ColleagueListItem listItem, boolean isChecked) {
		boolean needUpdate = false;
		txtSearch.setCursorVisible(false);
		if (isChecked) {
			mChoosedColleague.add(listItem);
			needUpdate = addRootChooseState(listItem.getParentId());
		} else {
			needUpdate = removeRootChooseState(listItem.getParentId());
			mChoosedColleague.remove(listItem);
		}

		if (needUpdate) {
			mAdapter.notifyDataSetChanged();
		}
		if (mChoosedColleague.size() == 0) {
			btnOk.setText("确定");
		}else{
			btnOk.setText("确定("
					+ mChoosedColleague.size() + ")");
		}
	}

	/**
	 * Scans mOrignalArrays for the department's header, which precedes its children, and then
	 * checks each child. A checked child sets the header checked; the first unchecked child clears
	 * it and stops the scan. For example, A checked then B unchecked leaves the header unchecked
	 * and returns false. It returns true only when every child is checked.
	 */
	private boolean addRootChooseState(String currentDepartmentId) {

		boolean needUpdate = false;
		boolean chooseState;
		ColleagueListItem parent = null;
		for (ColleagueListItem item : this.mOrignalArrays) {
			chooseState = item.getIsChecked();
			if (item.getDisplayMode() == 1) {
				if (item.getUserId().equals(currentDepartmentId)) {
					parent = item;
				}
				continue;
			}

			if (item.getParentId().equals(currentDepartmentId)) {
				if (chooseState == true) {
					if (parent != null) {
						parent.setIsChecked(true);
					}
					needUpdate = true;
				} else {
					if (parent != null) {
						parent.setIsChecked(false);
					}
					needUpdate = false;
					break;
				}
			}
		}
		return needUpdate;
	}

	/**
	 * Looks for the header in mDataArrays only and returns true only if that header was checked
	 * and is now cleared. During a search whose results omit the header, it returns false.
	 */
	private boolean removeRootChooseState(String currentDepartmentId) {

		for (ColleagueListItem item : this.mDataArrays) {
			if (item.getDisplayMode() == 1) {
				if (item.getUserId().equals(currentDepartmentId)) {
					if (item.getIsChecked()) {
						item.setIsChecked(false);
						return true;
					} else {
						return false;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Dismisses the dialog so it does not outlive the activity's window.
	 */
	@Override
	protected void onDestroy() {
		System.gc();
		if (pd != null) {
			pd.dismiss();
		}
		super.onDestroy();
	}
}
