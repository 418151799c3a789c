/*
 * Shows a paged, searchable list of file-transfer records from a server for the view type given in
 * the "arg" argument, and lets the user open a record or start a new transfer. onCreateView builds
 * the view once and keeps it in contextView. Loading runs on MainActivity's thread pools and
 * reports back through initialDataHandler, whose message codes drive the UI: 3 shows the inline
 * spinner, 1 and 4 bind or refresh the list, 2 shows an error, and 5 and 6 remove or mark the
 * opened record. initData reloads page 1, and GetMoreFileTransferDataTask appends the next page on
 * pull; both go through downloadFileTransferData. Results from the detail and add screens trigger
 * a reload and a count refresh that sets the tab titles.
 */
package net.pelvonia.android.work.filetransfer;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileTransferFragment extends Fragment {

	private static final String TAG = "FileTransferFragment";

	/**
	 * Blocking spinner dialog; message code 0 shows it and codes 1 and 2 dismiss it.
	 */
	protected ProgressDialog mainPd;
	private EditText txtSearch;
	private TextView txtTitle;
	private TextView titleTab1;
	private TextView titleTab2;
	private CheckBox chkOnlyShowUnRead;

	private LinearLayout loadingProgress;

	/**
	 * Checked by initData before every page-1 request so an offline device gets an error toast
	 * instead of a request.
	 */
	private ConnectivityManager sockMan;

	/**
	 * One-based page number sent to the server; initData resets it to 1 and the load-more task
	 * increments it before each fetch.
	 */
	private int currentPageIndex;
	private int planId = 0;
	/**
	 * Notification id cancelled when a record is opened; 0 means there is nothing to cancel.
	 */
	private int notifyUserId = 0;
	/**
	 * shownTime() of the last record loaded so far, parsed by getRefreshLabel for the pull label.
	 */
	private String currentEarliestDate;
	/**
	 * "1" selects the variant whose checkbox reads as unsent and whose server response carries a
	 * NameList of receiver names.
	 */
	private String viewType;

	/**
	 * Backing list shared with the adapter; the shown code changes it only on the main thread,
	 * through the handler or AsyncTask callbacks.
	 */
	private ArrayList<FileTransferModel> mDataArrays;
	private FileTransferModel currentSelectedItem;
	private PullToRefreshListView lstData;
	private ListView mActualListView;
	private FileTransferListAdapter mAdapter;

	private View contextView;

	private InputMethodManager imm;

	/**
	 * Turned false once a page proves to be the last; while false the load-more task sends no
	 * request, and initData sets it true again.
	 */
	private boolean canPullData = true;
	/**
	 * Guard that drops checkbox clicks and text changes while a reload is running; message codes 4
	 * and 2 clear it.
	 */
	private boolean isSearching = false;
	/**
	 * Records whether the opened unread record was already removed from the list, so the detail
	 * result does not remove it a second time.
	 */
	private boolean isRemoved = false;
	private boolean clickItemIsRed = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The view is cached across re-creation, so it must be detached from its old parent before
		// being returned again, because a view with a parent cannot be added elsewhere.
		if (contextView != null) {

			ViewGroup parent = (ViewGroup) contextView.getParent();

			if (parent != null) {

				parent.removeView(contextView);
			}

			// Removed here because onResume adds the watcher again.
			txtSearch.removeTextChangedListener(watcher);

		} else {

			contextView = inflater.inflate(
					R.layout.menu3_workplan_list_data, container, false);

			try {
				imm = (InputMethodManager) this.getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);

				sockMan = (ConnectivityManager) this.getActivity()
						.getSystemService(Context.CONNECTIVITY_SERVICE);

				// Keeps the keyboard hidden when the screen opens and pans the window instead of
				// resizing it.
				this.getActivity()
						.getWindow()
						.setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
										| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

				// Arguments are required: a missing bundle or "arg" value throws, and the outer
				// catch then leaves the view only partly set up.
				Bundle arguments = getArguments();
				viewType = arguments.getString("arg");
				planId = arguments.getInt("planId", 0);
				notifyUserId = arguments.getInt("notifyUserId", 0);

				this.mainPd = new ProgressDialog(this.getActivity());
				this.mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				this.mainPd.setMessage("正在加载数据，请稍候...");
				this.mainPd.setCancelable(false);

				this.loadingProgress = (LinearLayout) contextView
						.findViewById(R.id.ll_progress);

				this.txtTitle = (TextView) this.getActivity().findViewById(
						R.id.tv_title);
				// The title-bar button opens the add screen under request code 1002, which
				// onActivityResult handles by reloading.
				ImageButton ibSend = (ImageButton) this.getActivity()
						.findViewById(R.id.right_btn);
				ibSend.setOnTouchListener(ToolHelper.TouchDark);
				ibSend.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent fileTransferAdd = new Intent(getActivity(),
								FileTransferAdd.class);
						startActivityForResult(fileTransferAdd, 1002);
					}
				});

				this.txtSearch = (EditText) contextView
						.findViewById(R.id.et_search);
				this.txtSearch.setCursorVisible(false);
				// The cursor stays hidden until the first touch; returning false lets the EditText
				// still handle the touch normally.
				this.txtSearch.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						txtSearch.setCursorVisible(true);
						return false;
					}
				});

				this.chkOnlyShowUnRead = (CheckBox) contextView
						.findViewById(R.id.cb_onlyUnRead);
				if (viewType.equals("1")) {
					CheckBox cbOnlyUnRead = (CheckBox) contextView
							.findViewById(R.id.cb_onlyUnRead);
					cbOnlyUnRead.setText("仅显示未发送");
				} else {
					CheckBox cbOnlyUnRead = (CheckBox) contextView
							.findViewById(R.id.cb_onlyUnRead);
					cbOnlyUnRead.setText("仅显示未读");
				}

				// A checkbox click reloads page 1 with code 4, so the existing adapter is
				// refreshed instead of being replaced.
				this.chkOnlyShowUnRead
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (isSearching) {
									return;
								}
								isSearching = true;
								CheckBox cbUnread = (CheckBox) v;
								cbUnread.setChecked(cbUnread.isChecked());
								MainActivity.singleThreadPool
										.execute(new Runnable() {

											@Override
											public void run() {
												initialDataHandler
														.sendEmptyMessage(3);
												initData(4);
											}
										});
							}
						});

				this.titleTab1 = (TextView) this.getActivity().findViewById(
						R.id.tv_tab1);
				this.titleTab2 = (TextView) this.getActivity().findViewById(
						R.id.tv_tab2);

				this.lstData = (PullToRefreshListView) this.contextView
						.findViewById(R.id.listview);

				ILoadingLayout proxy = lstData.getLoadingLayoutProxy();
				proxy.setPullLabel("上拉查看更多记录...");
				proxy.setRefreshingLabel("正在加载，请稍后...");
				proxy.setReleaseLabel("放开加载更多...");

				// Each pull-up starts one load-more task for the next page.
				lstData.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						new GetMoreFileTransferDataTask().execute();
					}
				});
				this.mActualListView = lstData.getRefreshableView();

				// Hides the keyboard on any list touch; returning false lets the list still scroll
				// and take clicks.
				mActualListView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						return false;
					}
				});

				this.mDataArrays = new ArrayList<FileTransferModel>();

				mActualListView
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> l, View v,
									int position, long id) {
								// The offset of one makes list position 1 the first record, since
								// the pull-to-refresh list places a row ahead of the data.
								currentSelectedItem = mDataArrays
										.get(position - 1);
								viewFileTransferDetails();
							}
						});

				// First load: code 3 shows the inline spinner, then initData(1) fetches page 1 and
				// builds a new adapter.
				MainActivity.singleThreadPool.execute(new Runnable() {

					@Override
					public void run() {
						initialDataHandler.sendEmptyMessage(3);
						initData(1);
					}
				});

				// Fetches the record counts; its onPostExecute writes them into the two tab
				// titles.
				new getFileTransferNumber(getActivity(), "8",
						"GetFileTransferNum");

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return contextView;
	}

	/**
	 * Created with no Looper argument, so it runs on the thread that constructs the fragment
	 * (normally the main thread); background code reaches the views only through its messages.
	 */
	private Handler initialDataHandler = new Handler() {
		public void handleMessage(Message msg) {

			if (!Thread.currentThread().isInterrupted()) {

				switch (msg.what) {
				case 0:
					mainPd.show();
					break;
				// Full first load: a new adapter wraps the shared list and both spinners are
				// hidden.
				case 1:
					try {

						mAdapter = new FileTransferListAdapter(getActivity(),
								mDataArrays);
						mActualListView.setAdapter(mAdapter);
						mActualListView.setCacheColorHint(0);
						mainPd.dismiss();

						loadingProgress.setVisibility(View.GONE);

						ILoadingLayout proxy = lstData.getLoadingLayoutProxy();

						// 15 is the page size sent as paging=15, so a full first page means more
						// may exist; with 15 records the label shows the earliest date, with 9
						// pulling is disabled.
						if (mDataArrays.size() != 0
								&& mDataArrays.size() >= 15) {

							proxy.setLastUpdatedLabel(getRefreshLabel());

						} else {

							canPullData = false;
							proxy.setLastUpdatedLabel("文件已全部加载");
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

					break;
				// Error path from initData; it also clears the search guard so the user can retry.
				case 2:
					mainPd.dismiss();
					loadingProgress.setVisibility(View.GONE);
					isSearching = false;
					Toast.makeText(getActivity(),
							msg.getData().getString("errorInfo"),
							Toast.LENGTH_LONG).show();
					break;
				case 3:
					loadingProgress.setVisibility(View.VISIBLE);
					break;
				// Refresh path used by searches and the checkbox: it keeps the adapter when one
				// exists and only notifies it, then releases the search guard.
				case 4:
					if (mAdapter == null) {
						mAdapter = new FileTransferListAdapter(getActivity(), mDataArrays);
						mActualListView.setAdapter(mAdapter);
					}
					mAdapter.notifyDataSetChanged();

					ILoadingLayout proxy4 = lstData.getLoadingLayoutProxy();

					if (mDataArrays.size() != 0
							&& mDataArrays.size() >= 15) {

						proxy4.setLastUpdatedLabel(getRefreshLabel());

					} else {

						canPullData = false;
						proxy4.setLastUpdatedLabel("文件已全部加载");
					}
					isSearching = false;
					loadingProgress.setVisibility(View.GONE);
					break;
				// Removes the opened record from the list; if it was still unread, the server is
				// told first that it has been read.
				case 5:
					if (currentSelectedItem != null) {
						if (!currentSelectedItem.readState) {
							new updateReadState(getActivity(), "7", getUpdateReadStateParam());
						}
						mDataArrays.remove(currentSelectedItem);
						mAdapter.notifyDataSetChanged();
					}
					break;
				// Marks the opened record as read in the adapter and sends the same read-state
				// update to the server.
				case 6:
					if (currentSelectedItem != null) {
						mAdapter.updateItemRead(currentSelectedItem);
						mAdapter.notifyDataSetChanged();

						new updateReadState(getActivity(), "7",
								getUpdateReadStateParam());
					}
					break;
				}
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Every text change reloads page 1 with the current text; changes typed while a reload runs
	 * start no new load.
	 */
	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {

			if (isSearching) {
				return;
			}
			isSearching = true;
			MainActivity.singleThreadPool.execute(new Runnable() {

				@Override
				public void run() {
					initialDataHandler.sendEmptyMessage(3);
					initData(4);
				}
			});
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Removing before adding keeps exactly one registration, because TextView accepts the same
		// watcher more than once.
		txtSearch.removeTextChangedListener(watcher);
		txtSearch.addTextChangedListener(watcher);
	}

	/**
	 * Request body for list loads: the checkbox state and the search text as "condition"; returns
	 * "" if building the JSON fails.
	 */
	private String getFileTransferParam() {
		try {

			JSONObject json = new JSONObject();
			json.put("onlyShowUn****", chkOnlyShowUnRead.isChecked());

			json.put("condition", txtSearch.getText().toString());

			return json.toString();

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Cancels the pending notification, opens the detail screen under request code 1001, then
	 * decides on a pool thread how the list reflects the now-read record.
	 */
	private void viewFileTransferDetails() {
		if (notifyUserId != 0) {
			NotificationManager notificationManager = (NotificationManager) getActivity()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(notifyUserId);
		}

		Intent fileTransferDetail = new Intent(getActivity(),
				FileTransferDetail.class);
		fileTransferDetail.putExtra("FileTransfer", currentSelectedItem);
		startActivityForResult(fileTransferDetail, 1001);

		MainActivity.cachedThreadPool.execute(new Runnable() {

			@Override
			public void run() {

				if (!currentSelectedItem.readState) {

					clickItemIsRed = true;

					// With the unread-only filter on, the record no longer belongs in the list and
					// is removed (code 5); otherwise it stays and is marked read (code 6).
					if (chkOnlyShowUnRead.isChecked()) {
						isRemoved = true;
						initialDataHandler.sendEmptyMessage(5);
					} else {
						isRemoved = false;
						initialDataHandler.sendEmptyMessage(6);
						clickItemIsRed = false;
					}

					Message newMsg7 = initialDataHandler.obtainMessage();
					newMsg7.what = 7;

					Bundle mBundle = new Bundle();
					mBundle.putString("opType", "unread");
					newMsg7.setData(mBundle);

					newMsg7.sendToTarget();
				} else {

					clickItemIsRed = false;
				}
			}
		});
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A RESULT_OK from the detail screen refreshes the counts, drops the record from the list
		// and reloads page 1.
		if (requestCode == 1001) {

			if (resultCode == Activity.RESULT_OK) {

				new getFileTransferNumber(getActivity(), "8",
						"GetFileTransferNum");

				MainActivity.cachedThreadPool.execute(new Runnable() {
					@Override
					public void run() {

						// When isRemoved is true, code 5 already ran while the record was being
						// opened.
						if (!isRemoved) {
							initialDataHandler.sendEmptyMessage(5);
						}

						Message newMsg7 = initialDataHandler.obtainMessage();
						newMsg7.what = 7;
						Bundle mBundle = new Bundle();
						mBundle.putString("opType", "remove");
						newMsg7.setData(mBundle);
						newMsg7.sendToTarget();

						MainActivity.singleThreadPool.execute(new Runnable() {

							@Override
							public void run() {
								initialDataHandler.sendEmptyMessage(3);
								initData(1);
							}
						});

					}
				});
			}
		} else if (requestCode == 1002) {
			// A RESULT_OK from the add screen only needs the counts refreshed and page 1 reloaded.
			if (resultCode == Activity.RESULT_OK) {

				new getFileTransferNumber(getActivity(), "8",
						"GetFileTransferNum");
				MainActivity.singleThreadPool.execute(new Runnable() {

					@Override
					public void run() {

						initialDataHandler.sendEmptyMessage(3);
						initData(1);
					}
				});
			}
		}
	}

	/**
	 * Body for the read-state update: just the id of the record currently selected.
	 */
	public String getUpdateReadStateParam() {

		try {

			JSONObject json = new JSONObject();

			json.put("FileTransferId", currentSelectedItem.id);

			return json.toString();

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Builds the pull label from currentEarliestDate; if parsing throws ParseException the current
	 * time is shown instead.
	 */
	private String getRefreshLabel() {

		Date currentEarliestDate7 = null;

		try {

			currentEarliestDate7 = ToolHelper.dateTimeFormater.get().parse(
					currentEarliestDate);

		} catch (ParseException e) {
			e.printStackTrace();
		}

		long time = currentEarliestDate7 != null ? currentEarliestDate7
				.getTime() : System.currentTimeMillis();
		return "查看早于：" + DateUtils.formatDateTime(getActivity(), time,
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL)
				+ "的工作";
	}

	/**
	 * Runs on a pool thread because the download blocks; type is the handler code sent when done
	 * (1 builds a new adapter, 4 refreshes the existing one).
	 */
	private void initData(int type) {

		try {

			NetworkInfo netInfo = sockMan.getActiveNetworkInfo();

			Message mMessage = null;
			Bundle mBundle = null;

			// No active network, a disconnected one, or one whose type name is not wifi, mobile or
			// cellular all end in code 2 with the same error text.
			if (netInfo == null) {
				mMessage = initialDataHandler.obtainMessage();
				mMessage.what = 2;
				mBundle = new Bundle();
				mBundle.putString("errorInfo", "网络连接不可用，请稍后再试");
				mMessage.setData(mBundle);
				mMessage.sendToTarget();
				return;
			} else if (!netInfo.isConnected()
					|| !(netInfo.getTypeName().toLowerCase().equals("wifi")
							|| netInfo.getTypeName().toLowerCase()
									.equals("mobile") || netInfo.getTypeName()
							.toLowerCase().equals("cellular"))) {
				mMessage = initialDataHandler.obtainMessage();
				mMessage.what = 2;
				mBundle = new Bundle();
				mBundle.putString("errorInfo", "网络连接不可用，请稍后再试");
				mMessage.setData(mBundle);
				mMessage.sendToTarget();
				return;
			}

			canPullData = true;

			currentPageIndex = 1;

			final ArrayList<FileTransferModel> fileTransferList = downloadFileTransferData(currentPageIndex);

			// An empty page leaves the previous earliest date in place.
			if (fileTransferList.size() > 0) {

				currentEarliestDate = fileTransferList.get(
						fileTransferList.size() - 1).shownTime();
			}

			// The replacement is posted before the type message, so the handler swaps the list
			// contents before it binds or refreshes the adapter.
			initialDataHandler.post(new Runnable() {
				public void run() {
					mDataArrays.clear();
					mDataArrays.addAll(fileTransferList);
				}
			});

			mMessage = initialDataHandler.obtainMessage();
			mMessage.what = type;
			mMessage.sendToTarget();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * POSTs one multipart field, FileTransferParam, with key, user id, type, page and page size 15
	 * in the query string. Records are returned only for HTTP 200 with "result" true; any failure
	 * yields an empty list, or a partial one if parsing stops midway.
	 */
	private ArrayList<FileTransferModel> downloadFileTransferData(int currentIndex) {

		ArrayList<FileTransferModel> resultList = new ArrayList<FileTransferModel>();

		try {

			URL url = new URL(ConfigHelper.getServerWebRoot(this.getActivity())
					+ this.getString(R.string.server_file_transfer_handler)
					+ "?key="
					+ ConfigHelper.getAppClientAccessServerKey()
					+ "&uid="
					+ CurrentUser.getMapUserId()
					+ "&typ="
					+ this.viewType + "&page=" + currentIndex + "&paging="
					+ 15);

			HttpURLConnection urlConn;

			// With HTTPS on, the server_real_https resource set to false makes the connection use
			// ToolHelper's host handling instead of the defaults.
			if (ConfigHelper.getUseHttps(getActivity())) {
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}

				HttpsURLConnection https = (HttpsURLConnection) url
						.openConnection();

				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}

				urlConn = https;
			} else {
				urlConn = (HttpURLConnection) url.openConnection();
			}

			// The timeout resources are in seconds; for example "30" becomes 30000 ms.
			urlConn.setConnectTimeout(Integer.parseInt(this
					.getString(R.string.chat_upload_connection_timeout)) * 1000);
			urlConn.setReadTimeout(Integer.parseInt(this
					.getString(R.string.chat_upload_read_timeout)) * 1000);
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);

			urlConn.setRequestMethod("POST");

			urlConn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=+++++");
			// The boundary must match the one declared in the Content-Type header above.
			final String twoHyphens = "--", lineEnd = "\r\n", boundary = "+++++";

			// The body is written as "--+++++", the disposition line, a blank line, the JSON
			// value, then "--+++++--" closing the form.
			byte[] boundaryMiddleBytes = (twoHyphens + boundary + lineEnd)
					.getBytes("UTF-8");
			byte[] contentDispositionMiddleBytes = ("Content-Disposition: form-data; name=\"FileTransferParam\";"
					+ lineEnd + lineEnd).getBytes("UTF-8");
			byte[] paramValueBodyBytes = getFileTransferParam().getBytes(
					"UTF-8");

			byte[] boundaryEndBytes = (lineEnd + twoHyphens + boundary
					+ twoHyphens + lineEnd).getBytes("UTF-8");

			urlConn.connect();

			OutputStream os = null;

			try {

				os = urlConn.getOutputStream();

				os.write(boundaryMiddleBytes);
				os.write(contentDispositionMiddleBytes);
				os.write(paramValueBodyBytes);
				os.write(boundaryEndBytes);

				os.flush();
			} finally {
				DownloadHelper.safeClose(os);
			}

			int responseCode = urlConn.getResponseCode();
			Log.d(TAG, "response code: " + responseCode);
			Log.d(TAG, "response headers: " + urlConn.getHeaderFields());

			InputStream input = null;
			final String responseString;
			try {

				// For an error status HttpURLConnection throws here, and the outer catch then
				// returns the empty list.
				input = urlConn.getInputStream();
				ByteArrayOutputStream responseBytes = new ByteArrayOutputStream(
						Math.max(1024, urlConn.getContentLength()));
				byte[] buffer = new byte[1024];
				int len;
				while ((len = input.read(buffer)) > 0) {
					responseBytes.write(buffer, 0, len);
				}
				responseString = responseBytes.toString("UTF-8");

			} finally {

				DownloadHelper.safeClose(input);
			}
			Log.d(TAG, "got response from server");
			// Only the first 256 characters are logged, or fewer for a short response.
			Log.d(TAG,
					responseString.substring(0,
							Math.min(256, responseString.length())));

			JSONObject json = new JSONObject(responseString);

			if (responseCode == 200 && json.getBoolean("result")) {

				try {

					JSONArray jsonArrays = new JSONArray(
							json.getString("FileTransferList"));
					JSONArray array = null;
					// NameList runs parallel to FileTransferList: entry i is the receiver name for
					// record i.
					if (viewType.equals("1")) {
						array = new JSONArray(json.getString("NameList"));
					}
					for (int i = 0; i < jsonArrays.length(); i++) {
						JSONObject jsonObj = jsonArrays.getJSONObject(i);

						FileTransferModel fileTransfer = new FileTransferModel(
								jsonObj, viewType);

						if (viewType.equals("1") && array != null) {
							String receiveUserRealName = array.getString(i);
							fileTransfer.receiveUserRealName = receiveUserRealName;
						}

						resultList.add(fileTransfer);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return resultList;
	}

	/**
	 * The tabs cross the types: tab 1 shows type 2 counts and tab 2 shows type 1, each as
	 * unread/total.
	 */
	void setTitle(String typ_1_number, String typ_1_unread_number,
			String typ_2_number, String typ_2_unread_number) {

		this.titleTab1.setText("收文件(" + typ_2_unread_number + "/"
				+ typ_2_number + ")");
		this.titleTab2.setText("发文件(" + typ_1_unread_number + "/"
				+ typ_1_number + ")");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Count loader; result code 8 carries four '#'-separated values in the order of setTitle's
	 * parameters. For example "10#3#4#0" gives tab 1 "(0/4)" and tab 2 "(3/10)".
	 */
	public class getFileTransferNumber extends FileTransferDownTask {

		public getFileTransferNumber(Context context, String downType,
				String postParam) {
			super(context, downType, postParam);
		}

		@Override
		protected void onPostExecute(FileTransferResultSet resultSet) {
			if (resultSet.resultCode == 8) {
				String[] paramListArray = resultSet.fileTransferNum.split("#");
				setTitle(paramListArray[0], paramListArray[1],
						paramListArray[2], paramListArray[3]);
			}
		}
	}

	/**
	 * Sends the read-state update; its response is ignored.
	 */
	public class updateReadState extends FileTransferDownTask {

		public updateReadState(Context context, String downType, String postParam) {
			super(context, downType, postParam);
		}

		@Override
		protected void onPostExecute(FileTransferResultSet resultSet) {

		}
	}

	/**
	 * Load-more task for the pull-up gesture: fetches the next page in the background and appends
	 * it on the main thread.
	 */
	private class GetMoreFileTransferDataTask extends
			AsyncTask<Void, Void, List<FileTransferModel>> {

		@Override
		protected List<FileTransferModel> doInBackground(Void... params) {
			try {

				if (canPullData) {

					// The page advances before the fetch; a failed fetch returns an empty list,
					// and onPostExecute then stops further pulls.
					currentPageIndex++;

					ArrayList<FileTransferModel> moreDataArrays = downloadFileTransferData(currentPageIndex);

					if (moreDataArrays.size() > 0) {
						currentEarliestDate = moreDataArrays.get(
								moreDataArrays.size() - 1).shownTime();
					}

					return moreDataArrays;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return new ArrayList<FileTransferModel>();
		}

		@Override
		protected void onPostExecute(List<FileTransferModel> result) {

			try {

				ILoadingLayout proxy = lstData.getLoadingLayoutProxy();

				// Called on every path so the pull indicator is always reset.
				lstData.onRefreshComplete();

				if (result.size() > 0) {
					mDataArrays.addAll(result);
					mAdapter.notifyDataSetChanged();
					// A short page shows the finished label but leaves canPullData set, so only a
					// later empty page stops further requests.
					if (result.size() < 15) {
						Toast.makeText(
								FileTransferFragment.this.getActivity(),
								"工作已全部加载",
								Toast.LENGTH_SHORT).show();
						proxy.setLastUpdatedLabel("工作已全部加载");
					} else {
						proxy.setLastUpdatedLabel(getRefreshLabel());
					}
				} else {
					canPullData = false;
					Toast.makeText(
							FileTransferFragment.this.getActivity(),
							"工作已全部加载",
							Toast.LENGTH_SHORT).show();
					proxy.setLastUpdatedLabel("工作已全部加载");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			super.onPostExecute(result);
		}
	}
	
	
}
