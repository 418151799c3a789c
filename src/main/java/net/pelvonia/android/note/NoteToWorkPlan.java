/*
 * Lets the user turn a saved note into a work plan, or edit the plan already made from it, and
 * sends the form with any chosen note attachments to the server as a multipart POST. onCreate
 * fills the form from the intent and starts two background loads, one reading the note's
 * attachments from the local database and one fetching the work types from the server. Background
 * threads never touch views themselves; they post numbered messages to processHandler, which
 * redraws the screen, chains the loading of edit values after the work types, and records a
 * successful result in the local database. Attachment uploads stream file by file, report progress
 * through the same handler, and stop early when the user confirms leaving while the progress panel
 * is visible.
 */
package net.pelvonia.android.note;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.NotesAttachInfo;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.FileSizeUtil;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.work.plan.ChoosePersonOrGroup;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 记事生成任务计划
 */
public class NoteToWorkPlan extends Activity {
	private RelativeLayout btnShowAndHideAttach;
	private RelativeLayout btnChooseStartDate;
	private RelativeLayout btnChooseEndDate;
	private ImageButton btnOk;
	private LinearLayout llForm;
	private LinearLayout attachList;
	private TextView txtStartDate, txtEndDate;
	private TextView txtShowAndHideAttach;
	private TextView txtSeprator, txtSeprator1;
	private ImageView imgShowAndHideAttach;
	private CheckBox chk1, chk2, chk3, chk4;
	private EditText txtWorkName, txtWorkContent;
	private Spinner mySpinner;
	private int noteId;
	private String cacheDir;
	private ListView listData;
	private ListNoteAttachItemViewAdapter mAdapter;
	/**
	 * Filled by initAttachData on a worker thread and replaced as a whole, so the list adapter is
	 * only built afterwards in handler case 1; item click positions index straight into it.
	 */
	private ArrayList<NotesAttachInfo> mDataArrays = new ArrayList<NotesAttachInfo>();// 附件集合
	/**
	 * Only renderChooseFileState rebuilds this from the items' isChecked flags, and submitToServer
	 * uploads exactly this list, so ticks that have not been followed by that call are not sent.
	 */
	private ArrayList<NotesAttachInfo> mChoosedFileArrays = new ArrayList<NotesAttachInfo>();// 已选附件集合
	/**
	 * Index-aligned with lstWorkRealType: position i in the spinner shows lstWorkType[i] and
	 * stands for the server value lstWorkRealType[i].
	 */
	private ArrayList<String> lstWorkType = new ArrayList<String>();
	private ArrayList<Integer> lstWorkRealType = new ArrayList<Integer>();
	/**
	 * Total request body size for fixed-length streaming, or -1 when it could not be computed and
	 * the upload falls back to chunked mode; it is also the divisor of the progress percentage.
	 */
	private int fixedLength;
	private int totalFileCount;
	/**
	 * Running count of body bytes written during an attachment upload; handler case 5 reads it to
	 * show the sent size.
	 */
	private int totalBytes;
	/**
	 * One-based index of the file currently being sent, read by handler case 5 for the "n/total"
	 * part of the progress line.
	 */
	private int uploadFileIndex;

	private JSONObject editValueObject;

	private TextView txtUploadState;
	private TextView txtChoosedPerson;
	private LinearLayout uploadingProgress;// 上传中进度布局
	private Button btnChoosedPerson;
	/**
	 * Selected user IDs, each followed by a comma, for example "5,9,"; every reader strips the
	 * last character before use, so the trailing comma must be kept whenever this is set.
	 */
	private String checkedPersons = "";
	/**
	 * Raw result of the person picker, kept from the last onActivityResult.
	 */
	private Object[] cobjs;
	/**
	 * Server ID of the plan returned after a successful submit; 0 means no plan ID was received,
	 * and handler case 4 then skips the notifications and the database update.
	 */
	private int planId = 0;

	private MediaPlayer mMediaPlayer;
	private NotesAttachInfo currentPlayVoice;
	/**
	 * Attachment _id of the clip last started, compared on the next click to tell "stop this clip"
	 * from "switch to another clip".
	 */
	private int currentPlayVoiceId;

	/**
	 * Server value of the chosen work type; 0 means nothing has been chosen yet, and the OK button
	 * refuses to submit in that state.
	 */
	private int currentSelectedWorkType = 0;

	// 软键盘
	private InputMethodManager imm;
	private ConnectivityManager sockMan;

	/**
	 * 1 means the screen edits an existing plan: the title, the button icon, the confirm wording
	 * and the extra edit-value download all depend on it.
	 */
	private int isGeneratedWorkPlan = 0;//是否是更新操作
	private int generatedWorkPlanId = 0;//更新的任务计划ID

	/**
	 * Set on the UI thread by the leave-confirmation dialog and polled by the upload loop on the
	 * worker thread between buffer writes; handler case 3 clears it again.
	 */
	private boolean cancleUpload = false;//是否取消了上传

