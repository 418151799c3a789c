/*
 * An Android screen that edits an existing work plan and sends the changes to the server. On start
 * a pool thread posts a request for the work-type list; once that list fills the spinner, a second
 * request fetches the plan's current values, which the UI thread copies into the form. Confirming
 * posts the form as JSON inside a one-part multipart body. Every worker thread reports only
 * through processHandler message codes: 0 locks the form and shows progress, 2 means types loaded,
 * 6 values loaded, 7 a failed value load that closes the screen, 3 a recoverable error and 4
 * success.
 */
package net.pelvonia.android.work.plan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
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
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkPlanEdit extends Activity {
	private static final String TAG = "WorkPlanEdit";
	private RelativeLayout btnChooseStartDate,btnChooseEndDate;
	private TextView txtStartDate,txtEndDate,txtChoosedPerson;
	private CheckBox chk1,chk2,chk3,chk4;
	private EditText txtWorkName,txtWorkContent;
	private Spinner mySpinner ;
	private Button btnChoosedPerson;
	/**
	 * Parallel lists filled in the same order by downloadWorkType: spinner position i shows
	 * lstWorkType.get(i), and lstWorkRealType.get(i) is the server id stored when that item is
	 * picked. They are only appended to, which works because the download runs once per onCreate.
	 */
	private ArrayList<String> lstWorkType=new ArrayList<String>();
	private ArrayList<Integer> lstWorkRealType=new ArrayList<Integer>();
	private ImageButton btnOk;
	private InputMethodManager imm;
	private ProgressDialog mainPd;
	/**
	 * Chosen user ids, each followed by a comma, e.g. "7,9,". Empty means nobody. Every sender
	 * strips the last character before use, so the trailing comma must be kept.
	 */
	private String checkedPersons="";
	/**
	 * generatedWorkPlanId comes from the "planId" intent extra and identifies the plan being
	 * edited. planId stays "0" until a successful submit stores the server's NewPlanId.
	 */
	private String planId="0",generatedWorkPlanId="0";
	/**
	 * Written on a worker thread by downloadWorkPlanEditValue and read on the UI thread only after
	 * message 6 arrives.
	 */
	private JSONObject editValueObject;
	private ConnectivityManager sockMan ;
	/**
	 * Server id of the chosen work type. 0 means nothing is chosen yet, and the submit button
	 * refuses to proceed.
	 */
	private int currentSelectedWorkType=0;
	/**
	 * Wires the form, fills default dates, and starts the load chain: message 0, then
	 * downloadWorkType, then message 2, then downloadWorkPlanEditValue, then message 6 or 7.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu3_workplan_edit);
		mainPd=new ProgressDialog(this);
		mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mainPd.setMessage("正在操作，请稍候...");
		// The dialog is not cancelable, so it stays up until a handler case dismisses it. Message
		// 2 deliberately leaves it showing because a second download follows.
		mainPd.setCancelable(false);
		
		imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		sockMan=( ConnectivityManager )getApplicationContext( ).getSystemService(CONNECTIVITY_SERVICE);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		generatedWorkPlanId=this.getIntent().getStringExtra("planId");
		
		ImageButton btnBack=(ImageButton)findViewById(R.id.back_btn);
		btnBack.setOnTouchListener(ToolHelper.TouchDark);
		btnOk=(ImageButton)findViewById(R.id.btnOk);
		btnOk.setOnTouchListener(ToolHelper.TouchDark);
		btnChooseStartDate=(RelativeLayout)findViewById(R.id.rl_startDate);
		btnChooseEndDate=(RelativeLayout)findViewById(R.id.rl_endDate);
		txtStartDate=(TextView)findViewById(R.id.tv_startDate);
		txtEndDate=(TextView)findViewById(R.id.tv_endDate);
		chk1=(CheckBox)findViewById(R.id.cb_1);
		chk2=(CheckBox)findViewById(R.id.cb_2);
		chk3=(CheckBox)findViewById(R.id.cb_3);
		chk4=(CheckBox)findViewById(R.id.cb_4);
		txtWorkName=(EditText)findViewById(R.id.et_workname);
		mySpinner = (Spinner) findViewById(R.id.Spinner_workType);
		txtWorkContent=(EditText)findViewById(R.id.et_workcontent);
		txtChoosedPerson=(TextView)findViewById(R.id.tv_choosedperson);
		btnChoosedPerson=(Button)findViewById(R.id.btnChoosePerson);
		
		//初始化日期
		Calendar c = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd",Locale.CHINA);
		//初始化开始时间为今天
		txtStartDate.setText(formatter.format(c.getTime()));
		//初始化结束时间为1个月以后的时间
		c.add(Calendar.MONTH, 1);
		txtEndDate.setText(formatter.format(c.getTime()));
		
		//为工作类型下拉框绑定事件
		mySpinner
			.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
					// The position indexes lstWorkRealType directly, which only works because the
					// adapter is built from lstWorkType in the same order. The cast assumes the
					// simple_spinner_item row is a TextView.
					currentSelectedWorkType=lstWorkRealType.get(position);
					TextView tv = (TextView) view;
					tv.setTextColor(Color.BLACK);
				}
				public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		//为选择参与业务人员或组别的按钮绑定事件
		btnChoosedPerson.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				Intent intent=new Intent(WorkPlanEdit.this,ChoosePersonOrGroup.class);
				ConfigHelper.setCurrentUserChoosePersonRenderMethod(WorkPlanEdit.this);
				// Passes the current comma-ended id string to the picker. The result comes back to
				// onActivityResult under request code 1001.
				intent.putExtra("checkPerson", checkedPersons);
				intent.putExtra("canNoChoose", true);//允许不选
				startActivityForResult(intent, 1001);
			}
		});
		
		btnBack.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				// Leaving this way discards all edits and reports RESULT_CANCELED to the caller.
				WorkPlanEdit.this.setResult(RESULT_CANCELED);
				WorkPlanEdit.this.finish();
			}
		});
		//为提交按钮绑定事件
		btnOk.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				// Checks run in order: a name that is blank after trimming is caught first, and
				// only then a missing type (0). The submit dialog appears only when both pass.
				if(txtWorkName.getText().toString().trim().equals(""))
				{
					Toast.makeText(WorkPlanEdit.this, "请输入任务名称", Toast.LENGTH_SHORT).show();
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
				else if(currentSelectedWorkType==0)
				{
					Toast.makeText(WorkPlanEdit.this, "请选择任务类型", Toast.LENGTH_SHORT).show();
				}
				else
				{
					AlertDialog.Builder dialog=new AlertDialog.Builder(WorkPlanEdit.this);
					dialog.setIcon(R.drawable.question);
					dialog.setTitle("询问");
					dialog.setMessage("是否确定更新工作计划？");
					//为询问框确定按钮绑定事件
					dialog.setPositiveButton("是", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface di, int which) {
							// The network call runs off the UI thread. Message 0 is queued before
							// submitToServer, so the form is locked before the request starts.
							// submitToServer always ends by sending message 3 or 4.
							MainActivity.cachedThreadPool.execute(new Runnable(){
								public void run(){
									processHandler.sendEmptyMessage(0);
									submitToServer();
								}
							});
						}
					});
					dialog.setNegativeButton("否", new DialogInterface.OnClickListener() {						
						public void onClick(DialogInterface di, int which) {}
					});
					dialog.show();
				}
			}
		});
		
		//为开始时间和结束时间的按钮绑定事件
		btnChooseStartDate.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				chooseDate(txtStartDate);
			}
		});
		btnChooseEndDate.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				chooseDate(txtEndDate);
			}
		});
		// Message 0 locks the form while the type list loads. The plan values are fetched only
		// after the types arrive, because message 6 looks up the stored WorkType in
		// lstWorkRealType.
		MainActivity.cachedThreadPool.execute(new Runnable(){
			public void run(){
				processHandler.sendEmptyMessage(0);
				downloadWorkType();
			}
		});
	}
	/**
	 * Runs on a worker thread. It rejects the request early when there is no usable network, then
	 * posts the form and reads a JSON reply. It succeeds only when the HTTP status is 200 and
	 * "Result" is true. Any exception's message becomes the error text, and it finishes with
	 * exactly one message: 3 with that text or 4.
	 */
	@SuppressWarnings("deprecation")
	private void submitToServer()
	{
		String strReturn="";
		// The message and bundle are created up front so that both early network returns and the
		// final report can send them.
		Message msg = WorkPlanEdit.this.processHandler.obtainMessage();
		Bundle data = new Bundle();
		NetworkInfo activeInfo = sockMan.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active.
		if (activeInfo == null) {
			msg.what = 3;
			data.putString("signInInfo","网络连接不可用，请稍后再试");
			msg.setData(data);msg.sendToTarget();return;
		}
		String netType = activeInfo.getTypeName();
		// Only a connected network whose type name, lowercased, is wifi, mobile or cellular is
		// accepted. Any other type is reported as unavailable, the same as no network.
		if (!activeInfo.isConnected() || (!netType.toLowerCase().equals("wifi") 
				&& !netType.toLowerCase().equals("mobile")
				&& !netType.toLowerCase().equals("cellular"))) {
			msg.what = 3;
			data.putString("signInInfo","网络连接不可用，请稍后再试");
			msg.setData(data);msg.sendToTarget();return;
		}
		
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream os = null;
		boolean result=false;
		try {
			URL url = new URL(ConfigHelper.getServerWebRoot(this)+this.getResources().getString(R.string.server_add_work_plan_handler)+"?key="+ConfigHelper.getAppClientAccessServerKey()
					+"&uid="+CurrentUser.getUserId());
			// ConfigHelper decides between HTTP and HTTPS. With HTTPS, the server_real_https
			// string decides whether the ToolHelper host setup and the DO_NOT_VERIFY hostname
			// verifier are applied. The same block is repeated in both download methods.
			if(ConfigHelper.getUseHttps(this)){
				if(!Boolean.parseBoolean(this.getString(R.string.server_real_https))){
					ToolHelper.trustAllHosts();
				}
				if(Boolean.parseBoolean(this.getString(R.string.server_real_https))){
					conn=(HttpsURLConnection) url.openConnection();
				}else{
					conn=(HttpsURLConnection) url.openConnection();
					((HttpsURLConnection) conn).setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
			}else{
				conn=(HttpURLConnection) url.openConnection();
			}
			// Timeouts are stored in string resources as seconds and multiplied by 1000 for
			// milliseconds. A non-numeric value throws, and the catch below reports it.
			conn.setConnectTimeout(Integer.parseInt(this.getString(R.string.chat_upload_connection_timeout)) * 1000);
			conn.setReadTimeout(Integer.parseInt(this.getString(R.string.chat_upload_read_timeout)) * 1000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			// The boundary "+++++" must match the literal framing below: "--+++++", CRLF, the
			// disposition line, a blank line, the JSON, then the footer "\r\n--+++++--\r\n".
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=+++++");
			StringBuilder jsonSb=new StringBuilder();
			JSONObject body = new JSONObject();
			byte[] bmultipartHead,bmultipartFoot;
			jsonSb.append("--");jsonSb.append("+++++");
			jsonSb.append("\r\n");
			jsonSb.append("Content-Disposition: form-data; name=\""+"addWorkPlanParam"+"\";");
			jsonSb.append("\r\n");
			jsonSb.append("\r\n");
			body.put("EditPlanId", this.generatedWorkPlanId);
			body.put("WorkName", txtWorkName.getText().toString());
			body.put("WorkStart", txtStartDate.getText().toString());
			body.put("WorkEnd", txtEndDate.getText().toString());
			body.put("WorkType", currentSelectedWorkType);
			body.put("Chk1", chk1.isChecked()?1:0);
			body.put("Chk2", chk2.isChecked()?1:0);
			body.put("Chk3", chk3.isChecked()?1:0);
			body.put("Chk4", chk4.isChecked()?1:0);				
			body.put("WorkContent", txtWorkContent.getText().toString());
			body.put("GroupId", CurrentUser.getUserDepId());
			// Drops the trailing comma, so "7,9," is sent as "7,9". An empty selection is sent as
			// "".
			body.put("SendToUserIds", checkedPersons.equals("")?"":checkedPersons.substring(0,checkedPersons.length()-1));
			
			jsonSb.append(body.toString());
			bmultipartHead = jsonSb.toString().getBytes("UTF-8");
			bmultipartFoot = ("\r\n--+++++--\r\n").getBytes("UTF-8");
			// The output stream is closed before the response code is read.
			conn.connect();
			try {
				os = conn.getOutputStream();
				os.write(bmultipartHead);
				os.write(bmultipartFoot);
				os.flush();
			} finally {
				DownloadHelper.safeClose(os);
			}

			// For error statuses HttpURLConnection.getInputStream throws. Those failures therefore
			// reach the catch block with the exception message rather than the server's ErrorMsg.
			int response = conn.getResponseCode();
			Log.d(TAG, "response code: " + response);
			Log.d(TAG, "response headers: "+conn.getHeaderFields());
			try 
			{   
		        in=conn.getInputStream();
	            // getContentLength is -1 when the length is unknown, so max keeps the initial
	            // buffer at least 1024 bytes.
	            ByteArrayOutputStream bos = new ByteArrayOutputStream( Math.max(1024,conn.getContentLength()));  
	            byte[] buf = new byte[ 1024];
	            int actualSize;
	            while(((actualSize=in.read(buf)) > 0))
	            	bos.write(buf,  0, actualSize);
	            strReturn = bos.toString("UTF-8");
			} 
			finally 
			{DownloadHelper.safeClose(in);}
			
			Log.d(TAG, "got response from server");
			// Logs at most the first 256 characters of the reply.
			Log.d(TAG, strReturn.substring(0, Math.min(256, strReturn.length())));
			JSONObject jsonReturn=new JSONObject(strReturn);
			// If the status is 200 but "Result" is false, or the status is not 200, the server's
			// ErrorMsg becomes the text. If that key is absent, getString throws and the exception
			// message is used instead.
			if(response==200&&jsonReturn.getBoolean("Result")){
				result=true;
				planId=String.valueOf(jsonReturn.getInt("NewPlanId"));
			}
			else
			{
				result=false;
				strReturn=jsonReturn.getString("ErrorMsg");
			}
		} catch (Exception e) {
			e.printStackTrace();
			strReturn=e.getMessage();
		}
		if(!result){
			msg.what = 3;
			data.putString("signInInfo",strReturn);			
		}
		else{
			msg.what = 4;
			data.putString("signInInfo","操作成功");
		}
		msg.setData(data);msg.sendToTarget();
	}
	/**
	 * Worker-thread request for the work-type list, sent as a fixed multipart part named
	 * downloadWorkPlanAddType. On success it appends each entry's V_Text and ValueID to the
	 * parallel lists and sends message 2. Otherwise it sends message 3, which unlocks the form
	 * with an empty spinner, and submit stays blocked while the type is 0.
	 */
	@SuppressWarnings("deprecation")
	private void downloadWorkType()
	{
		Boolean result=false;HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream os = null;
		try {
			URL url = new URL(ConfigHelper.getServerWebRoot(this)+this.getResources().getString(R.string.server_down_work_add_type_handler)+"?key="+ConfigHelper.getAppClientAccessServerKey()
					+"&uid="+CurrentUser.getUserId());
			if(ConfigHelper.getUseHttps(this)){
				if(!Boolean.parseBoolean(this.getString(R.string.server_real_https))){
					ToolHelper.trustAllHosts();
				}
				if(Boolean.parseBoolean(this.getString(R.string.server_real_https))){
					conn=(HttpsURLConnection) url.openConnection();
				}else{
					conn=(HttpsURLConnection) url.openConnection();
					((HttpsURLConnection) conn).setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
			}else{
				conn=(HttpURLConnection) url.openConnection();
			}
			conn.setConnectTimeout(Integer.parseInt(this.getString(R.string.chat_upload_connection_timeout)) * 1000);
			conn.setReadTimeout(Integer.parseInt(this.getString(R.string.chat_upload_read_timeout)) * 1000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=+++++");
			byte[] bmultipartHead,bmultipartFoot;
			bmultipartHead = ("--" + "+++++"
					+ "\r\n"
					+ "Content-Disposition: form-data; name=\""+"downloadWorkPlanAddType"+"\";"+"\r\n"
					+ "\r\n"
					+ "I"+"W"+"a"+"n"+"t"+"T"+"o"+"D"+"o"+"w"+"n"+"l"+"o"+"a"+"d"+"W"+"o"+"r"+"k"+"P"+"l"+"a"+"n"+"A"+"d"+"d"+"T"+"y"+"p"+"e"
					).getBytes("UTF-8");
			bmultipartFoot = ("\r\n--+++++--\r\n").getBytes("UTF-8");
			conn.connect();
			try {
				os = conn.getOutputStream();
				os.write(bmultipartHead);
				os.write(bmultipartFoot);
				os.flush();
			} finally {
				DownloadHelper.safeClose(os);
			}

			int response = conn.getResponseCode();
			Log.d(TAG, "response code: " + response);
			Log.d(TAG, "response headers: "+conn.getHeaderFields());
			String strReturn;
			try 
			{   
		        in=conn.getInputStream();
	            ByteArrayOutputStream bos = new ByteArrayOutputStream( Math.max(1024,conn.getContentLength()));  
	            byte[] buf = new byte[ 1024];
	            int actualSize;
	            while(((actualSize=in.read(buf)) > 0))
	            	bos.write(buf,  0, actualSize);
	            strReturn = bos.toString("UTF-8");
			} 
			finally 
			{DownloadHelper.safeClose(in);}
			
			Log.d(TAG, "got response from server");
			Log.d(TAG, strReturn.substring(0, Math.min(256, strReturn.length())));
			JSONObject jsonReturn=new JSONObject(strReturn);
			if(response==200&&jsonReturn.getBoolean("Result")){
				// The array is read through getString and re-parsed. org.json's getString returns
				// the array's JSON text, so this accepts both a nested array and an array encoded
				// as a string.
				JSONArray jsona = new JSONArray(jsonReturn.getString("lstWorkType"));
				JSONObject j_o;
			    for(int i=0;i<jsona.length();i++){
			    	j_o = jsona.getJSONObject(i);      
			    	lstWorkType.add(j_o.getString("V_Text"));
			    	lstWorkRealType.add(j_o.getInt("ValueID"));
			    }
			    result=true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Message msg = processHandler.obtainMessage();
		if (!result) {
			Bundle data = new Bundle();
			data.putString("signInInfo", "工作类型初始化失败");
			msg.setData(data);
			msg.what=3;
			msg.sendToTarget();
		}else{
			msg.what = 2;
			msg.sendToTarget();
		}
	}
	/**
	 * Worker-thread request for the plan being edited, identified by the pid query parameter. On
	 * success it keeps the whole reply in editValueObject for message 6. On failure it sends
	 * message 7 with the ErrorMsg or exception text, and that message closes the screen.
	 */
	@SuppressWarnings("deprecation")
	private void downloadWorkPlanEditValue()
	{
		Boolean result=false;
		String strReturn="";
		Bundle data = new Bundle();
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream os = null;
		try {
			URL url = new URL(ConfigHelper.getServerWebRoot(this)+this.getResources().getString(R.string.server_get_work_plan_edit_value_handler)+"?key="+ConfigHelper.getAppClientAccessServerKey()
					+"&uid="+CurrentUser.getUserId()+"&pid="+this.generatedWorkPlanId);
			if(ConfigHelper.getUseHttps(this)){
				if(!Boolean.parseBoolean(this.getString(R.string.server_real_https))){
					ToolHelper.trustAllHosts();
				}
				if(Boolean.parseBoolean(this.getString(R.string.server_real_https))){
					conn=(HttpsURLConnection) url.openConnection();
				}else{
					conn=(HttpsURLConnection) url.openConnection();
					((HttpsURLConnection) conn).setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
			}else{
				conn=(HttpURLConnection) url.openConnection();
			}
			conn.setConnectTimeout(Integer.parseInt(this.getString(R.string.chat_upload_connection_timeout)) * 1000);
			conn.setReadTimeout(Integer.parseInt(this.getString(R.string.chat_upload_read_timeout)) * 1000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=+++++");
			byte[] bmultipartHead,bmultipartFoot;
			bmultipartHead = ("--" + "+++++"
					+ "\r\n"
					+ "Content-Disposition: form-data; name=\""+"downloadWorkPlanValue"+"\";"+"\r\n"
					+ "\r\n"
					+ "I"+"W"+"a"+"n"+"t"+"T"+"o"+"D"+"o"+"w"+"n"+"l"+"o"+"a"+"d"+"W"+"o"+"r"+"k"+"P"+"l"+"a"+"n"+"V"+"a"+"l"+"u"+"e"
					).getBytes("UTF-8");
			bmultipartFoot = ("\r\n--+++++--\r\n").getBytes("UTF-8");
			conn.connect();
			try {
				os = conn.getOutputStream();
				os.write(bmultipartHead);
				os.write(bmultipartFoot);
				os.flush();
			} finally {
				DownloadHelper.safeClose(os);
			}

			int response = conn.getResponseCode();
			Log.d(TAG, "response code: " + response);
			Log.d(TAG, "response headers: "+conn.getHeaderFields());
			try 
			{   
		        in=conn.getInputStream();
	            ByteArrayOutputStream bos = new ByteArrayOutputStream( Math.max(1024,conn.getContentLength()));  
	            byte[] buf = new byte[ 1024];
	            int actualSize;
	            while(((actualSize=in.read(buf)) > 0))
	            	bos.write(buf,  0, actualSize);
	            strReturn = bos.toString("UTF-8");
			} 
			finally 
			{DownloadHelper.safeClose(in);}
			
			Log.d(TAG, "got response from server");
			Log.d(TAG, strReturn.substring(0, Math.min(256, strReturn.length())));
			JSONObject jsonReturn=new JSONObject(strReturn);
			if(response==200&&jsonReturn.getBoolean("Result")){
				editValueObject=jsonReturn;
			    result=true;
			}
			else{
				strReturn=jsonReturn.getString("ErrorMsg");
				result=false;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			result=false;
			strReturn=e.getMessage();
		}
		Message msg = processHandler.obtainMessage();
		if (!result) {
			msg.what = 7;
			data.putString("signInInfo",strReturn);
			msg.setData(data);
		}else{
			msg.what = 6;
		}
		msg.sendToTarget();
	}
	/**
	 * Opens a date picker that starts at the date already in textView, or today if the text is
	 * empty, and writes the chosen day back as yyyy-MM-dd.
	 */
	private void chooseDate(final TextView textView){
		//初始化日期对话框为当前日期或已选日期
		Calendar c = Calendar.getInstance();
		if(!textView.getText().toString().equals(""))
		{
			// The text is parsed by strToDate, so it has to be in yyyy-MM-dd form.
			c.setTime(strToDate(textView.getText().toString()));
		}
		DatePickerDialog datePickerDialog=new DatePickerDialog(this
				, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker dp, int year, int month,int dayOfMonth) {
				// DatePicker months are 0-based like Calendar's, so year, month and day pass
				// straight into c.set.
				c.set(year, month, dayOfMonth);
				String dateFormat="yyyy-MM-dd";
				SimpleDateFormat formatter = new SimpleDateFormat(dateFormat,Locale.CHINA);
				textView.setText(formatter.format(c.getTime()));
			}
		}
		, c.get(Calendar.YEAR)
		, c.get(Calendar.MONTH)
		, c.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.show();
	}
	/**
	 * Parses yyyy-MM-dd with a ParsePosition. In this form SimpleDateFormat returns null on
	 * failure instead of throwing, and ignores any text after the date.
	 */
	private Date strToDate(String strDate){
        SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd",Locale.CHINA);
        ParsePosition pos = new ParsePosition(0);
        return formatter.parse(strDate, pos); 
    }
	/**
	 * The Handler is created when the activity is constructed on the main thread, so handleMessage
	 * runs there. It is the only place the worker methods' results touch views.
	 */
	private Handler processHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			String strReturn;
			switch (msg.what) {
			// The spinner gets its adapter only after downloadWorkType has finished filling
			// lstWorkType. The value download then starts, with the progress dialog still showing.
			case 2:
				ArrayAdapter<String> TypeAdapter =  new ArrayAdapter<String>(WorkPlanEdit.this, 
						android.R.layout.simple_spinner_item,lstWorkType);
				TypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				mySpinner.setAdapter(TypeAdapter);
				MainActivity.cachedThreadPool.execute(new Runnable(){
					public void run(){
						downloadWorkPlanEditValue();
					}
				});
				break;
			// Copies the stored values into the form. Any missing or mistyped key throws a
			// JSONException, which ends in the toast-and-close path below.
			case 6:
				try {
					chk1.setChecked(editValueObject.getInt("Chk1")==1);
					chk2.setChecked(editValueObject.getInt("Chk2")==1);
					chk3.setChecked(editValueObject.getInt("Chk3")==1);
					chk4.setChecked(editValueObject.getInt("Chk4")==1);
					txtWorkName.setText(editValueObject.getString("Title"));
					txtWorkContent.setText(editValueObject.getString("ContentInfo"));
					txtStartDate.setText(editValueObject.getString("StartDate"));
					txtEndDate.setText(editValueObject.getString("EndDate"));			
					// The stored id string is kept as is. The code below and every sender strip
					// its last character, so it is treated like the picker's comma-ended format.
					checkedPersons=editValueObject.getString("SendToUserId");
					
					// Linear search that counts the entries before the match. For example, real
					// types [3,5,9] with a stored WorkType of 5 give selectType 1. With no match
					// the count equals the list size and no selection is made.
					int selectType=0;
					for(int ia:lstWorkRealType)
					{	
						if(ia==editValueObject.getInt("WorkType")) break;
						selectType++;
					}
					// Setting the selection fires onItemSelected, which is what sets
					// currentSelectedWorkType for a loaded plan.
					if(selectType<lstWorkRealType.size()) mySpinner.setSelection(selectType, true);
					if(!checkedPersons.equals("")){
						String lastUserIds=checkedPersons.substring(0,checkedPersons.length()-1);
						// Names come from the local DBManager store, not the server. They are
						// joined with "、", and the trailing separator is cut off.
						ArrayList<ColleagueInfo> listColleagues=DBManager.getInstance(WorkPlanEdit.this).queryColleagueByUserIds(lastUserIds);
						StringBuilder sb=new StringBuilder();
						for(int i=0;i<listColleagues.size();i++)
						{
							sb.append(listColleagues.get(i).realName);
							sb.append("、");
						}				
						txtChoosedPerson.setText(sb.length()>0?sb.toString().substring(0, sb.length() - 1):"");
					}
					
					btnOk.setVisibility(View.VISIBLE);
					btnChooseStartDate.setEnabled(true);btnChooseEndDate.setEnabled(true);txtWorkName.setEnabled(true);
					txtWorkContent.setEnabled(true);
					btnChoosedPerson.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(WorkPlanEdit.this, "工作计划加载失败", Toast.LENGTH_SHORT).show();
					WorkPlanEdit.this.setResult(RESULT_CANCELED);
					WorkPlanEdit.this.finish();
				}
				// Dismissed on both paths. On failure, finish has already been requested.
				mainPd.dismiss();
				break;
			// A recoverable error: this shows the text and unlocks the form so the user can change
			// the input or retry.
			case 3:
				mainPd.dismiss();
				strReturn=msg.getData().getString("signInInfo");
				Toast.makeText(WorkPlanEdit.this, strReturn, Toast.LENGTH_SHORT).show();
				btnOk.setVisibility(View.VISIBLE);
				btnChooseStartDate.setEnabled(true);btnChooseEndDate.setEnabled(true);txtWorkName.setEnabled(true);
				txtWorkContent.setEnabled(true);
				btnChoosedPerson.setVisibility(View.VISIBLE);
				break;
			// The plan could not be loaded, so the screen closes with RESULT_CANCELED instead of
			// offering an empty form.
			case 7:
				mainPd.dismiss();
				strReturn=msg.getData().getString("signInInfo");
				Toast.makeText(WorkPlanEdit.this, strReturn, Toast.LENGTH_SHORT).show();
				WorkPlanEdit.this.setResult(RESULT_CANCELED);
				WorkPlanEdit.this.finish();
				break;
			case 4:
				mainPd.dismiss();
				strReturn=msg.getData().getString("signInInfo");
				Toast.makeText(WorkPlanEdit.this, strReturn, Toast.LENGTH_LONG).show();
				// The follow-up steps run only when the server returned a NewPlanId other than 0.
				if(!planId.equals("0"))
				{
					if(!checkedPersons.equals("")){
						//去掉末尾的逗号
						String sendToUsers=checkedPersons.substring(0,checkedPersons.length()-1);
						String myDisplayName=CurrentUser.getUserRealName();//获取当前用户显示名称
						myDisplayName+="更新了任务计划。";
						// The command text joins four fields with '#': the command name, the plan
						// id, the current user id, and the display name followed by the update
						// note.
						OfflineMsgHelper.sendCmdBroadCast(WorkPlanEdit.this, sendToUsers, "ReceiveAddWorkPlanLogTask#"+planId+"#"+CurrentUser.getUserId()+"#"+myDisplayName);
					}
					//更新菜单模块显示的数量设置项
					OfflineMsgHelper.updateWorkModuleNum(WorkPlanEdit.this, 1, 3);
					//更新首页模块显示的数量设置项
					OfflineMsgHelper.updateHomePageNum(WorkPlanEdit.this, 2, 3);
				}
				// RESULT_OK is returned even when the follow-up steps were skipped, because the
				// update itself succeeded.
				WorkPlanEdit.this.setResult(RESULT_OK);
				WorkPlanEdit.this.finish();
				break;
			// Locks the form during any request by hiding the submit and person buttons and
			// disabling the date rows and text fields. The checkboxes and spinner stay enabled.
			case 0:
				mainPd.show();
				btnOk.setVisibility(View.GONE);btnChooseStartDate.setEnabled(false);
				btnChooseEndDate.setEnabled(false);
				txtWorkName.setEnabled(false);				
				txtWorkContent.setEnabled(false);
				btnChoosedPerson.setVisibility(View.GONE);
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Handles only a successful return from the person picker (request 1001). "chooseList" holds
	 * ColleagueListItem objects. For example, names A and B with ids 7 and 9 give the display
	 * "A、B" and checkedPersons "7,9,". An empty array clears both, and a cancel leaves them
	 * unchanged.
	 */
	@Override
	protected void  onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode==1001&&resultCode==RESULT_OK) 
		{
			Object[] res=(Object[])data.getSerializableExtra("chooseList");
			StringBuilder txtSb=new StringBuilder();
			StringBuilder constSb=new StringBuilder();
			for(Object oi:res)
			{
				ColleagueListItem cli=(ColleagueListItem)oi;
    			txtSb.append(cli.getName());
    			txtSb.append("、");
    			constSb.append(cli.getUserId());
    			constSb.append(",");
			}		
			if(res.length!=0)
			{
				checkedPersons=constSb.toString();
				txtChoosedPerson.setText(txtSb.toString().substring(0, txtSb.length() - 1));
			}
			else
			{
				checkedPersons="";
				txtChoosedPerson.setText("");
			}
        } 
	}
	/**
	 * The first press of the back key, with repeat count 0, closes the screen as a cancel, like
	 * the back button. Every other key, including held-back repeats, returns false without calling
	 * super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){  
	    if (keyCode == KeyEvent.KEYCODE_BACK  
	            && event.getRepeatCount() == 0){  
	        WorkPlanEdit.this.setResult(RESULT_CANCELED);
			WorkPlanEdit.this.finish();
	        return true;  
	    }  
	    return false;  
	} 
}
