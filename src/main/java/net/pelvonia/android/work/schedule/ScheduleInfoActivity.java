/*
 * Shows one schedule downloaded from the server and lets the user edit it, delete it, or accept or
 * decline it. init wires the buttons and starts DownSchedule with the ScheduleID extra.
 * downSchedule posts a one-part multipart request on a background thread, and showData fills the
 * views and stores the result in the schedule field. Every action reads that field and returns
 * early while it is still null. Accepting, deleting and querying confirmation status all go
 * through DoScheduleTask, which calls AddScheduleInfo off the UI thread and then acts on its
 * integer code on the UI thread. A status query fills checkEntityList, and updateCheckList pads it
 * before the status dialog is built from it.
 */
package net.pelvonia.android.work.schedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.businesstrip.BusinessTripInfo;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.leave.UserLeaveInfo;
import net.pelvonia.android.overseas.UserOverSeasInfo;
import net.pelvonia.android.services.ScheduleRemindService;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail screen for a single schedule. The caller can receive RESULT_OK after an edit, a delete or
 * a declined confirmation, and can use it to refresh its list.
 */
public class ScheduleInfoActivity extends Activity {
	TextView nameText;
	TextView dateText;
	TextView timeText;
	TextView addressText;
	TextView remindText;
	TextView kindText;
	TextView shareText;
	TextView infoText;
	TextView otherText;
	Button editButton;
	Button acceptButton;
	RelativeLayout comeLayout;
	TextView comeText;
	
	/**
	 * Last successfully downloaded detail. It stays null until DownSchedule succeeds and is
	 * replaced on each successful reload.
	 */
	private ScheduleDetail schedule;
	/**
	 * Taken from the intent once in init, then reused for reloads after an edit and for
	 * confirmation-status queries.
	 */
	private String scheduleID;					//日程编号
	
	/**
	 * These two fields are set only when a status query (kind 2) succeeds. The accept-button
	 * handler uses local variables with the same names, so opening the confirm dialog never
	 * replaces the status dialog held here.
	 */
	View skinColorView; 						//日程确认情况对话框
	Dialog chooseSkinDialog; 					//日程确认情况对话框
	