	/**
	 * Builds the form, fills defaults from the intent, wires every button, and finally starts the
	 * attachment and work-type loads in parallel on the shared thread pool.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note_to_workplan);
		imm = (InputMethodManager) NoteToWorkPlan.this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		sockMan = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// 软键盘始终隐藏，弹出时平移布局
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		RelativeLayout head = (RelativeLayout) this.findViewById(R.id.head);
		int skinColor = ConfigHelper.getNotesSkinColor(this);
		head.setBackgroundColor(skinColor);

		// Without a noteId the value stays 0, and the OK button then only asks the user to save
		// the note first.
		noteId = getIntent().getIntExtra("noteId", 0);
		cacheDir = ToolHelper.getAppCacheDirectoryPath(this) + "/Notes/"
				+ noteId + "/";

		listData = (ListView) findViewById(R.id.listview);
		// 返回按钮
		ImageButton GoBack = (ImageButton) this.findViewById(R.id.back_btn);
		GoBack.setOnTouchListener(ToolHelper.TouchDark);

		btnOk = (ImageButton) this.findViewById(R.id.btnOk);

		//接收是否是编辑任务依据
		isGeneratedWorkPlan = getIntent().getIntExtra("isGeneratedWorkPlan", 0);
		generatedWorkPlanId = getIntent().getIntExtra("generatedWorkPlanId", 0);
		// In edit mode the caller passes the already assigned users in the same comma-terminated
		// form used by checkedPersons.
		checkedPersons = isGeneratedWorkPlan == 1
				? getIntent().getStringExtra("checkPersons")
				: "";

		// Only the icon and the title change for editing; the same submit path is used, with
		// generatedWorkPlanId telling the server which plan to update.
		if (isGeneratedWorkPlan == 1) {
			btnOk.setBackgroundResource(R.drawable.edit);
			
			TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
			txtTitle.setText("编辑任务计划");
		}

		btnOk.setOnTouchListener(ToolHelper.TouchDark);

		llForm = (LinearLayout) findViewById(R.id.ll_form);
		attachList = (LinearLayout) findViewById(R.id.ll_attach);
		btnShowAndHideAttach = (RelativeLayout) findViewById(R.id.rl_showAndHideAttach);
		btnChooseStartDate = (RelativeLayout) findViewById(R.id.rl_startDate);
		btnChooseEndDate = (RelativeLayout) findViewById(R.id.rl_endDate);
		txtStartDate = (TextView) findViewById(R.id.tv_startDate);
		txtEndDate = (TextView) findViewById(R.id.tv_endDate);
		txtShowAndHideAttach = (TextView) findViewById(R.id.tv_showAndHideAttach);

		txtSeprator = (TextView) findViewById(R.id.tv_seprator);
		txtSeprator.setBackgroundColor(skinColor);
		txtSeprator1 = (TextView) findViewById(R.id.tv_seprator1);
		txtSeprator1.setBackgroundColor(skinColor);
		imgShowAndHideAttach = (ImageView) findViewById(R.id.iv_showAndHideAttach);

		chk1 = (CheckBox) findViewById(R.id.cb_1);
		chk2 = (CheckBox) findViewById(R.id.cb_2);
		chk3 = (CheckBox) findViewById(R.id.cb_3);
		chk4 = (CheckBox) findViewById(R.id.cb_4);
		txtWorkName = (EditText) findViewById(R.id.et_workname);
		mySpinner = (Spinner) findViewById(R.id.Spinner_workType);
		txtWorkContent = (EditText) findViewById(R.id.et_workcontent);
		txtChoosedPerson = (TextView) findViewById(R.id.tv_choosedperson);

		// 已选指派任务人员
		if (!checkedPersons.equals("")) {
			DBManager dbManager = DBManager.getInstance(this);

			// Drops the trailing comma, so "5,9," becomes "5,9" before the local colleague lookup.
			ArrayList<ColleagueInfo> lstColleagueByUserIds = dbManager
					.queryColleagueByUserIds(
							checkedPersons.substring(0,
									checkedPersons.length() - 1));

			// Names are joined with "、" and the last separator is cut off; when no stored
			// colleague matches, the label stays empty.
			StringBuilder sbPerson = new StringBuilder();
			for (ColleagueInfo colleagueInfo : lstColleagueByUserIds) {
				sbPerson.append(colleagueInfo.realName);
				sbPerson.append("、");
			}
			txtChoosedPerson.setText(sbPerson.length() == 0 ? "" : sbPerson
					.toString().substring(0, sbPerson.length() - 1));
		}
		btnChoosedPerson = (Button) findViewById(R.id.btnChoosePerson);
		// 上传中显示
		txtUploadState = (TextView) findViewById(R.id.tv_uploadState);
		uploadingProgress = (LinearLayout) findViewById(R.id.ll_uploadingState);

		// 默认参数
		txtWorkName.setText(getIntent().getStringExtra("title"));
		txtWorkContent.setText(getIntent().getStringExtra("content"));

		// Start defaults to today and end to the same day one month later; Calendar.add clamps the
		// day, so a start on the 31st gives the last day of a shorter next month.
		Calendar c = Calendar.getInstance();
		txtStartDate.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
				.format(c.getTime()));
		c.add(Calendar.MONTH, 1);
		txtEndDate.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
				.format(c.getTime()));
		mySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Maps the spinner position to the server value through the parallel list; handler
				// case 6 reaches this too when it calls setSelection in edit mode.
				currentSelectedWorkType = lstWorkRealType.get(position);

				TextView tv = (TextView) view;
				tv.setTextColor(Color.BLACK);// 把spinner的字体设置为黑色
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		btnChoosedPerson.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(NoteToWorkPlan.this,
						ChoosePersonOrGroup.class);
				// The render mode is stored before the picker opens; the current selection and
				// permission to choose nobody go along as extras, and the reply comes back in
				// onActivityResult under request code 1001.
				ConfigHelper.setCurrentUserChoosePersonRenderMethod(NoteToWorkPlan.this);
				intent.putExtra("checkPerson", checkedPersons);
				intent.putExtra("canNoChoose", true);
				startActivityForResult(intent, 1001);
			}
		});

		GoBack.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// A visible progress panel means an upload is running: the user is only asked to
				// confirm, and the worker then sees cancleUpload, stops and reports through
				// message 3, instead of the screen closing under it.
				if (uploadingProgress.getVisibility() == View.VISIBLE) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							NoteToWorkPlan.this);
					builder.setIcon(R.drawable.question);
					builder.setTitle("询问");
					builder.setMessage("是否确定放弃"
							+ (isGeneratedWorkPlan == 0 ? "生成" : "更新")
							+ "工作计划？");
					builder.setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									cancleUpload = true;
								}

							});

					builder.setNegativeButton("否",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}

							});
					builder.show();
					return;
				}
				// The voice player is released before finishing so playback does not outlive the
				// screen.
				stopVoice();
				setResult(RESULT_CANCELED);
				finish();
			}

		});

		// 确认按钮
		btnOk.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				// The three checks run in this order and each stops at the first failure; the
				// empty name check also forces the soft keyboard open so the user can type at
				// once.
				if (noteId == 0) {
					Toast.makeText(NoteToWorkPlan.this, "请先保存记事后再生成任务计划",
							Toast.LENGTH_SHORT).show();
					return;
				}

				if (txtWorkName.getText().toString().trim().equals("")) {
					Toast.makeText(NoteToWorkPlan.this, "请输入任务名称",
							Toast.LENGTH_SHORT).show();
					imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
					return;
				}
				if (currentSelectedWorkType == 0) {
					Toast.makeText(NoteToWorkPlan.this, "请选择任务类型",
							Toast.LENGTH_SHORT).show();
					return;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(
						NoteToWorkPlan.this);
				builder.setIcon(R.drawable.question);
				builder.setTitle("询问");
				builder.setMessage("是否确定"
							+ (isGeneratedWorkPlan == 0 ? "生成" : "更新")
							+ "工作计划？");
				builder.setPositiveButton("是",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// The submit runs off the UI thread; message 0 locks the form
								// first, then submitToServer blocks on the network and ends by
								// sending message 3 or 4.
								MainActivity.cachedThreadPool
										.execute(new Runnable() {

											public void run() {
												processHandler
														.sendEmptyMessage(0);
												submitToServer();
											}
										});
							}

						});

				builder.setNegativeButton("否",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}

						});
				builder.show();
			}

		});

		btnShowAndHideAttach.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				showAndHideLog();
			}

		});

		btnChooseStartDate.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				chooseDate(txtStartDate);
			}

		});

		btnChooseEndDate.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				chooseDate(txtEndDate);
			}

		});

		listData.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A null entry is ignored; an existing file is either played in-app when its
				// extension is one of the listed audio types, or handed to another app.
				NotesAttachInfo attachObj = mDataArrays.get(position);
				if (attachObj == null) {
					return;
				}
				File file = new File(attachObj.fileUrl);

				if (file.exists()) {
					try {

						// The comparison is case-sensitive, so "MP3" is opened through the viewer
						// intent instead of the in-app player.
						if (attachObj.fileExtension.equals("mp3")
								|| attachObj.fileExtension.equals("wav")
								|| attachObj.fileExtension.equals("ogg")
								|| attachObj.fileExtension.equals("wma")
								|| attachObj.fileExtension.equals("mid")
								|| attachObj.fileExtension.equals("ape")
								|| attachObj.fileExtension.equals("m3u")
								|| attachObj.fileExtension.equals("m4a")
								|| attachObj.fileExtension.equals("aac")) {
							// Clicking while a clip plays always stops it; when the click hits the
							// same clip, only the list is refreshed so its playing mark goes away,
							// which makes a second tap act as stop.
							if (mMediaPlayer != null) {
								if (mMediaPlayer.isPlaying())
									mMediaPlayer.stop();
								mMediaPlayer.release();
								mMediaPlayer = null;
								currentPlayVoice.isPlaying = false;

								if (currentPlayVoiceId != attachObj._id) {
									playVoice(attachObj);
								} else {
									mAdapter.notifyDataSetChanged();
								}

							} else {
								playVoice(attachObj);
							}

						} else {
							// Non-audio files open in whatever app handles their MIME type; a
							// failure such as no matching app lands in the catch and is shown as a
							// toast.
							Intent intent = new Intent();
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setAction(Intent.ACTION_VIEW);
							Uri uri = Uri.fromFile(file);
							String type = DownloadHelper.getMIMEType(file);
							intent.setDataAndType(uri, type);
							startActivity(intent);
						}
					} catch (Exception e) {
						Toast.makeText(NoteToWorkPlan.this, e.getMessage(),
								Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				} else {
					Toast.makeText(NoteToWorkPlan.this, "文件丢失",
							Toast.LENGTH_SHORT).show();
				}
			}

		});

		// Both loads run at the same time and report back as messages 1 and 2, so their results
		// can arrive in either order.
		MainActivity.cachedThreadPool.execute(new Runnable() {

			public void run() {
				initAttachData();
			}
		});

		MainActivity.cachedThreadPool.execute(new Runnable() {

			public void run() {
				downloadWorkType();
			}
		});
	}

	/**
	 * Runs on a worker thread: checks the network, posts the form and chosen attachments, parses
	 * the JSON reply, and always ends by sending message 3 on failure or 4 on success.
	 */
	private void submitToServer() {
		Message message = processHandler.obtainMessage();
		Bundle msgData = new Bundle();
		// With no active network, or a network that is not connected or not of type wifi, mobile
		// or cellular, the form is unlocked again through message 3 before any request is made.
		NetworkInfo networkInfo = sockMan.getActiveNetworkInfo();
		if (networkInfo == null) {
			message.what = 3;
			msgData.putString("signInInfo", "网络连接不可用，请稍后再试");
			message.setData(msgData);
			message.sendToTarget();
			return;
		}
		String typeName = networkInfo.getTypeName();
		if (!(networkInfo.isConnected()
				&& (typeName.toLowerCase().equals("wifi")
						|| typeName.toLowerCase().equals("mobile")
						|| typeName.toLowerCase().equals("cellular")))) {
			message.what = 3;
			msgData.putString("signInInfo", "网络连接不可用，请稍后再试");
			message.setData(msgData);
			message.sendToTarget();
			return;
		}
		// Stays false on any exception in the try block, so every failure, including a parse error
		// in the reply, ends as the generic retry message.
		Boolean result = false;

		HttpURLConnection conn = null;
		try {
			// The key and the current user ID travel in the query string; the plan fields go in
			// the body.
			String netPath = ConfigHelper.getServerWebRoot(this)
					+ getResources().getString(
							R.string.server_add_work_plan_handler)
					+ "?key="
					+ ConfigHelper.getAppClientAccessServerKey()
					+ "&uid="
					+ CurrentUser.getUserId();
			URL netUrl = new URL(netPath);

			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}

				HttpsURLConnection httpsConn = (HttpsURLConnection) netUrl
						.openConnection();
				conn = httpsConn;

				if (!Boolean
						.parseBoolean(getString(R.string.server_real_https))) {
					((HttpsURLConnection) conn)
							.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
			} else {
				conn = (HttpURLConnection) netUrl.openConnection();
			}

			// Both timeouts are stored in seconds in resources and converted to milliseconds here.
			conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			// The boundary "+++++" declared here must match every "--+++++" line written below.
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + "+++++");

