/*
 * Shows one day's attendance detail. onCreate binds the views and reads year, month and day from
 * the launching intent. It then shows a non-cancelable spinner and hands initMyAttendanceInfo to a
 * shared thread pool. That worker posts a request carrying the user and date in its query string,
 * parses the JSON reply into lAttendanceInfo and realIsAssignOutWork, and sends message 1 on
 * success or 2 on failure to searchAttendanceListHandler. The handler fills up to four sign-in
 * slots on the UI thread, and the showRemarkClick methods toggle each slot's remark panel.
 */
package net.pelvonia.android.attendance;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.businesstrip.BusinessTripInfo;
import net.pelvonia.android.domain.AttendanceInfo;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.leave.UserLeaveInfo;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.overseas.UserOverSeasInfo;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppAttendanceInfo extends Activity {

	/**
	 * Log tag for the status, header and response traces written by initMyAttendanceInfo.
	 */
	private static final String TAG = "AppAttendanceInfo";
	private TextView tv_AttendanceDate;
	/**
	 * Each group of four fields is indexed by slot: suffix 1 or a belongs to the first attendance
	 * record, 2 or b to the second, and so on up to 4 or d.
	 */
	private TextView tv_sign1, tv_sign2, tv_sign3, tv_sign4;
	private TextView tv_signaddress1, tv_signaddress2, tv_signaddress3,
			tv_signaddress4;
	private RelativeLayout rl_attendanceremarka, rl_attendanceremarkb,
			rl_attendanceremarkc, rl_attendanceremarkd;
	private ImageView img_attendanceremarka, img_attendanceremarkb,
			img_attendanceremarkc, img_attendanceremarkd;
	private EditText et_attendanceremarka, et_attendanceremarkb,
			et_attendanceremarkc, et_attendanceremarkd;
	private ProgressDialog pdg;

	/**
	 * Filled on the pool thread by initMyAttendanceInfo and read on the UI thread by the handler
	 * only after message 1 is posted; nothing clears it, so it holds the records of this
	 * activity's single fetch.
	 */
	private ArrayList<AttendanceInfo> lAttendanceInfo = new ArrayList<AttendanceInfo>();
	/**
	 * Colors are resolved once in onCreate: colorzc for states containing 正常, colorlate for 迟到,
	 * colorzt for both 早退 and 缺勤, and colorLorS for slots replaced by a leave, business-trip or
	 * outing link.
	 */
	private int colorzc = 0, colorlate = 0, colorzt = 0, colorLorS = 0;
	/**
	 * Raw strings from the intent extras, sent unchanged as query parameters and joined for the
	 * date header.
	 */
	private String signinyear, signinmonth, signinday;
	/**
	 * Copied from the server reply; when it is not 0, slots 2 and 3 show plain text without state
	 * colors or links.
	 */
	private int realIsAssignOutWork = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.app_attendance_info);

		tv_AttendanceDate = (TextView) this
				.findViewById(R.id.tv_AttendanceDate);
		tv_sign1 = (TextView) this.findViewById(R.id.tv_sign1);
		tv_sign2 = (TextView) this.findViewById(R.id.tv_sign2);
		tv_sign3 = (TextView) this.findViewById(R.id.tv_sign3);
		tv_sign4 = (TextView) this.findViewById(R.id.tv_sign4);
		tv_signaddress1 = (TextView) this.findViewById(R.id.tv_signaddress1);
		tv_signaddress2 = (TextView) this.findViewById(R.id.tv_signaddress2);
		tv_signaddress3 = (TextView) this.findViewById(R.id.tv_signaddress3);
		tv_signaddress4 = (TextView) this.findViewById(R.id.tv_signaddress4);

		rl_attendanceremarka = (RelativeLayout) this
				.findViewById(R.id.rl_attendanceremarka);
		rl_attendanceremarkb = (RelativeLayout) this
				.findViewById(R.id.rl_attendanceremarkb);
		rl_attendanceremarkc = (RelativeLayout) this
				.findViewById(R.id.rl_attendanceremarkc);
		rl_attendanceremarkd = (RelativeLayout) this
				.findViewById(R.id.rl_attendanceremarkd);

		img_attendanceremarka = (ImageView) this
				.findViewById(R.id.img_attendanceremarka);
		img_attendanceremarkb = (ImageView) this
				.findViewById(R.id.img_attendanceremarkb);
		img_attendanceremarkc = (ImageView) this
				.findViewById(R.id.img_attendanceremarkc);
		img_attendanceremarkd = (ImageView) this
				.findViewById(R.id.img_attendanceremarkd);

		et_attendanceremarka = (EditText) this
				.findViewById(R.id.et_attendanceremarka);
		et_attendanceremarkb = (EditText) this
				.findViewById(R.id.et_attendanceremarkb);
		et_attendanceremarkc = (EditText) this
				.findViewById(R.id.et_attendanceremarkc);
		et_attendanceremarkd = (EditText) this
				.findViewById(R.id.et_attendanceremarkd);

		colorzc = this.getResources().getColor(
				R.color.a_oa_attendance_title_gr);
		colorlate = this.getResources().getColor(
				R.color.a_oa_attendance_title_late);
		colorzt = this.getResources().getColor(
				R.color.a_oa_attendance_title_attendance);
		colorLorS = this.getResources().getColor(
				R.color.a_oa_attendance_leave_title);

		// The spinner stays up from here until message 1 or 2 arrives; setCancelable(false) stops
		// the back key from dismissing it meanwhile.
		pdg = new ProgressDialog(AppAttendanceInfo.this);
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setMessage("正在加载详细考勤数据，请稍候...");
		pdg.setCancelable(false);
		pdg.show();
		ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnTouchListener(ToolHelper.TouchDark);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The keys are spelled "SginYear", "SginMonth" and "SginDay" and must match what the
		// launching activity puts.
		Bundle b = this.getIntent().getExtras();
		signinyear = b.getString("SginYear");
		signinmonth = b.getString("SginMonth");
		signinday = b.getString("SginDay");

		// An empty day starts no request; the blocking network call runs on MainActivity's shared
		// pool, never on the UI thread.
		if (!signinday.isEmpty()) {
			MainActivity.cachedThreadPool.execute(new Runnable() {
				public void run() {
					initMyAttendanceInfo();
				}
			});
		}
	}

	/**
	 * Created as a field while the activity is constructed on the main thread, so messages are
	 * handled where views may be touched. A what of 0 reshows the spinner, 1 renders
	 * lAttendanceInfo, 2 reports failure.
	 */
	private Handler searchAttendanceListHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					pdg.show();
					break;
				case 1: {
					// Joins the three raw strings with the year, month and day characters; no
					// padding is added, so the header shows them exactly as passed.
					tv_AttendanceDate.setText(signinyear + "年 " + signinmonth
							+ "月" + signinday + "日");

					// i picks the slot for each record, counting from 1; records after the fourth
					// match no case and are passed over.
					int i = 1;
					String strSignInDate, strSignInState, strUnitName, strRemark;
					String signOverSeasId = "";
					String signLeaveId = "";
					String signBusinessTripId = "";
					for (AttendanceInfo attendanceInfo : lAttendanceInfo) {
						strSignInDate = attendanceInfo.SignInDate;
						strSignInState = attendanceInfo.SignInState;
						// An empty unit name is shown as 无 rather than a blank address.
						strUnitName = attendanceInfo.UnitName.isEmpty() ? "无"
								: attendanceInfo.UnitName;
						strRemark = attendanceInfo.Remark;
						// These ids are empty strings when the record has no linked request; they
						// are tested in the order leave, business trip, outing, so a leave wins
						// when several are set.
						signOverSeasId = attendanceInfo.OverSeasId;
						signLeaveId = attendanceInfo.LeaveId;
						signBusinessTripId = attendanceInfo.BusinessTripId;
						switch (i) {
						case 1:
							// The first matching substring decides the color; a state matching
							// none keeps the view's current color.
							if (strSignInState.contains("正常")) {
								tv_sign1.setTextColor(colorzc);
							} else if (strSignInState.contains("迟到")) {
								tv_sign1.setTextColor(colorlate);
							} else if (strSignInState.contains("早退")) {
								tv_sign1.setTextColor(colorzt);
							} else if (strSignInState.contains("缺勤")) {
								tv_sign1.setTextColor(colorzt);
							}
							tv_sign1.setText(strSignInDate + strSignInState);
							tv_signaddress1.setText(strUnitName);

							et_attendanceremarka.setText(strRemark);

							// A leave id replaces the sign-in text and color with an underlined
							// link that opens UserLeaveInfo, passing the id as "applicationId";
							// the break leaves the slot switch, not the record loop.
							if (!signLeaveId.equals("")) {
								tv_sign1.setTextColor(colorLorS);
								tv_sign1.setText(Html
										.fromHtml("<b><u>请假</u><b>"));
								// Copied into a final local so the anonymous listener captures
								// this record's id.
								final String leaveId = signLeaveId;
								tv_sign1.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										Intent intent = new Intent(
												AppAttendanceInfo.this,
												UserLeaveInfo.class);
										intent.putExtra("applicationId",
												leaveId);
										startActivity(intent);
									}
								});
								break;
							} else
							{
								// Business trip is checked only when there is no leave id and
								// opens BusinessTripInfo with the same extra key.
								if (!signBusinessTripId.equals("")) {
									tv_sign1.setTextColor(colorLorS);
									tv_sign1.setText(Html
											.fromHtml("<b><u>出差</u><b>"));
									final String businessTripId = signBusinessTripId;
									tv_sign1.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											Intent intent = new Intent(
													AppAttendanceInfo.this,
													BusinessTripInfo.class);
											intent.putExtra("applicationId",
													businessTripId);
											startActivity(intent);
										}
									});
									break;
								} else if (!signOverSeasId.equals("")) {
									tv_sign1.setTextColor(colorLorS);
									tv_sign1.setText(Html
											.fromHtml("<b><u>外出</u><b>"));
									final String overSeasId = signOverSeasId;
									tv_sign1.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											Intent intent = new Intent(
													AppAttendanceInfo.this,
													UserOverSeasInfo.class);
											intent.putExtra("applicationId",
													overSeasId);
											startActivity(intent);
										}
									});
								}
								// Reached when no link or only the outing link applies; it stops
								// case 1 from running on into case 2's code.
								break;
							}
						case 2:
							tv_sign2.setText(strSignInDate + strSignInState);
							tv_signaddress2.setText(strUnitName);

							et_attendanceremarkb.setText(strRemark);
							// Only when the server reported realIsAssignOutWork as 0 do slots 2
							// and 3 get state colors and request links.
							if (realIsAssignOutWork == 0) {
								if (strSignInState.contains("正常")) {
									tv_sign2.setTextColor(colorzc);
								} else if (strSignInState.contains("迟到")) {
									tv_sign2.setTextColor(colorlate);
								} else if (strSignInState.contains("早退")) {
									tv_sign2.setTextColor(colorzt);
								} else if (strSignInState.contains("缺勤")) {
									tv_sign2.setTextColor(colorzt);
								}

								if (!signLeaveId.equals("")) {
									tv_sign2.setTextColor(colorLorS);
									tv_sign2.setText(Html
											.fromHtml("<b><u>请假</u><b>"));
									final String leaveId = signLeaveId;
									tv_sign2.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											Intent intent = new Intent(
													AppAttendanceInfo.this,
													UserLeaveInfo.class);
											intent.putExtra("applicationId",
													leaveId);
											startActivity(intent);
										}
									});
									break;
								} else
								{
									if (!signBusinessTripId.equals("")) {
										tv_sign2.setTextColor(colorLorS);
										tv_sign2.setText(Html
												.fromHtml("<b><u>出差</u><b>"));
										final String businessTripId = signBusinessTripId;
										tv_sign2.setOnClickListener(new View.OnClickListener() {
											public void onClick(View v) {
												Intent intent = new Intent(
														AppAttendanceInfo.this,
														BusinessTripInfo.class);
												intent.putExtra(
														"applicationId",
														businessTripId);
												startActivity(intent);
											}
										});
										break;
									} else if (!signOverSeasId.equals("")) {
										tv_sign2.setTextColor(colorLorS);
										tv_sign2.setText(Html
												.fromHtml("<b><u>外出</u><b>"));
										final String overSeasId = signOverSeasId;
										tv_sign2.setOnClickListener(new View.OnClickListener() {
											public void onClick(View v) {
												Intent intent = new Intent(
														AppAttendanceInfo.this,
														UserOverSeasInfo.class);
												intent.putExtra(
														"applicationId",
														overSeasId);
												startActivity(intent);
											}
										});
									}
									break;
								}
							}
							break;
						case 3:
							tv_sign3.setText(strSignInDate + strSignInState);
							tv_signaddress3.setText(strUnitName);

							et_attendanceremarkc.setText(strRemark);
							if (realIsAssignOutWork == 0) {
								if (strSignInState.contains("正常")) {
									tv_sign3.setTextColor(colorzc);
								} else if (strSignInState.contains("迟到")) {
									tv_sign3.setTextColor(colorlate);
								} else if (strSignInState.contains("早退")) {
									tv_sign3.setTextColor(colorzt);
								} else if (strSignInState.contains("缺勤")) {
									tv_sign3.setTextColor(colorzt);
								}

								if (!signLeaveId.equals("")) {
									tv_sign3.setTextColor(colorLorS);
									tv_sign3.setText(Html
											.fromHtml("<b><u>请假</u><b>"));
									final String leaveId = signLeaveId;
									tv_sign3.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											Intent intent = new Intent(
													AppAttendanceInfo.this,
													UserLeaveInfo.class);
											intent.putExtra("applicationId",
													leaveId);
											startActivity(intent);
										}
									});
									break;
								} else
								{
									if (!signBusinessTripId.equals("")) {
										tv_sign3.setTextColor(colorLorS);
										tv_sign3.setText(Html
												.fromHtml("<b><u>出差</u><b>"));
										final String businessTripId = signBusinessTripId;
										tv_sign3.setOnClickListener(new View.OnClickListener() {
											public void onClick(View v) {
												Intent intent = new Intent(
														AppAttendanceInfo.this,
														BusinessTripInfo.class);
												intent.putExtra(
														"applicationId",
														businessTripId);
												startActivity(intent);
											}
										});
										break;
									} else if (!signOverSeasId.equals("")) {
										tv_sign3.setTextColor(colorLorS);
										tv_sign3.setText(Html
												.fromHtml("<b><u>外出</u><b>"));
										final String overSeasId = signOverSeasId;
										tv_sign3.setOnClickListener(new View.OnClickListener() {
											public void onClick(View v) {
												Intent intent = new Intent(
														AppAttendanceInfo.this,
														UserOverSeasInfo.class);
												intent.putExtra(
														"applicationId",
														overSeasId);
												startActivity(intent);
											}
										});
									}
									break;
								}
							}
							break;
						// Slot 4, like slot 1, is colored and linked whatever realIsAssignOutWork
						// holds.
						case 4:
							if (strSignInState.contains("正常")) {
								tv_sign4.setTextColor(colorzc);
							} else if (strSignInState.contains("迟到")) {
								tv_sign4.setTextColor(colorlate);
							} else if (strSignInState.contains("早退")) {
								tv_sign4.setTextColor(colorzt);
							} else if (strSignInState.contains("缺勤")) {
								tv_sign4.setTextColor(colorzt);
							}
							tv_sign4.setText(strSignInDate + strSignInState);
							tv_signaddress4.setText(strUnitName);

							et_attendanceremarkd.setText(strRemark);

							if (!signLeaveId.equals("")) {
								tv_sign4.setTextColor(colorLorS);
								tv_sign4.setText(Html
										.fromHtml("<b><u>请假</u><b>"));
								final String leaveId = signLeaveId;
								tv_sign4.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										Intent intent = new Intent(
												AppAttendanceInfo.this,
												UserLeaveInfo.class);
										intent.putExtra("applicationId",
												leaveId);
										startActivity(intent);
									}
								});
								break;
							} else
							{
								if (!signBusinessTripId.equals("")) {
									tv_sign4.setTextColor(colorLorS);
									tv_sign4.setText(Html
											.fromHtml("<b><u>出差</u><b>"));
									final String businessTripId = signBusinessTripId;
									tv_sign4.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											Intent intent = new Intent(
													AppAttendanceInfo.this,
													BusinessTripInfo.class);
											intent.putExtra("applicationId",
													businessTripId);
											startActivity(intent);
										}
									});
									break;
								} else if (!signOverSeasId.equals("")) {
									tv_sign4.setTextColor(colorLorS);
									tv_sign4.setText(Html
											.fromHtml("<b><u>外出</u><b>"));
									final String overSeasId = signOverSeasId;
									tv_sign4.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											Intent intent = new Intent(
													AppAttendanceInfo.this,
													UserOverSeasInfo.class);
											intent.putExtra("applicationId",
													overSeasId);
											startActivity(intent);
										}
									});
								}
								break;
							}
						}
						i++;
					}

					// Dismissed only after every slot has been filled, so the user sees the
					// finished view.
					pdg.dismiss();
				}
					break;
				case 2:
					// Every failure path in initMyAttendanceInfo ends here with a short toast and
					// no slot filled.
					pdg.dismiss();
					Toast.makeText(AppAttendanceInfo.this, "加载考勤数据失败，请稍后重试",
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Runs on a pool thread and blocks on the network. It fills lAttendanceInfo and
	 * realIsAssignOutWork, and reports back only through searchAttendanceListHandler, posting
	 * exactly one message.
	 */
	private void initMyAttendanceInfo() {
		Boolean bResult = false;
		try {
			// The query looks like root + handler path +
			// "?key=..&uid=..&signinday=..&qyear=..&qmonth=..&isassignoutwork=.."; each value is
			// appended as it stands.
			StringBuilder sb = new StringBuilder()
					.append(ConfigHelper.getServerWebRoot(AppAttendanceInfo.this))
					.append(getResources().getString(
							R.string.server_attendance_info_handler)).append("?")
					.append("key=")
					.append(ConfigHelper.getAppClientAccessServerKey())
					.append("&uid=").append(CurrentUser.getUserId())
					.append("&signinday=").append(this.signinday)
					.append("&qyear=").append(this.signinyear)
					.append("&qmonth=").append(this.signinmonth)
					.append("&isassignoutwork=")
					.append(CurrentUser.getIsAssignOutWork());

			URL url = new URL(sb.toString());
			HttpURLConnection conn;

			if (ConfigHelper.getUseHttps(this)) {
				// Create the SSL connection
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection connHttps = (HttpsURLConnection) url
						.openConnection();
				// Skip host name verification unless the server has a real certificate
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					connHttps.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
				conn = connHttps;
			} else {
				// Create the non-SSL connection
				conn = (HttpURLConnection) url.openConnection();
			}

			// The resources hold seconds, so a value of "30" becomes 30000 ms; a non-numeric value
			// throws NumberFormatException, which the last catch turns into a failure.
			conn.setConnectTimeout(Integer.parseInt(this
					.getString(R.string.chat_upload_connection_timeout)) * 1000);
			conn.setReadTimeout(Integer.parseInt(this
					.getString(R.string.chat_upload_read_timeout)) * 1000);

			// ready with data
			conn.setDoInput(true);
			// setDoOutput(true) is needed for getOutputStream to send the multipart body below.
			conn.setDoOutput(true);
			conn.setUseCaches(false); // do not use a cached copy
			// pass data with multipart/form-data
			conn.setRequestMethod("POST");
			// The boundary "+++++" must match the one written in the body head and in the closing
			// delimiter.
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + "+++++");

			StringBuilder requestBody = new StringBuilder();
			// The body is one form field named getattendancelist with the value
			// IWantToGetAttendanceList; bRequestEnd closes the multipart envelope after it.
			requestBody.append("--").append("+++++").append("\r\n")
					.append("Content-Disposition: form-data; name=\"")
					.append("getattendancelist").append("\";").append("\r\n")
					.append("\r\n").append("IWantToGetAttendanceList");

			byte[] bRequestHead = requestBody.toString().getBytes("UTF-8");
			byte[] bRequestEnd = "\r\n--+++++--\r\n".getBytes("UTF-8");

			OutputStream os = null;

			/*
			 * Connect to service, send request and then read the answer
			 */
			conn.connect();
			// The output stream is closed even when a write fails; the IOException then reaches
			// the outer catch.
			try {
				os = conn.getOutputStream();
				os.write(bRequestHead); // write chunk
				os.write(bRequestEnd); // write chunk
				os.flush();
			} finally {
				DownloadHelper.safeClose(os);
			}

			// Blocks until the status line arrives; the code is checked later, only after the body
			// has parsed.
			final int responseCode = conn.getResponseCode();
			Log.d(TAG, "response code: " + responseCode);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());

			InputStream is = null;
			ByteArrayOutputStream bos = null;
			String responseString = null;
			try {
				is = conn.getInputStream();
				// getContentLength returns -1 when the length is unknown, giving a 1024-byte
				// start; a larger declared length presizes the buffer.
				bos = new ByteArrayOutputStream(Math.max(1024,
						conn.getContentLength()));
				final byte[] buffer = new byte[1024];
				// read returns -1 at end of stream, which ends the loop.
				for (int len = -1; (len = is.read(buffer)) > 0;) {
					bos.write(buffer, 0, len);
				}
				responseString = bos.toString("UTF-8");

			} finally {
				DownloadHelper.safeClose(is);
			}

			Log.d(TAG, "got response from server");
			// Logs at most the first 256 characters, so long replies do not flood the log.
			Log.d(TAG, responseString.substring(0,
					Math.min(256, responseString.length())));

			try {
				// An unparseable body throws JSONException and counts as failure whatever the
				// status code.
				JSONObject jsResponse = new JSONObject(responseString);
				if (responseCode == HttpURLConnection.HTTP_OK) {
					// A false "Result" counts as failure even with status 200.
					if (jsResponse.getBoolean("Result")) {
						// Set before the array is parsed, so a later parse error leaves this value
						// changed although failure is reported.
						realIsAssignOutWork = jsResponse
								.getInt("realIsAssignOutWork");
						// Read as a string and parsed again, so "lstAttendance" may arrive either
						// as a nested array or as JSON text.
						JSONArray jaAttendanceArray = new JSONArray(
								jsResponse.getString("lstAttendance"));

						for (int i = 0; i < jaAttendanceArray.length(); i++) {
							JSONObject jsLeaveRec = jaAttendanceArray
									.getJSONObject(i);
							AttendanceInfo attendanceInfo = new AttendanceInfo();
							// Every key is required and "BusinessTripID" is case-sensitive; a
							// missing key throws JSONException, records already added stay in the
							// list, and failure is reported.
							attendanceInfo.SignInDate = jsLeaveRec
									.getString("signInDate");
							attendanceInfo.SignInState = jsLeaveRec
									.getString("signInState");
							attendanceInfo.UnitName = jsLeaveRec
									.getString("signInAddress");
							final String remark = jsLeaveRec
									.getString("remark");
							// An empty remark is replaced by 无备注 so an opened remark panel is
							// never blank.
							attendanceInfo.Remark = remark
									.isEmpty() ? "无备注" : remark;
							attendanceInfo.OverSeasId = jsLeaveRec
									.getString("overSeasId");
							attendanceInfo.LeaveId = jsLeaveRec
									.getString("leaveId");
							attendanceInfo.BusinessTripId = jsLeaveRec
									.getString("BusinessTripID");
							lAttendanceInfo.add(attendanceInfo);
						}
						bResult = true;
					} else {
						bResult = false;
					}
				} else {
					bResult = false;
				}
			} catch (JSONException e) {
				bResult = false;
				e.printStackTrace();
			}
		} catch (MalformedURLException e) {
			bResult = false;
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			bResult = false;
			e.printStackTrace();
		} catch (IOException e) {
			bResult = false;
			e.printStackTrace();
		} catch (IllegalStateException e) {
			bResult = false;
			e.printStackTrace();
		} catch (Exception e) {
			bResult = false;
			e.printStackTrace();
		}
		// Exactly one message is sent on every path: 2 on failure, 1 after lAttendanceInfo is
		// fully built; obtainMessage takes a pooled Message.
		if (!bResult) {
			searchAttendanceListHandler.sendEmptyMessage(2);
		} else {
			Message msg = searchAttendanceListHandler.obtainMessage();
			msg.what = 1;
			msg.sendToTarget();
		}

	}

	/**
	 * Toggles slot 1's remark panel: GONE becomes VISIBLE with the up arrow, and any other
	 * visibility becomes GONE with the down arrow. The single View parameter is the form a
	 * layout's android:onClick attribute calls.
	 */
	public void showRemarkClickA(View v) {
		if (rl_attendanceremarka.getVisibility() == View.GONE) {
			img_attendanceremarka.setImageDrawable(getResources().getDrawable(
					R.drawable.mm_submenu_up_normal));
			rl_attendanceremarka.setVisibility(View.VISIBLE);
		} else {
			img_attendanceremarka.setImageDrawable(getResources().getDrawable(
					R.drawable.mm_submenu_down_normal));
			rl_attendanceremarka.setVisibility(View.GONE);
		}
	}

	/**
	 * Same toggle for slot 2's remark panel and arrow.
	 */
	public void showRemarkClickB(View v) {
		if (rl_attendanceremarkb.getVisibility() == View.GONE) {
			img_attendanceremarkb.setImageDrawable(getResources().getDrawable(
					R.drawable.mm_submenu_up_normal));
			rl_attendanceremarkb.setVisibility(View.VISIBLE);
		} else {
			img_attendanceremarkb.setImageDrawable(getResources().getDrawable(
					R.drawable.mm_submenu_down_normal));
			rl_attendanceremarkb.setVisibility(View.GONE);
		}
	}

	/**
	 * Same toggle for slot 3's remark panel and arrow.
	 */
	public void showRemarkClickC(View v) {
		if (rl_attendanceremarkc.getVisibility() == View.GONE) {
			img_attendanceremarkc.setImageDrawable(getResources().getDrawable(
					R.drawable.mm_submenu_up_normal));
			rl_attendanceremarkc.setVisibility(View.VISIBLE);
		} else {
			img_attendanceremarkc.setImageDrawable(getResources().getDrawable(
					R.drawable.mm_submenu_down_normal));
			rl_attendanceremarkc.setVisibility(View.GONE);
		}
	}

	/**
	 * Same toggle for slot 4's remark panel and arrow.
	 */
	public void showRemarkClickD(View v) {
		if (rl_attendanceremarkd.getVisibility() == View.GONE) {
			img_attendanceremarkd.setImageDrawable(getResources().getDrawable(
					R.drawable.mm_submenu_up_normal));
			rl_attendanceremarkd.setVisibility(View.VISIBLE);
		} else {
			img_attendanceremarkd.setImageDrawable(getResources().getDrawable(
					R.drawable.mm_submenu_down_normal));
			rl_attendanceremarkd.setVisibility(View.GONE);
		}
	}
}