	/**
	 * Written by AddScheduleInfo type 2 on the background thread, then extended by updateCheckList
	 * and shown by the adapter on the UI thread. The same list is cleared and refilled on every
	 * query.
	 */
	List<CheckEntity> checkEntityList;  		//确认总数据
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.menu3_schedule_info);
		init();
	}

	/**
	 * Binds the views, installs the click handlers and starts the first download. The buttons are
	 * inert until the download succeeds, because schedule is null until then.
	 */
	void init(){
		nameText = (TextView) findViewById(R.id.tv_name);
		dateText= (TextView) findViewById(R.id.tv_date);
		timeText= (TextView) findViewById(R.id.tv_endtime);
		remindText = (TextView) findViewById(R.id.tv_remind);
		kindText= (TextView) findViewById(R.id.tv_kind);
		addressText= (TextView) findViewById(R.id.tv_address);
		shareText= (TextView) findViewById(R.id.tv_share);
		infoText= (TextView) findViewById(R.id.tv_info);
		otherText = (TextView) findViewById(R.id.tv_other);
		editButton = (Button) findViewById(R.id.button_submit);
		
		comeLayout =  (RelativeLayout) this.findViewById(R.id.ll_come);
		comeText = (TextView) this.findViewById(R.id.tv_comefrom);
		
		acceptButton = (Button) findViewById(R.id.bt_accept);
		editButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				//编辑按钮事件
				if (schedule == null){
					return;
				}
				
				// Order matters: a schedule with modifiable 0 is refused before ownership is
				// checked, so even its owner gets the first message.
				if (schedule.modifiable == 0){
					Toast.makeText(ScheduleInfoActivity.this, "此类型日程不允许修改！", Toast.LENGTH_SHORT).show();
				}
				else if (!schedule.getEmployeeID().equals(CurrentUser.getMapUserId())){
					Toast.makeText(ScheduleInfoActivity.this, "共享日程只允许发起人修改！", Toast.LENGTH_SHORT).show();
				}
				else{
					Intent intent = new Intent(ScheduleInfoActivity.this, ScheduleAddNew.class);
					intent.putExtra("jsonStr", schedule.jsonStr);
					try {
						// If serialization throws, the exception is only printed and the editor
						// still opens with jsonStr alone.
						intent.putExtra("schedule", ScheduleDetail.writeObject(schedule));
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Request code 1001 is the one onActivityResult checks before it reloads the
					// detail.
					startActivityForResult(intent, 1001);
				}
			}
		});
		acceptButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				//日程确认按钮事件
				if (schedule == null){
					return;
				}
		        // A fresh dialog is built on every tap. Its buttons are wired right after it is
		        // shown.
		        final Dialog chooseSkinDialog = new Dialog(ScheduleInfoActivity.this, R.style.ChatPopMenuStyle); 
		        final View skinColorView = View.inflate(ScheduleInfoActivity.this,R.layout.app_schedule_dialog, null); 
		        chooseSkinDialog.setContentView(skinColorView); 
		        chooseSkinDialog.show();
		        
		        //确定按钮
		        skinColorView.findViewById(R.id.positiveButton).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						chooseSkinDialog.dismiss();
						
						//获取日程确认实体
						int status = 0;
						if (((RadioButton) skinColorView.findViewById(R.id.radioButton)).isChecked()){
							status = 1;
						}
						CheckEntity entity = new CheckEntity(
								schedule, 
								status, 
								((EditText) skinColorView.findViewById(R.id.editText2)).getText().toString()
								);
						
						// This single-argument constructor gives kind 0, so doInBackground sends
						// entity.toJson().
						DoScheduleTask task = new DoScheduleTask(entity);
						task.execute();
					}
				});
		        //取消按钮
		        skinColorView.findViewById(R.id.negativeButton).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						chooseSkinDialog.dismiss();
					}
				});
			}
		});
		//返回按钮
		ImageButton bt = (ImageButton) this.findViewById(R.id.btn_back);
		// Back simply finishes without setting a result. Any RESULT_OK set earlier by a reload
		// still stands.
		bt.setOnTouchListener(ToolHelper.TouchDark);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//更多菜单
		final ImageButton messageBtn = (ImageButton) this.findViewById(R.id.right_btn);
		messageBtn.setOnTouchListener(ToolHelper.TouchDark);
		messageBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScheduleDetailTopRightMenu menuWindow = new ScheduleDetailTopRightMenu(ScheduleInfoActivity.this);
				// 显示窗口
				menuWindow.showAsDropDown(messageBtn); // 设置弹出窗体显示位置
			}
		});
		
		//下载日程详细信息
		scheduleID = getIntent().getStringExtra("ScheduleID");
		DownSchedule downSchedule = new DownSchedule();
		downSchedule.execute(scheduleID);
	}
	
	/**
	 * 编辑日程
	 */
	public void editSchedule(){
		// Same checks and same editor launch as the edit button handler in init, exposed as a
		// public method.
		if (schedule == null){
			return;
		}
		
		if (schedule.modifiable == 0){
			Toast.makeText(ScheduleInfoActivity.this, "此类型日程不允许修改！", Toast.LENGTH_SHORT).show();
		}
		else if (!schedule.getEmployeeID().equals(CurrentUser.getMapUserId())){
			Toast.makeText(ScheduleInfoActivity.this, "共享日程只允许发起人修改！", Toast.LENGTH_SHORT).show();
		}
		else{
			Intent intent = new Intent(ScheduleInfoActivity.this, ScheduleAddNew.class);
			intent.putExtra("jsonStr", schedule.jsonStr);
			try {
				intent.putExtra("schedule", ScheduleDetail.writeObject(schedule));
			} catch (Exception e) {
				e.printStackTrace();
			}
			startActivityForResult(intent, 1001);
		}
	}
	
	/**
	 * 删除日程
	 */
	public void deleteSchedule(){
		// Refuses the delete when modifiable is 0 or when the current user is not the schedule's
		// creator. Otherwise it asks for confirmation before any request is sent.
		if (schedule == null){
			return;
		}
		
		if (schedule.modifiable == 0){
			Toast.makeText(ScheduleInfoActivity.this, "此类型日程不允许删除！", Toast.LENGTH_SHORT).show();
		}
		else if (!schedule.getEmployeeID().equals(CurrentUser.getMapUserId())){
			Toast.makeText(ScheduleInfoActivity.this, "共享日程请联系发起人删除！", Toast.LENGTH_SHORT).show();
		}
		else{
			showDialog(this);
		}
	}

	/**显示对话框动态返回是否继续*/
	private void showDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.icon);
		builder.setTitle("确定删除日程？");
		builder.setMessage("删除后无法恢复，请谨慎操作。");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// schedule is non-null here because deleteSchedule returned early otherwise. Kind
				// 1 builds the {"type":"delete","id":...} request.
				DoScheduleTask task = new DoScheduleTask(schedule.getID(), 1);
				task.execute();
			}
		});
		// A null listener means the neutral button only closes the dialog.
		builder.setNeutralButton("取消", null);
		builder.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// After a successful edit, the detail is reloaded and RESULT_OK is passed on so the caller
		// can also refresh.
		if ((requestCode == 1001) && (RESULT_OK == resultCode)) {
			DownSchedule downSchedule = new DownSchedule();
			downSchedule.execute(scheduleID);
			this.setResult(RESULT_OK);
		}
	}

	/**
	 * Fills every view from the detail and caches it in the field. On a reload it runs again, so
	 * views and listeners are overwritten.
	 */
	void showData(final ScheduleDetail schedule){
		this.schedule = schedule;
		nameText.setText(schedule.getTitle());
		//考勤日程显示颜色并可跳转至对应的申请详细信息
		if(schedule.getAttendanceID()!=null&&!schedule.getAttendanceID().isEmpty()&&!schedule.getAttendanceID().equals("00000000-0000-0000-0000-000000000000")){
			String kind=schedule.getDicID();
			if(kind.equals("请假")||kind.equals("出差")||kind.equals("外出")){
				//设置字体显示颜色
				nameText.setTextColor(Color.BLUE);
				nameText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//下划线
				nameText.getPaint().setAntiAlias(true);
				nameText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent actIntent=null;
						// The outer check already limits the kind to three values, so the final
						// else handles 外出.
						if(schedule.getDicID().equals("请假")){
							actIntent = new Intent(ScheduleInfoActivity.this, UserLeaveInfo.class);
						}else if(schedule.getDicID().equals("出差")){
							actIntent = new Intent(ScheduleInfoActivity.this, BusinessTripInfo.class);
						}else{
							actIntent = new Intent(ScheduleInfoActivity.this, UserOverSeasInfo.class);
						}
						actIntent.putExtra("applicationId", schedule.getAttendanceID());
						startActivity(actIntent);
					}
				});
			}
		}
		dateText.setText(schedule.getScheduleTime());
		// A missing end time, including the literal text "null", is shown as 无.
		if ((schedule.getEndTime() == null) || schedule.getEndTime().isEmpty() || schedule.getEndTime().equals("null")){
			timeText.setText("无");
		}
		else{
			timeText.setText(schedule.getEndTime());
		}
		addressText.setText(schedule.getAddress());
		
		if (schedule.getIsRemind() == 0){
			remindText.setText("无需提醒");
		}
		else{
			// Removes HTML non-breaking-space entities from the remind text before it is
			// displayed.
			remindText.setText(schedule.getRemindTime().replaceAll("&nbsp;", ""));
		}
		
		kindText.setText(schedule.getDicID());
		// Sharing counts as absent for null, empty, 无, or any letter case of "null". Only a shared
		// schedule triggers the confirmation-status query.
		if ((schedule.getSharedPersons() == null) || schedule.getSharedPersons().equals("") || schedule.getSharedPersons().equals("无")
				|| schedule.getSharedPersons().toLowerCase().equals("null")){
			shareText.setText("无");
		}
		else{
			// On success, the kind-2 query reveals the tv_xq link that opens the status dialog.
			DoScheduleTask task = new DoScheduleTask(scheduleID, 2);
			task.execute();
			shareText.setText(schedule.getSharedPersons());
		}
		String info = schedule.getInfo();
		// Only the literal text "null" is blanked. Any other info is shown as it is.
		if (info.equals("null")){
			info = "";
		}
		infoText.setText(info);
		// Only the background turns grey. The click still reaches the modifiable check and shows a
		// refusal toast.
		if (schedule.modifiable == 0){
			editButton.setBackgroundResource(R.drawable.corner_btnsend_grey_background);
		}
		
		// For schedules created by someone else, the "shared by" row names the creator. It is
		// hidden for the user's own schedules.
		if (!schedule.getEmployeeID().equals(CurrentUser.getMapUserId())){
			comeLayout.setVisibility(View.VISIBLE);
			comeText.setText("由" + schedule.getEmployeeName() + "共享");
		}
		else{
			comeLayout.setVisibility(View.GONE);
		}
		
		//是否接受日程按钮，根据接收状态的不同，设置显示
		if (schedule.checkStatus == 1){
			setAcceptButtonDisable();
		}
	}
	
	/**
	 * 日程的确认状态为已通过后，设置“是否接受”按钮为disable状态
	 */
	private void setAcceptButtonDisable(){
		// Swapping in an empty listener makes further taps do nothing. This is also called right
		// after a successful accept.
		acceptButton.setText("已接受");
		acceptButton.setBackgroundColor(Color.GRAY);
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//不做任何动作
			}
		});
	}
	
	/**
	 * Returns null when there is no active network, when it is not connected, when its type is not
	 * wifi, mobile or cellular, when the status is not 200, when Result is false, or when any step
	 * throws.
	 */
	ScheduleDetail downSchedule(String scheduleID){
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo == null) {
			return null;
		}
		ScheduleDetail fileEntity = null;
		String NetType = activeNetInfo.getTypeName();
		if (activeNetInfo.isConnected()) {
			// The type name is lowercased before comparison, so for example "WIFI" and "MOBILE"
			// both pass.
			if (NetType.toLowerCase().equals("wifi")||NetType.toLowerCase().equals("mobile")||NetType.toLowerCase().equals("cellular")) {
				try {
					// Key and user ID travel in the query string, while the schedule ID goes in
					// the form body.
					URL url = new URL(ConfigHelper.getServerWebRoot(this) + getString(R.string.server_down_schedule_detail_handler) + "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getMapUserId());
					HttpURLConnection conn;
					if(ConfigHelper.getUseHttps(this)){
						if(!Boolean.parseBoolean(getString(R.string.server_real_https))){
							ToolHelper.trustAllHosts();
						}						
						HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
						if(!Boolean.parseBoolean(getString(R.string.server_real_https))){
							https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
						}
						conn = https;
					} else{
						conn = (HttpURLConnection) url.openConnection();
					}
					// The resources hold seconds, so a value of 30 becomes 30000 milliseconds. A
					// non-numeric resource throws and the method returns null.
					conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
					conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);

					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.setUseCaches(false);
					// Method, headers and flags must all be set before connect, and the boundary
					// here must match the body's "+++++" markers.
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "+++++");

					// The body is one form part: --+++++, a Content-Disposition line, a blank
					// line, the JSON from getScheduleParam, then the closing --+++++-- line
					// written as foot.
					String param = "--+++++\r\n"
							+ "Content-Disposition: form-data; name=\"downScheduleDetail\";\r\n\r\n"
							+ getScheduleParam(scheduleID);

					byte[] head = param.getBytes("UTF-8");
					byte[] foot = "\r\n--+++++--\r\n".getBytes("UTF-8");

					// The whole body is written and the stream closed before getResponseCode,
					// which is what sends the request and waits for the reply.
					conn.connect();
					OutputStream out = null;
					try {
						out = conn.getOutputStream();
						out.write(head);
						out.write(foot);
						out.flush();
					} finally {
						DownloadHelper.safeClose(out);
					}
					// For an error status, getInputStream throws. The outer catch then returns
					// null.
					int responseCode = conn.getResponseCode();
					InputStream inStream = null;
					String result = null;
					try {
						inStream = conn.getInputStream();
						// The buffer starts at the declared length or 1024, whichever is larger.
						// For example, -1 (unknown) gives 1024 and 5000 gives 5000.
						ByteArrayOutputStream content = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
						int numRead = 0;
						byte[] buf = new byte[1024];
						// read returns -1 at end of stream, which ends the loop.
						while ((numRead = inStream.read(buf)) > 0) {
							content.write(buf, 0, numRead);
						}
						result = content.toString("UTF-8");
					} finally {
						DownloadHelper.safeClose(inStream);
					}

					// The body is parsed before the status is checked, so a non-JSON body also
					// ends in the catch and returns null.
					JSONObject jsonObj = new JSONObject(result);
					if (responseCode == HttpURLConnection.HTTP_OK) {
						if (jsonObj.getBoolean("Result")) {
							JSONObject obj = jsonObj.getJSONObject("ScheduleDetail");
							fileEntity = new ScheduleDetail(obj);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return fileEntity;
	}

	/**
	 * Wraps the ID as {"ScheduleID":"..."}. With a null ID the key is dropped and "{}" is sent. If
	 * put throws, an empty string is returned.
	 */
	private String getScheduleParam(String scheduleID) {
		String result = "";
		try {
			JSONObject json = new JSONObject();
			json.put("ScheduleID", scheduleID);
			result = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 提交日程信息
	 * @param param 提交的JSON参数
	 * @param type  类型 0是日程确认，1是删除日程， 2是查询日程确认情况
	 * @return -1网络不可用，0失败，1操作成功，2查询成功
	 */
	int AddScheduleInfo(String param, int type){
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// With no active network at all, the result is -1 and the UI shows the network-unavailable
		// toast.
		if(activeNetInfo == null){
			return -1;
		}
		String NetType = activeNetInfo.getTypeName();
		if (activeNetInfo.isConnected()) {
			// A connected network of another type skips the request and falls through to the final
			// -1.
			if (NetType.toLowerCase().equals("wifi")||NetType.toLowerCase().equals("mobile")||NetType.toLowerCase().equals("cellular")) {
				try {	
					URL url = new URL(ConfigHelper.getServerWebRoot(this) + getString(R.string.server_down_schedule_other_handler) + "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getMapUserId());
					
					HttpURLConnection conn;
					if(ConfigHelper.getUseHttps(this)){
						if(!Boolean.parseBoolean(getString(R.string.server_real_https))){
							ToolHelper.trustAllHosts();
						}						
						HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
						if(!Boolean.parseBoolean(getString(R.string.server_real_https))){
							https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
						}
						conn = https;
					} else{
						conn = (HttpURLConnection) url.openConnection();
					}
					conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
					conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);

					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.setUseCaches(false);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "+++++");

					String param1 = "--+++++\r\n" + "Content-Disposition: form-data; name=\"ScheduleParam\";\r\n\r\n"
							+ param;
					byte[] head = param1.getBytes("UTF-8");// 参数头
					byte[] foot = "\r\n--+++++--\r\n".getBytes("UTF-8");// 尾部

					conn.connect();
					OutputStream out = null;
					InputStream inStream = null;
					try {
						out = conn.getOutputStream();
						out.write(head);
						out.write(foot);
						out.flush();
					} finally {
						DownloadHelper.safeClose(out);
					}
					int responseCode = conn.getResponseCode();
					String result = null;
					try {
						inStream = conn.getInputStream();
						ByteArrayOutputStream content = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
						int numRead = 0;
						byte[] buf = new byte[1024];
						while ((numRead = inStream.read(buf)) > 0) {
							content.write(buf, 0, numRead);
						}
						result = content.toString("UTF-8");
					} finally {
						DownloadHelper.safeClose(inStream);
					}

					JSONObject jsonObj = new JSONObject(result);
					if (responseCode == HttpURLConnection.HTTP_OK) {
						if (jsonObj.getBoolean("Result")) {
							// Accepting and deleting only need Result true. No further fields are
							// read.
							if(type == 1 || type == 0){
								return 1;
							} 
							else if(type == 2){
								try {
									// Clearing before refilling keeps repeated queries from
									// duplicating entries.
									if(checkEntityList == null){
										checkEntityList = new ArrayList<CheckEntity>();
									}
									else{
										checkEntityList.clear();
									}
									JSONArray array = jsonObj.getJSONArray("ScheduleCheckEntityList");
									
									for(int i = 0; i< array.length(); i++){
										CheckEntity checkEntity = new CheckEntity(array.getJSONObject(i));
										checkEntityList.add(checkEntity);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								return 2;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached for a non-200 status, Result false, any exception, or a type other than
				// 0, 1 or 2.
				return 0;
			}
		}
		return -1;
	}
	
	/**
	 * 日程的确认、删除和确认情况查询
	 *
	 */
	class DoScheduleTask extends AsyncTask<Void, Void, Integer> {
		CheckEntity entity;
		String id;
		int kind;
		
		//提交日程确认
		public DoScheduleTask(CheckEntity entity) {
			this.entity = entity;
			// Kind 0 sends the CheckEntity JSON itself instead of a type/id pair.
			kind = 0;
		}
		//删除日程
		public DoScheduleTask(String id) {
			// Equivalent to the two-argument constructor with kind 1.
			this.id = id;
			kind = 1;
		}
		//按类型执行：1删除日程，2查询日程确认信息
		public DoScheduleTask(String id, int kind) {
			this.id = id;
			this.kind = kind;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			if (kind == 0){   //日程确认
				return AddScheduleInfo(entity.toJson(), kind);
			}
			else if (kind == 1){   //删除日程
				JSONObject json = new JSONObject();
				try {
					json.put("type","delete");
					json.put("id", id);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return AddScheduleInfo(json.toString(), kind);
			}
			else if (kind == 2){   //查询日程确认信息
				JSONObject json = new JSONObject();
				try {
					// The type value is sent exactly as written. The server decides how to
					// interpret it.
					json.put("type","quarry");
					json.put("id", id);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return AddScheduleInfo(json.toString(), kind);
			}
			// Any other kind sends nothing and yields 0, which shows the server-error toast.
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// doInBackground always returns a boxed int, so unboxing here never sees null.
			switch ((int) result) {
			case 2:
				//查询日程确认状态
				updateCheckList();  //将未确认的人的名单加入的确认列表信息中
				
				//日程确认情况对话框
				chooseSkinDialog = new Dialog(ScheduleInfoActivity.this, R.style.ChatPopMenuStyle);
				skinColorView = View.inflate(ScheduleInfoActivity.this, R.layout.app_schedule_check_dialog, null);
				chooseSkinDialog.setContentView(skinColorView);
				
				ListView listView = (ListView) skinColorView.findViewById(R.id.listView); 
				ScheduleCheckAdapter adapter = new ScheduleCheckAdapter(ScheduleInfoActivity.this, R.layout.app_schedule_check_item, checkEntityList);
				listView.setAdapter(adapter);
				
				// tv_xq is looked up in the activity layout, not the dialog. It is shown only
				// after a successful query.
				TextView xqText = (TextView) findViewById(R.id.tv_xq);
				xqText.setVisibility(View.VISIBLE);
				xqText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						chooseSkinDialog.show();
						skinColorView.findViewById(R.id.positiveButton).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								chooseSkinDialog.dismiss();
							}
						});
						skinColorView.findViewById(R.id.negativeButton).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								chooseSkinDialog.dismiss();
							}
						});
					}
				});
				
				break;
			case 0:
			case -1:
				// A -1 result gets the network message and a 0 result gets the server-failure
				// message. Neither changes the screen.
				if(result == -1){
					Toast.makeText(ScheduleInfoActivity.this, "网络连接不可用，请稍后再试！", Toast.LENGTH_SHORT).show();
				}else if (result == 0){
					Toast.makeText(ScheduleInfoActivity.this, "服务器异常，操作失败！", Toast.LENGTH_SHORT).show();
				}
				
				break;
			case 1:
				Toast.makeText(ScheduleInfoActivity.this, "操作成功！", Toast.LENGTH_SHORT).show();
				// Runs after any successful accept or delete, before the kind-specific handling
				// below.
				OfflineMsgHelper.updateHomePageNum(ScheduleInfoActivity.this, 4, 3);
				if (kind == 0){   //确认状态提交完毕
					// 在确认成功以后，去查询当前最新的确认状态，并改变接受状态
					if (entity.checkStatus == 1) {
						setAcceptButtonDisable();
						DoScheduleTask task = new DoScheduleTask(scheduleID, 2);
						task.execute();
					} else {
						setResult(RESULT_OK);
						ScheduleInfoActivity.this.finish();
					}
				}
				else if (kind == 1){   //删除日程完毕。返回上一界面，重新刷新列表。
					OfflineMsgHelper.updateWorkModuleNum(ScheduleInfoActivity.this, 4, 3);
					OfflineMsgHelper.updateHomePageNum(ScheduleInfoActivity.this, 3, 3);
					setResult(RESULT_OK);
					// After deletion the reminder service is restarted and the screen closes with
					// RESULT_OK.
					ScheduleRemindService.restartRemindService(ScheduleInfoActivity.this);
					ScheduleInfoActivity.this.finish();
				}
				break;
			}
		}
		
		/**
		 * 将未确认的人的名字加入到确认任务中
		 */
		private void updateCheckList(){
			try{
				List<String> employeeids = new ArrayList<String>();
				for (CheckEntity entity : checkEntityList){
					employeeids.add(String.valueOf(entity.employeeID));
				}
				
				String[] ids = schedule.getSharedPersonIDs().split(",");
				String[] names = schedule.getSharedPersons().split(",");
				for (int i = 0; i< ids.length; i++){
					if (!employeeids.contains(ids[i])){
						CheckEntity entity = new CheckEntity(names[i]);
						checkEntityList.add(entity);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * 下载日程详情
	 */
	class DownSchedule extends AsyncTask<String, Void, ScheduleDetail> {
		@Override
		protected ScheduleDetail doInBackground(String... params) {
			return downSchedule(params[0]);
		}
		@Override
		protected void onPostExecute(ScheduleDetail result) {
			if (result != null){
				showData(result);
			}
		}
		@Override
		protected void onPreExecute() {
		}
	}
}