			// First form part, named addWorkPlanParam, whose body is the plan JSON.
			StringBuilder sb = new StringBuilder();
			sb.append("--");
			sb.append("+++++");
			sb.append("\r\n");
			sb.append("Content-Disposition: form-data; name=\"");
			sb.append("addWorkPlanParam");
			sb.append("\";");
			sb.append("\r\n");
			sb.append("\r\n");
			byte[] byte_paramHeader = null;
			byte[] byte_paramFooter = null;
			byte[] byte_attachFooter = null;

			JSONObject jsonObject = new JSONObject();
			// EditPlanId is 0 for a new plan and the existing plan ID when editing; the server
			// gets the check boxes as 1 or 0.
			jsonObject.put("EditPlanId", generatedWorkPlanId);
			jsonObject.put("WorkName", txtWorkName.getText().toString());
			jsonObject.put("WorkStart", txtStartDate.getText().toString());
			jsonObject.put("WorkEnd", txtEndDate.getText().toString());
			jsonObject.put("WorkType", currentSelectedWorkType);
			jsonObject.put("Chk1", chk1.isChecked() ? 1 : 0);
			jsonObject.put("Chk2", chk2.isChecked() ? 1 : 0);
			jsonObject.put("Chk3", chk3.isChecked() ? 1 : 0);
			jsonObject.put("Chk4", chk4.isChecked() ? 1 : 0);
			jsonObject.put("WorkContent", txtWorkContent.getText().toString());
			jsonObject.put("GroupId", CurrentUser.getUserDepId());

			// Sends the IDs without the trailing comma, or an empty string when nobody was chosen.
			String sendToUserId = "";
			if (!checkedPersons.equals(""))
				sendToUserId = checkedPersons.substring(0,
						checkedPersons.length() - 1);

			jsonObject.put("SendToUserIds", sendToUserId);

			{
				// Without attachments the body is small and written at once: the JSON part and the
				// closing boundary.
				if (mChoosedFileArrays.size() == 0) {

					byte_paramHeader = sb.append(jsonObject.toString())
							.toString().getBytes("UTF-8");
					byte_paramFooter = ("\r\n--" + "+++++" + "--" + "\r\n")
							.getBytes("UTF-8");

					conn.connect();

					OutputStream os = null;
					try {
						os = conn.getOutputStream();
						os.write(byte_paramHeader);
						os.write(byte_paramFooter);
						os.flush();
					} finally {
						DownloadHelper.safeClose(os);
					}
				} else {
					// With attachments the JSON part ends with CRLF so the first file part's
					// boundary starts on its own line.
					sb.append(jsonObject.toString());
					sb.append("\r\n");

					// First pass: opens every file and builds the text of all file headers only to
					// measure the exact body length; the same headers are rebuilt and written in
					// the second pass.
					ArrayList<OpenForReadResult> lstFileStream = new ArrayList<NoteToWorkPlan.OpenForReadResult>();

					StringBuilder fileHeaderTemplate = new StringBuilder();
					totalFileCount = mChoosedFileArrays.size();
					int counter = 1;
					int totalFileSize = 0;
					for (NotesAttachInfo na : mChoosedFileArrays) {
						// The MIME type is guessed from the file path and written as the part's
						// Content-Type.
						String mimeType = ToolHelper.getMimeTypeFromPath(na.fileUrl);

						fileHeaderTemplate.append("--");
						fileHeaderTemplate.append("+++++");
						fileHeaderTemplate.append("\r\n");
						fileHeaderTemplate
								.append("Content-Disposition: form-data; name=\"");
						fileHeaderTemplate.append("file_").append(na._id);
						fileHeaderTemplate.append("\";");
						fileHeaderTemplate.append(" filename=\"");
						fileHeaderTemplate.append(na.fileName);
						fileHeaderTemplate.append('"');
						fileHeaderTemplate.append("\r\n");
						fileHeaderTemplate.append("Content-Type: ");
						fileHeaderTemplate.append(mimeType);
						fileHeaderTemplate.append("\r\n");
						fileHeaderTemplate.append("\r\n");
						// A CRLF separates a file's data from the next boundary; it is counted
						// here for all but the last file, matching the write after each file
						// below.
						if (counter < mChoosedFileArrays.size())
							fileHeaderTemplate.append("\r\n");
						counter++;

						Uri local_uri = Uri.parse(na.fileUrl);

						// The size is read from the file channel at open time and becomes the
						// counted length of this part.
						FileInputStream fis = null;
						long fileSize;
						try {
							fis = new FileInputStream(na.fileUrl);
							fileSize = fis.getChannel().size();
						} catch (IOException e) {
							// If any file cannot be opened, every stream opened so far is closed
							// before the error goes up and the submit fails.
							DownloadHelper.safeClose(fis);
							for (OpenForReadResult item : lstFileStream) {
								DownloadHelper.safeClose(item.inputStream);
							}
							throw e;
						}

						OpenForReadResult ofrr = new OpenForReadResult(
								local_uri, fis, mimeType, fileSize, na);
						lstFileStream.add(ofrr);
						// Sizes are summed as int; with the existing overflow rule below, a
						// negative sum leaves fixedLength at -1.
						if (ofrr.length >= 0)
							totalFileSize += (int) ofrr.length;
					}

					byte_paramHeader = sb.toString().getBytes("UTF-8");
					byte_paramFooter = ("\r\n--" + "+++++" + "--" + "\r\n")
							.getBytes("UTF-8");
					// Both counters are reset here before the second pass writes anything.
					totalBytes = 0;
					fixedLength = -1;
					// Example: a 300-byte JSON part, a 15-byte closing boundary, 120 bytes of file
					// headers and separators and a 50000-byte file give fixedLength 50435.
					int constantSize = byte_paramHeader.length
							+ byte_paramFooter.length;
					byte_attachFooter = fileHeaderTemplate.toString()
							.getBytes("UTF-8");
					// 文件总大小溢出时改用分块传输
					if (totalFileSize >= 0)
						fixedLength = constantSize + byte_attachFooter.length
								+ totalFileSize;
					Log.v("NoteToWorkPlan", "需上传文件大小: " + fixedLength);

					// Chunked mode is chosen for SDK levels below 8 or when the length is unknown;
					// otherwise the exact length is declared so the body streams without being
					// buffered.
					int useChunk = 0;
					if (Build.VERSION.SDK_INT < 8) {
						useChunk = 1;
					} else if (fixedLength == -1) {
						useChunk = 1;
					} else {
						useChunk = 0;
					}
					if (useChunk == 1) {
						conn.setChunkedStreamingMode(16 * 1024);
						conn.setRequestProperty("Transfer-Encoding", "chunked");
					} else {
						conn.setFixedLengthStreamingMode(fixedLength);
					}

					// Streaming mode has to be set before connect, because it cannot be changed
					// once the connection is open.
					conn.connect();

					OutputStream os = null;
					try {
						os = conn.getOutputStream();
						os.write(byte_paramHeader);
						totalBytes += byte_paramHeader.length;

						// Second pass: header, data and separator for each file in the same order
						// as the measuring pass, so the bytes written add up to fixedLength.
						uploadFileIndex = 1;
						for (OpenForReadResult item : lstFileStream) {
							StringBuilder fileHeader2 = new StringBuilder();
							fileHeader2.append("--");
							fileHeader2.append("+++++");
							fileHeader2.append("\r\n");
							fileHeader2
									.append("Content-Disposition: form-data; name=\"");
							fileHeader2.append("file_").append(
									item.noteAttach._id);
							fileHeader2.append("\";");
							fileHeader2.append(" filename=\"");
							fileHeader2.append(item.noteAttach.fileName);
							fileHeader2.append('"');
							fileHeader2.append("\r\n");
							fileHeader2.append("Content-Type: ");
							fileHeader2.append(ToolHelper.getMimeTypeFromPath(item.noteAttach.fileUrl));
							fileHeader2.append("\r\n");
							fileHeader2.append("\r\n");

							byte[] byte_fileHeader2 = fileHeader2.toString()
									.getBytes("UTF-8");
							os.write(byte_fileHeader2);
							totalBytes += byte_fileHeader2.length;

							final int one_kb = 1024;
							final int buffer_size = 16 * one_kb;

							// Reads at most 16 KB at a time, sized by what the stream reports as
							// available; the loop ends when a read returns 0 or -1.
							int bufferSize = Math.min(item.inputStream
									.available(), buffer_size);
							byte[] buf = new byte[bufferSize];

							int len = item.inputStream.read(buf, 0, bufferSize);

							long last_update = 0;

							while (len > 0) {
								// Cancellation is checked before every buffer write; leaving here
								// skips the reply and the final message, while the finally block
								// still closes every stream.
								if (cancleUpload) {
									Message msg2 = processHandler.obtainMessage();
									msg2.what = 3;
									Bundle msgData2 = new Bundle();
									msgData2.putString("signInInfo", "取消成功");
									msg2.setData(msgData2);
									msg2.sendToTarget();
									
									return;
								}
								os.write(buf, 0, len);
								totalBytes += len;

								// Logs once each time the sent total passes the last logged value
								// by more than 100 KB.
								if (totalBytes > last_update + 100 * 1024) {
									last_update = totalBytes;
									Log.d("NoteToWorkPlan", "已上传 "
											+ totalBytes + " of " + fixedLength
											+ " bytes");
								}
								bufferSize = Math.min(item.inputStream
										.available(), buffer_size);
								len = item.inputStream.read(buf, 0, bufferSize);

								Message msg = processHandler.obtainMessage();
								msg.what = 5;
								Bundle progressData = new Bundle();
								// The long cast keeps totalBytes*100 from overflowing an int once
								// more than 21474836 bytes are sent; for example 51200 of 204800
								// bytes gives "25%".
								progressData.putString("uploadedSize", (long) totalBytes
										* 100 / fixedLength + "%");
								msg.setData(progressData);
								msg.sendToTarget();

								Log.d("NoteToWorkPlan", "当前进度 " + (long) totalBytes
										* 100 / fixedLength + "%");
							}

							// Only files before the last get the CRLF, matching the separators
							// counted in the measuring pass.
							if (uploadFileIndex < lstFileStream.size())
								os.write("\r\n".getBytes("UTF-8"));
							uploadFileIndex++;
						}
						// Sets the counter to the file count so the last progress line shows
						// "n/n".
						uploadFileIndex = mChoosedFileArrays.size();
						// The closing boundary written here has the same bytes as
						// byte_paramFooter, which the length calculation counted.
						byte_attachFooter = ("\r\n--" + "+++++" + "--" + "\r\n")
								.getBytes("UTF-8");
						os.write(byte_attachFooter);
						totalBytes += byte_attachFooter.length;
						os.flush();

						// A last progress message is sent after the footer so the displayed total
						// includes it.
						Message msg = processHandler.obtainMessage();
						msg.what = 5;
						Bundle progressData = new Bundle();
						progressData.putString("uploadedSize", (long) totalBytes * 100
								/ fixedLength + "%");
						msg.setData(progressData);
						msg.sendToTarget();

						Log.d("NoteToWorkPlan", "当前进度 " + (long) totalBytes * 100
								/ fixedLength + "%");

					} finally {
						// Every file stream and the output stream are closed whether the write
						// ended normally, by cancel or by error.
						for (OpenForReadResult item : lstFileStream) {
							DownloadHelper.safeClose(item.inputStream);
						}
						DownloadHelper.safeClose(os);
					}
					Log.d("NoteToWorkPlan", "已上传 " + totalBytes + " of "
							+ fixedLength);
				}

				// getResponseCode sends the request and waits for the status before the reply body
				// is read.
				int status = conn.getResponseCode();
				Log.d("NoteToWorkPlan", "response code: " + status);
				Log.d("NoteToWorkPlan", "response headers: "
						+ conn.getHeaderFields());

				String responseBody = null;
				InputStream stream = null;
				try {
					stream = conn.getInputStream();
					// getContentLength returns -1 when the length is unknown, so the buffer starts
					// at 1024 bytes or at the announced length if larger.
					ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
					final int buffer_size = 1024;
					byte[] buf = new byte[buffer_size];
					for (;;) {
						int len = stream.read(buf);
						if (len <= 0) {
							break;
						}
						baos.write(buf, 0, len);
					}
					responseBody = baos.toString("UTF-8");
				} finally {
					DownloadHelper.safeClose(stream);
				}
				Log.d("NoteToWorkPlan", "got response from server");
				Log.d("NoteToWorkPlan", responseBody.substring(0,
						Math.min(256, responseBody.length())));

				// Success needs both HTTP 200 and a true "Result" field; a reply that is not JSON
				// or lacks the field throws and counts as failure.
				JSONObject jsonRoot = new JSONObject(responseBody);
				result = (status == HttpURLConnection.HTTP_OK)
						&& jsonRoot.getBoolean("Result");

				if (result) {
					// NewPlanId becomes planId, which handler case 4 uses for the notification and
					// the local record.
					planId = jsonRoot.getInt("NewPlanId");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The message and its bundle are the ones obtained at the start, filled only now that the
		// outcome is known.
		if (!result) {
			message.what = 3;
			msgData.putString("signInInfo", "保存失败，请重试");
		} else {
			message.what = 4;
			msgData.putString("signInInfo", "操作成功");
		}
		message.setData(msgData);
		message.sendToTarget();
	}

	/**
	 * Runs on a worker thread and fills the two work-type lists from the server, then sends
	 * message 2 to fill the spinner, or message 3 with an error text.
	 */
	private void downloadWorkType() {
		Boolean result = false;

		HttpURLConnection conn = null;
		try {
			String netPath = ConfigHelper.getServerWebRoot(this)
					+ getResources().getString(
							R.string.server_down_work_add_type_handler)
					+ "?key="
					+ ConfigHelper.getAppClientAccessServerKey()
					+ "&uid="
					+ CurrentUser.getUserId();
			URL netUrl = new URL(netPath);

			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}

				HttpsURLConnection httpsConn = (HttpsURLConnection) netUrl
						.openConnection();
				conn = httpsConn;

				if (!Boolean
						.parseBoolean(getString(R.string.server_real_https))) {
					((HttpsURLConnection) conn)
							.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
			} else {
				conn = (HttpURLConnection) netUrl.openConnection();
			}

			conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + "+++++");

			StringBuilder sb = new StringBuilder();
			sb.append("--");
			sb.append("+++++");
			sb.append("\r\n");
			sb.append("Content-Disposition: form-data; name=\"");
			sb.append("downloadWorkPlanAddType");
			sb.append("\";");
			sb.append("\r\n");
			sb.append("\r\n");
			byte[] byte_paramHeader = null;
			byte[] byte_paramFooter = null;

			// The request body is a fixed marker value in a single form part; only the part name
			// and value differ from the other requests.
			sb.append("IWantToDownloadWorkPlanAddType");

			byte_paramHeader = sb.toString().getBytes("UTF-8");
			byte_paramFooter = ("\r\n--" + "+++++" + "--" + "\r\n")
					.getBytes("UTF-8");

			conn.connect();

			OutputStream os = null;
			try {
				os = conn.getOutputStream();
				os.write(byte_paramHeader);
				os.write(byte_paramFooter);
				os.flush();
			} finally {
				DownloadHelper.safeClose(os);
			}

			int status = conn.getResponseCode();
			Log.d("NoteToWorkPlan", "response code: " + status);
			Log.d("NoteToWorkPlan", "response headers: "
					+ conn.getHeaderFields());

			String responseBody = null;
			InputStream stream = null;
			try {
				stream = conn.getInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
				final int buffer_size = 1024;
				byte[] buf = new byte[buffer_size];
				for (;;) {
					int len = stream.read(buf);
					if (len <= 0) {
						break;
					}
					baos.write(buf, 0, len);
				}
				responseBody = baos.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(stream);
			}
			Log.d("NoteToWorkPlan", "got response from server");
			Log.d("NoteToWorkPlan", responseBody.substring(0,
					Math.min(256, responseBody.length())));

			JSONObject jsonRoot = new JSONObject(responseBody);
			// "lstWorkType" holds an array as a JSON string, parsed a second time here; each entry
			// supplies display text V_Text and server value ValueID.
			if ((status == HttpURLConnection.HTTP_OK)
					&& jsonRoot.getBoolean("Result")) {
				JSONArray jsonWorkType = new JSONArray(jsonRoot
						.getString("lstWorkType"));
				for (int i = 0; i < jsonWorkType.length(); i++) {
					JSONObject workTypeJsonObj = jsonWorkType.getJSONObject(i);
					// Both lists get one entry per item, which keeps them index-aligned for the
					// spinner.
					lstWorkType.add(workTypeJsonObj.getString("V_Text"));
					lstWorkRealType.add(workTypeJsonObj.getInt("ValueID"));
				}
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Message message = processHandler.obtainMessage();
		if (!result) {
			Bundle msgData = new Bundle();
			msgData.putString("signInInfo", "工作类型初始化失败");
			message.setData(msgData);
			message.what = 3;
			message.sendToTarget();
			return;
		}
		// Message 2 is sent only after both lists are complete, so the handler never builds the
		// adapter from a half-filled list.
		message.what = 2;
		message.sendToTarget();
	}

	/**
	 * Loads the current values of the plan being edited, named by pid in the query; handler case 2
	 * starts it only after the work types exist, so case 6 can find the spinner position for the
	 * stored type.
	 */
	private void downloadWorkPlanEditValue() {
		Boolean result = false;

		HttpURLConnection conn = null;
		try {
			String netPath = ConfigHelper.getServerWebRoot(this)
					+ getResources().getString(
							R.string.server_get_work_plan_edit_value_handler)
					+ "?key="
					+ ConfigHelper.getAppClientAccessServerKey()
					+ "&uid="
					+ CurrentUser.getUserId()
					+ "&pid="
					+ generatedWorkPlanId;
			URL netUrl = new URL(netPath);

			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}

				HttpsURLConnection httpsConn = (HttpsURLConnection) netUrl
						.openConnection();
				conn = httpsConn;

				if (!Boolean
						.parseBoolean(getString(R.string.server_real_https))) {
					((HttpsURLConnection) conn)
							.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
			} else {
				conn = (HttpURLConnection) netUrl.openConnection();
			}

			conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + "+++++");

			StringBuilder sb = new StringBuilder();
			sb.append("--");
			sb.append("+++++");
			sb.append("\r\n");
			sb.append("Content-Disposition: form-data; name=\"");
			sb.append("downloadWorkPlanValue");
			sb.append("\";");
			sb.append("\r\n");
			sb.append("\r\n");
			byte[] byte_paramHeader = null;
			byte[] byte_paramFooter = null;

			sb.append("IWantToDownloadWorkPlanValue");

			byte_paramHeader = sb.toString().getBytes("UTF-8");
			byte_paramFooter = ("\r\n--" + "+++++" + "--" + "\r\n")
					.getBytes("UTF-8");

			conn.connect();

			OutputStream os = null;
			try {
				os = conn.getOutputStream();
				os.write(byte_paramHeader);
				os.write(byte_paramFooter);
				os.flush();
			} finally {
				DownloadHelper.safeClose(os);
			}

			int status = conn.getResponseCode();
			Log.d("NoteToWorkPlan", "response code: " + status);
			Log.d("NoteToWorkPlan", "response headers: "
					+ conn.getHeaderFields());

			String responseBody = null;
			InputStream stream = null;
			try {
				stream = conn.getInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
				final int buffer_size = 1024;
				byte[] buf = new byte[buffer_size];
				for (;;) {
					int len = stream.read(buf);
					if (len <= 0) {
						break;
					}
					baos.write(buf, 0, len);
				}
				responseBody = baos.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(stream);
			}
			Log.d("NoteToWorkPlan", "got response from server");
			Log.d("NoteToWorkPlan", responseBody.substring(0,
					Math.min(256, responseBody.length())));

			JSONObject jsonRoot = new JSONObject(responseBody);
			result = (status == HttpURLConnection.HTTP_OK)
					&& jsonRoot.getBoolean("Result");
			if (result) {
				// The whole reply object is kept, and handler case 6 reads the field values from
				// it on the UI thread.
				editValueObject = jsonRoot;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// On failure the OK button is hidden so a plan that failed to load cannot be saved over,
		// and the user is told to go back.
		if (!result) {
			processHandler.post(new Runnable() {
				public void run() {
					btnOk.setVisibility(View.GONE);
					Toast.makeText(NoteToWorkPlan.this, "任务计划加载失败，请返回后重试",
							Toast.LENGTH_LONG).show();
				}
			});
			return;
		}
		Message message = processHandler.obtainMessage();
		message.what = 6;
		message.sendToTarget();
	}

	/**
	 * Opens a date picker preset to the date already in the given field, or today when it is
	 * empty, and writes the choice back as yyyy-MM-dd.
	 */
	private void chooseDate(final TextView tv) {
		final Calendar c = Calendar.getInstance();

		if (!tv.getText().toString().equals(""))
			c.setTime(strToDate(tv.getText().toString()));

		new DatePickerDialog(NoteToWorkPlan.this, new OnDateSetListener() {

			public void onDateSet(DatePicker datePicker, int i, int j, int k) {
				// Both DatePicker and Calendar use zero-based months, so the picked month passes
				// through unchanged.
				c.set(i, j, k);
				String timeStr = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
						.format(c.getTime());
				tv.setText(timeStr);
			}

		}, c.get(Calendar.YEAR),
		// 传入年份
				c.get(Calendar.MONTH),
				// 传入月份
				c.get(Calendar.DAY_OF_MONTH)
			// 传入天数
		).show();
	}

	/**
	 * Parses yyyy-MM-dd leniently from position 0; text that does not match gives null instead of
	 * an exception.
	 */
	private Date strToDate(String strDate) {
		ParsePosition pos = new ParsePosition(0);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd",
				Locale.CHINA);
		Date strtodate = simpleDateFormat.parse(strDate, pos);
		return strtodate;
	}

	/**
	 * Toggles between the form and the attachment list: exactly one of the two is visible after
	 * each call, and the label, arrow and separator follow the list.
	 */
	private void showAndHideLog() {
		this.attachList
				.setVisibility(this.attachList.getVisibility() == View.VISIBLE
						? View.GONE
						: View.VISIBLE);
		llForm.setVisibility(this.attachList.getVisibility() == View.VISIBLE
				? View.GONE
				: View.VISIBLE);
		// The separator takes the list's visibility, so it shows only together with the list.
		txtSeprator.setVisibility(this.attachList.getVisibility());
		// chooseFileState is appended so the selection summary stays visible in both states.
		txtShowAndHideAttach.setText(Html.fromHtml(this.attachList
				.getVisibility() == View.VISIBLE
						? "隐藏附件" + chooseFileState
						: "显示附件" + chooseFileState));
		imgShowAndHideAttach
				.setImageDrawable((this.attachList.getVisibility() == View.VISIBLE
						? getResources().getDrawable(R.drawable.mm_down_submenu)
						: getResources().getDrawable(R.drawable.mm_up_submenu)));
	}

	/**
	 * HTML shown in red after the toggle label, like "[已选:2/5,共:1.2MB]"; handler case 1 and
	 * renderChooseFileState rebuild it.
	 */
	private String chooseFileState = "<font color=\"red\">[已选:0个,共:0B]</font>";
	/**
	 * Sum of the fileSize values of the checked attachments, rebuilt on each renderChooseFileState
	 * call.
	 */
	public double choosedFileTotleSize;
	/**
	 * Number of attachments the note has, set once when the list loads.
	 */
	private int canChooseTotalFileCount;

	/**
	 * Rebuilds the chosen-file list and the summary from the items' check flags; for example, two
	 * checked files of 1000 and 2000 bytes out of five give count 2/5 and a total formatted from
	 * 3000.
	 */
	public void renderChooseFileState() {
		// The list is cleared and rebuilt each call, so an unchecked item drops out without
		// special handling.
		mChoosedFileArrays.clear();
		int count = 0;
		choosedFileTotleSize = 0;
		for (NotesAttachInfo item : mDataArrays) {
			if (item.isChecked) {
				mChoosedFileArrays.add(item);
				count++;
				choosedFileTotleSize += item.fileSize;
			}
		}
		chooseFileState = "<font color=\"red\">[已选:" + count + "/"
				+ canChooseTotalFileCount + ",共:"
				+ FileSizeUtil.FormatFileSize((long) choosedFileTotleSize)
				+ "]</font>";
		// The label always reads "hide" here, since the list is open while items are being
		// checked.
		txtShowAndHideAttach.setText(Html.fromHtml("隐藏附件" + chooseFileState));
	}

	/**
	 * Takes the picker's reply: names go to the label and IDs become the new comma-terminated
	 * checkedPersons; a cancelled picker leaves everything as it was.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1001 && resultCode == RESULT_OK) {
			cobjs = (Object[]) data.getSerializableExtra("chooseList");

			StringBuilder sb = new StringBuilder();
			StringBuilder sbUserIds = new StringBuilder();
			// Each item must be a ColleagueListItem; for items with IDs 5 and 9 the result is
			// "5,9,".
			for (Object obj : cobjs) {
				ColleagueListItem colleagueListItem = (ColleagueListItem) obj;
				sb.append(colleagueListItem.getName());
				sb.append("、");
				sbUserIds.append(colleagueListItem.getUserId());
				sbUserIds.append(",");
			}

			// An empty choice is allowed by the picker and clears both the IDs and the label.
			if (cobjs.length != 0) {
				checkedPersons = sbUserIds.toString();
				txtChoosedPerson.setText(sb.toString().substring(0,
						sb.length() - 1));// 显示
			} else {
				checkedPersons = "";
				txtChoosedPerson.setText("");
			}
		}
	}

	/**
	 * Created on the UI thread and the only place where worker results change views; codes 0 to 6
	 * are sent by the methods above.
	 */
	private Handler processHandler = new Handler() {

		public void handleMessage(Message msg) {
			// Messages that arrive on an interrupted thread only reach the default handling.
			if (Thread.currentThread().isInterrupted()) {
				super.handleMessage(msg);
				return;
			}

			switch (msg.what) {
				case 0 :// 开始提交数据
					btnOk.setVisibility(View.GONE);
					btnShowAndHideAttach.setEnabled(false);
					btnChooseStartDate.setEnabled(false);
					btnChooseEndDate.setEnabled(false);
					txtWorkName.setEnabled(false);
					txtWorkContent.setEnabled(false);
					btnChoosedPerson.setVisibility(View.GONE);
					// The progress panel appears only when attachments are being sent; a plain
					// form submit shows no progress and can still be left with back.
					if (mChoosedFileArrays.size() > 0) {
						if (attachList.getVisibility() == View.VISIBLE) {
							showAndHideLog();
						}

						// The size shown here is whatever fixedLength held when this message was
						// handled.
						txtUploadState.setText("正在上传附件: 0/"
								+ FileSizeUtil.FormatFileSize(fixedLength)
								+ " 进度:0%");
						uploadingProgress.setVisibility(View.VISIBLE);
					}
					break;
				case 1 :// 加载附件成功，渲染ListView
					// Built only here, after initAttachData has replaced mDataArrays, so the
					// adapter holds the loaded list.
					mAdapter = new ListNoteAttachItemViewAdapter(
							NoteToWorkPlan.this, mDataArrays, true);
					listData.setAdapter(mAdapter);
					listData.setCacheColorHint(0);
					canChooseTotalFileCount = mDataArrays.size();
					chooseFileState = "<font color=\"red\">[已选:0/"
							+ canChooseTotalFileCount + ",共:0B]</font>";
					txtShowAndHideAttach.setText(Html.fromHtml("显示附件"
							+ chooseFileState));
					// A note without attachments hides the toggle and its separator, since there
					// is nothing to choose.
					if (mDataArrays.size() == 0) {
						btnShowAndHideAttach.setVisibility(View.GONE);
						txtSeprator1.setVisibility(View.GONE);
					}
					break;
				case 2 :// 工作类型加载成功，渲染下拉框
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							NoteToWorkPlan.this,
							android.R.layout.simple_spinner_item, lstWorkType);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					mySpinner.setAdapter(adapter);
					
					//判断是否是编辑操作
					if (isGeneratedWorkPlan == 1) {
						// In edit mode the plan values are loaded only after the spinner has its
						// items, so case 6 can select the stored type.
						MainActivity.cachedThreadPool.execute(new Runnable() {

							public void run() {
								downloadWorkPlanEditValue();
							}
						});
					}
					break;
				case 3 :// 请求服务器失败或取消上传
					// Undoes everything case 0 locked, and clears the cancel flag so a later
					// submit is not stopped at once.
					btnOk.setVisibility(View.VISIBLE);
					btnShowAndHideAttach.setEnabled(true);
					btnChooseStartDate.setEnabled(true);
					btnChooseEndDate.setEnabled(true);
					txtWorkName.setEnabled(true);
					txtWorkContent.setEnabled(true);
					btnChoosedPerson.setVisibility(View.VISIBLE);
					Bundle bundleErr = msg.getData();
					Toast.makeText(NoteToWorkPlan.this,
							bundleErr.getString("signInInfo"), Toast.LENGTH_LONG)
							.show();
					uploadingProgress.setVisibility(View.GONE);
					cancleUpload = false;
					
					String resultInfo = bundleErr.getString("signInInfo");
					// When the reply text says the plan was deleted on the server, the note's link
					// is reset to 0 with no persons, its attachments are refreshed, and the screen
					// closes as cancelled.
					if (resultInfo != null && resultInfo.equals("该任务计划在电脑端已被删除")) {
						DBManager dbManager = DBManager
								.getInstance(NoteToWorkPlan.this);

						dbManager
								.updateNotes(
										0,
										"",
										noteId,
										0,
										txtWorkName.getText().toString().trim(),
										txtWorkContent.getText().toString(),
										ToolHelper.dateTimeFormater
												.get()
												.format(Calendar
														.getInstance().getTime()));
						
						//刷新本地附件信息
						DBManager.getInstance(NoteToWorkPlan.this).refreshNoteAttach(noteId);

						setResult(RESULT_CANCELED);
						finish();
					}

					break;
				case 4 :// 操作成功
					Toast.makeText(NoteToWorkPlan.this,
							msg.getData().getString("signInInfo"),
							Toast.LENGTH_LONG).show();
					// Notifications and local updates need a plan ID; without one the screen still
					// closes with a successful result.
					if (planId != 0) {
						if (!checkedPersons.equals("")) {
							String operateTxt = isGeneratedWorkPlan == 0 ? "新建了" : "更新了";
							// The command text is
							// "ReceiveAddWorkPlanLogTask#planId#userId#message", sent to the
							// assigned users without the trailing comma of checkedPersons.
							String sendLogContent = CurrentUser
									.getUserRealName()
									+ operateTxt + "任务计划。";
							// 发送日志
							OfflineMsgHelper
									.sendCmdBroadCast(
											NoteToWorkPlan.this,
											checkedPersons
													.substring(
															0,
															checkedPersons
																	.length() - 1),
											"ReceiveAddWorkPlanLogTask#"
													+ planId
													+ "#"
													+ CurrentUser.getUserId()
													+ "#" + sendLogContent);
						}

						// 更新工作模块右上角通知数
						OfflineMsgHelper.updateWorkModuleNum(
								NoteToWorkPlan.this, 1, 3);
						// 首页通知数更新
						OfflineMsgHelper
								.updateHomePageNum(
										NoteToWorkPlan.this,
										2,
										3);

						DBManager dbManager = DBManager
								.getInstance(NoteToWorkPlan.this);

						// Marks the note as linked (1) to planId with its assigned users, and
						// saves the title and content as sent.
						dbManager
								.updateNotes(
										1,
										checkedPersons,
										noteId,
										planId,
										txtWorkName.getText().toString().trim(),
										txtWorkContent.getText().toString(),
										ToolHelper.dateTimeFormater
												.get()
												.format(Calendar
														.getInstance().getTime()));

						// Each uploaded attachment is updated by its _id in the local database.
						if (mChoosedFileArrays.size() > 0) {
							for (NotesAttachInfo item : mChoosedFileArrays) {
								dbManager.updateNoteAttach(item._id);
							}
						}
					}
					// 关闭音频
					stopVoice();

					// The result carries the same keys onCreate reads in edit mode, so a caller
					// can feed them back in when opening this screen again.
					Intent intent = new Intent();
					intent.putExtra("generatedWorkPlanId", planId);
					intent.putExtra("checkPersons", checkedPersons);
					intent.putExtra("title", txtWorkName.getText().toString()
							.trim());
					intent.putExtra("content", txtWorkContent.getText()
							.toString());
					setResult(RESULT_OK, intent);
					finish();
					break;
				case 5 :// 更新上传进度
					Bundle bundleUploading = msg.getData();
					// A missing value shows as "0%".
					String uploadedSize = bundleUploading
							.getString("uploadedSize") == null
									? "0%"
									: bundleUploading
											.getString("uploadedSize");

					// uploadFileIndex, totalBytes and fixedLength are fields written by the upload
					// thread and only read here.
					txtUploadState.setText("正在上传附件: " + uploadFileIndex + "/"
							+ totalFileCount + " "
							+ FileSizeUtil.FormatFileSize(totalBytes) + "/"
							+ FileSizeUtil.FormatFileSize(fixedLength) + " 进度:"
							+ uploadedSize);
					break;
				case 6 :// 初始化编辑任务默认参数
					try {
						// Fills the form from the loaded plan; a missing or wrong-typed field
						// throws, and the fields after it keep their defaults.
						chk1.setChecked(editValueObject.getInt("Chk1") == 1
								? true
								: false);
						chk2.setChecked(editValueObject.getInt("Chk2") == 1
								? true
								: false);
						chk3.setChecked(editValueObject.getInt("Chk3") == 1
								? true
								: false);
						chk4.setChecked(editValueObject.getInt("Chk4") == 1
								? true
								: false);
						txtStartDate.setText(editValueObject
								.getString("StartDate"));
						txtEndDate.setText(editValueObject.getString("EndDate"));
						// The server value replaces the intent's person list and is then cut at
						// its last character like any other comma-terminated list.
						checkedPersons = editValueObject
								.getString("SendToUserId");
						
						//工作类型默认参数定义
						int index = 0;
						// Finds the position of the stored type; when it is absent the index ends
						// equal to the list size and the spinner keeps its default.
						for (Integer value : lstWorkRealType) {
							if (value == editValueObject.getInt("WorkType"))
								break;
							index++;
						}
						
						// setSelection fires onItemSelected, which is what sets
						// currentSelectedWorkType for the stored type.
						if (index < lstWorkRealType.size())
							mySpinner.setSelection(index, true);
						
						if (!checkedPersons.equals("")) {
							DBManager dbManager = DBManager
									.getInstance(NoteToWorkPlan.this);

							ArrayList<ColleagueInfo> lstColleagueByUserIds = dbManager
									.queryColleagueByUserIds(checkedPersons
											.substring(0,
													checkedPersons.length() - 1));

							StringBuilder sbPerson = new StringBuilder();
							for (ColleagueInfo colleagueInfo : lstColleagueByUserIds) {
								sbPerson.append(colleagueInfo.realName);
								sbPerson.append("、");
							}
							txtChoosedPerson.setText(sbPerson.length() == 0 ? "" : sbPerson
									.toString().substring(0, sbPerson.length() - 1));
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Holds an opened attachment stream with its size and note record between the measuring pass
	 * and the writing pass of the upload.
	 */
	public static final class OpenForReadResult {
		public final Uri uri;

		public final InputStream inputStream;

		public final String mimeType;

		/**
		 * File size in bytes taken from the file channel when the stream was opened.
		 */
		public final long length;

		public final NotesAttachInfo noteAttach;

		OpenForReadResult(Uri uri, InputStream inputStream, String mimeType,
				long length, NotesAttachInfo noteAttach) {
			this.uri = uri;
			this.inputStream = inputStream;
			this.mimeType = mimeType;
			this.length = length;
			this.noteAttach = noteAttach;
		}
	}

	/**
	 * Marks the clip as playing and redraws the list before preparing, then plays the file
	 * synchronously prepared; an IOException goes to the click handler, which shows it as a toast.
	 */
	private void playVoice(NotesAttachInfo noteAttach) throws IOException {
		currentPlayVoiceId = noteAttach._id;
		currentPlayVoice = noteAttach;
		currentPlayVoice.isPlaying = true;
		mAdapter.notifyDataSetChanged();
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.reset();
		mMediaPlayer.setDataSource(noteAttach.fileUrl);
		mMediaPlayer.prepare();
		mMediaPlayer.start();
		// When the clip ends, a short completion sound plays and releases itself, and the main
		// player is released and its mark cleared so the next click starts fresh.
		mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				final MediaPlayer endPlay = MediaPlayer.create(
						NoteToWorkPlan.this, R.raw.play_completed);
				endPlay.start();
				endPlay.setOnCompletionListener(new OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						endPlay.release();
					}
				}); // 播放完毕后
				mMediaPlayer.release();
				mMediaPlayer = null;
				currentPlayVoice.isPlaying = false;
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Runs on a worker thread; the database read replaces the list, and message 1 lets the UI
	 * thread build the adapter from it.
	 */
	private void initAttachData() {
		DBManager dbManager = DBManager.getInstance(this);

		mDataArrays = dbManager.queryAllNoteAttaches(noteId);

		Message message = processHandler.obtainMessage();
		message.what = 1;
		message.sendToTarget();
	}

	// 关闭语音连接并释放资源
	private void stopVoice() {
		// Safe to call when nothing is playing; afterwards mMediaPlayer is null, which the click
		// handler reads as "no clip active".
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying())
				mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/**
	 * Handles only the first press of back: during an upload it asks to cancel, with the
	 * attachment list open it closes the list, otherwise it leaves as cancelled; other keys get
	 * the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {// 返回键
			// Returning true here keeps the screen open while the user decides; cancelling is done
			// by the upload loop once it sees the flag.
			if (uploadingProgress.getVisibility() == View.VISIBLE) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						NoteToWorkPlan.this);
				builder.setIcon(R.drawable.question);
				builder.setTitle("询问");
				builder.setMessage("是否确定放弃"
						+ (isGeneratedWorkPlan == 0 ? "生成" : "更新")
						+ "工作计划？");
				builder.setPositiveButton("是",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								cancleUpload = true;
							}

						});

				builder.setNegativeButton("否",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}

						});
				builder.show();
				return true;
			}
			boolean isFinish = true;
			if (attachList.getVisibility() == View.VISIBLE) {
				isFinish = false;
				showAndHideLog();
			}

			if (isFinish) {
				stopVoice();
				setResult(RESULT_CANCELED);
				finish();
			}

			return true;
		}
		return false;
	}

	/**
	 * Releases the voice player when the screen is destroyed by any path, not only by the back
	 * buttons.
	 */
	protected void onDestroy() {
		stopVoice();
		super.onDestroy();
	}
}
