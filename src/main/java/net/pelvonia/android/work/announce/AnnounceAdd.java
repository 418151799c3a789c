/*
 * Activity for writing and publishing a new announcement. On creation it starts a background
 * request of kind "TypeList" that fills the type spinner and the parallel list of type codes. The
 * share field opens a person chooser, and the chosen user ids are kept in checkedPersons.
 * Submitting first checks that the title and body are filled in, asks for confirmation, and then
 * sends the JSON from getParam as kind "AddAnnounce". Both requests use AnnounceTask and report
 * back through a result code that onPostExecute acts on. After a successful publish the activity
 * updates counters, sets RESULT_OK, finishes and broadcasts a command to the receivers.
 */
package net.pelvonia.android.work.announce;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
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

import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.work.plan.ChoosePersonOrGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知公告添加
 * 
 */
public class AnnounceAdd extends Activity implements AdapterView.OnItemSelectedListener {
	private EditText etTitle;	//标题编辑
	private EditText etInfo;	//正文编辑
	private EditText etShare;	//分享人编辑框
	/**
	 * Type codes at the same positions as the spinner's display texts; null until the type list
	 * has loaded.
	 */
	private List<Integer> typeIntList;			//类型编码
	private Spinner typeSpinner;
	/**
	 * Set on the background thread by a successful AddAnnounce response and read in onPostExecute
	 * for the broadcast.
	 */
	private String announceId;

	/**
	 * Comma-terminated user ids such as "5,9,"; an empty string means that no one was chosen.
	 */
	private String checkedPersons = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu3_announce_add);
		/* 软键盘默认隐藏，弹出时平移窗口 */
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		ImageButton back = (ImageButton)findViewById(R.id.btn_back);
		back.setOnTouchListener(ToolHelper.TouchDark);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    finish();
			}

		});

		typeSpinner = (Spinner) findViewById(com.evtania.app.R.id.spinner);
		
		// The task constructor calls execute() itself, so this single line starts the type-list
		// download; the first argument is sent as the AnnounceParam form field.
		new AnnounceTask("TypeListParam","TypeList");
		
		findViewById(R.id.tv_submit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		
		etTitle = (EditText)findViewById(R.id.et_announce_title); //标题
		etInfo = (EditText)findViewById(R.id.et_announce_info); //正文
		etShare = (EditText)findViewById(R.id.tv_share); //分享人
		etShare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AnnounceAdd.this,ChoosePersonOrGroup.class);
				ConfigHelper.setCurrentUserChoosePersonRenderMethod(AnnounceAdd.this);
				// The current selection is passed so the chooser can start from it; the result
				// returns under request code 1001.
				intent.putExtra("checkPerson",checkedPersons);
				intent.putExtra("canNoChoose",true);
				startActivityForResult(intent, 1001);
			}
		});
		
	}
	
	 @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
	        // Only a result for the chooser request with RESULT_OK is handled, so cancelling keeps
	        // the previous selection.
	        if(requestCode==1001 && resultCode==RESULT_OK){
	            //接收返回的数据
	        	Object[] result =  (Object[])data.getSerializableExtra("chooseList");	
	    		if(result.length>0){
	    			// Names are joined with 、 and ids with commas. For items (A, 5) and (B, 9)
	    			// this gives "A、B、" and "5,9,"; the last character is then cut from the names
	    			// and 、 is replaced, which shows "A,B".
	    			StringBuilder embodyName = new StringBuilder();
	    			StringBuilder embodyUserId = new StringBuilder();
	    			for (Object item : result){
	    				ColleagueListItem le = (ColleagueListItem) item;
	    				embodyName.append(le.getName())
	    				.append("、");
	    				embodyUserId.append(le .getUserId())
	    				.append(",");
	    			}

	    			// The trailing comma is kept here and in the ShareMan parameter; it is removed
	    			// only before the broadcast.
	    			checkedPersons = embodyUserId.toString();
	    			etShare.setText(embodyName.toString().substring(0, embodyName.length() - 1).replaceAll("、", ","));
	    		}else{
	    			etShare.setText("");
	    			checkedPersons = "";
	    		}
	        }
		}

	 /**
	  * 新建通知公告提交按钮开始事件
	  */
	private void submit(){
	    // Only an exactly empty string is rejected, so a title or body made of spaces passes.
	    if(etTitle.getText().toString().equals("")){
	        Toast.makeText(AnnounceAdd.this, "通知公告标题不能为空！", Toast.LENGTH_SHORT).show();
	        return;
        }else if(etInfo.getText().toString().equals("")){
	        Toast.makeText(AnnounceAdd.this, "通知公告内容不能为空！", Toast.LENGTH_SHORT).show();
	        return;
        }
		showDialog(AnnounceAdd.this);
    }
	
	/**
	 * The parameters are built when the confirm button is clicked, so they reflect the fields at
	 * that moment; the neutral button with a null listener only closes the dialog.
	 */
	private void showDialog(Context context){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.icon);
		builder.setTitle("确定发布通知公告？");
		builder.setMessage("发布后无法撤销，请谨慎操作。");
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						new AnnounceTask(getParam(),"AddAnnounce");
					}
				});
		builder.setNeutralButton("取消", null);
		builder.show();
	}
	    	    
	 /**
	  * Builds the AnnounceParam JSON. "Type" is added only when the type list has loaded and the
	  * spinner position is inside it; for example, position 2 with codes [3, 7, 9] sends Type 9,
	  * and if the type list failed to load, Type is left out.
	  */
	 public String getParam(){
			JSONObject jo = new JSONObject();
			try {
				jo.put("Title",etTitle.getText().toString());
				jo.put("Info",etInfo.getText().toString());
				if(typeIntList!=null && typeSpinner.getSelectedItemPosition()>=0 && typeIntList.size()>typeSpinner.getSelectedItemPosition()){
					jo.put("Type",typeIntList.get(typeSpinner.getSelectedItemPosition()));
				}
				jo.put("ShareMan",checkedPersons);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return jo.toString();
	 }
	 
	    /**
	     * Registered only after the adapter is set, whose item layout is a TextView, and it colors
	     * the selected text black.
	     */
	    @Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
	    	((TextView)view).setTextColor(Color.BLACK);     
	    }
	 
	   @Override
	  public void onNothingSelected(AdapterView<?> parent) {
	    }

		/**
		 * resultCode -1 means no usable network, 0 a failed request, 1 a loaded type list and 2 a
		 * successful publish.
		 */
		class ResultSet{
			int resultCode = -1;
			List<String> typeList;
			List<Integer> typeIntList;
		}
	    
		class AnnounceTask extends AsyncTask<Void, Void, ResultSet> {
			
			ProgressDialog mainPd;
			String kind;
			String announceParam = "";
			
			/**
			 * Execution starts from the constructor, so each instance runs once and must be
			 * created on the UI thread, as AsyncTask requires.
			 */
			protected AnnounceTask(String param,String kind){
				this.announceParam = param;
				this.kind = kind;
				execute();
			}
			
			@Override
			protected void onPreExecute() {
				// Only publishing shows a progress dialog; the type list loads silently, which
				// leaves mainPd null.
				if(kind.equals("AddAnnounce")){
					mainPd = new ProgressDialog(AnnounceAdd.this);
					mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mainPd.setMessage("正在提交数据，请稍候...");
					mainPd.show();
				}
			}

			@Override
			protected ResultSet doInBackground(Void... params) {
				return doAnnounceTask(kind);
			}

			@Override
			protected void onPostExecute(ResultSet result) {
				if (mainPd != null) {
					mainPd.dismiss();
				}
				// A publish whose response lacks a usable AnnounceId stays at code 0 and shows the
				// server-error message.
				switch(result.resultCode){
				case -1:
					Toast.makeText(AnnounceAdd.this, "网络连接不可用，请稍后再试！", Toast.LENGTH_SHORT).show();
					break;
				case 0:
					Toast.makeText(AnnounceAdd.this, "服务器异常，操作失败！", Toast.LENGTH_SHORT).show();
					break;
				case 1:
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(AnnounceAdd.this, android.R.layout.simple_spinner_item, result.typeList); 
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					typeSpinner.setAdapter(adapter);				
					typeSpinner.setOnItemSelectedListener(AnnounceAdd.this); // 添加事件监听
					typeIntList = result.typeIntList;
					break;
				case 2:
					Toast.makeText(AnnounceAdd.this, "发布成功！", Toast.LENGTH_SHORT).show();
					OfflineMsgHelper.updateWorkModuleNum(AnnounceAdd.this, 2, 3);
					OfflineMsgHelper.updateHomePageNum(AnnounceAdd.this, 1, 3);
					setResult(RESULT_OK);
					// finish() only schedules the close, so the broadcast below still runs.
					finish();
					String receivers = "";
					// With no one chosen, the receivers are every colleague id except the current
					// user's, as returned by DBManager.
					if (checkedPersons == null || checkedPersons.equals("")){
						receivers = DBManager.getInstance(AnnounceAdd.this).queryAllColleagueIdExceptSelf();
					}else{
						receivers = checkedPersons;
					}
					//当接收者以逗号结束时去掉逗号
					if (receivers.endsWith(",")){
						receivers = receivers.substring(0, receivers.length() - 1);
					}
					// The command text is "ReceiveAnnounceTask#" followed by the id stored at the
					// publish step, or by nothing if that id is null.
					OfflineMsgHelper.sendCmdBroadCast(AnnounceAdd.this, receivers , "ReceiveAnnounceTask#"+ (announceId != null ? announceId : ""));
					break;
				}
				
			}
			
			/**
			 * The argument is the request kind, which is sent in the URL as kind=. The code stays
			 * -1 when there is no active network, when it is not connected, or when its type name
			 * is not wifi, mobile or cellular.
			 */
			private ResultSet doAnnounceTask(String param){
				ResultSet result = new ResultSet();
				ConnectivityManager conMan = (ConnectivityManager)AnnounceAdd.this.getSystemService(
			               Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = conMan.getActiveNetworkInfo();
				if (info == null)
					return result;
				
				String type = info.getTypeName();
				if (!info.isConnected() || !(type.toLowerCase().equals("wifi") || type.toLowerCase().equals("mobile")
						|| type.toLowerCase().equals("cellular")))
					return result;
				
				try {
					// Set to 0 before any I/O, so that any exception from here on reports a server
					// error rather than a network error.
					result.resultCode = 0;
					URL url = new URL(ConfigHelper.getServerWebRoot(AnnounceAdd.this) + getString(R.string.server_download_announce_other_handler) + "?" + "key=" + ConfigHelper.getAppClientAccessServerKey()+ "&uid=" + CurrentUser.getUserId() + "&kind="+param);
					HttpURLConnection conn = null;
					if(ConfigHelper.getUseHttps(AnnounceAdd.this)){
						if(!Boolean.parseBoolean(getString(R.string.server_real_https))){
							ToolHelper.trustAllHosts();
						}
						HttpsURLConnection httpsConn = (HttpsURLConnection)url.openConnection();
						if(!Boolean.parseBoolean(getString(R.string.server_real_https))){
							httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
						}
						conn = httpsConn;
					}
					else{
						conn = (HttpURLConnection)url.openConnection();
					}
					
					// The string resources hold seconds, and they are turned into milliseconds;
					// for example, "30" becomes 30000. A value that is not a number throws and
					// ends with code 0.
					int timeout = Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000;
					conn.setConnectTimeout(timeout);
					timeout = Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000;
					conn.setReadTimeout(timeout);
					
					conn.setDoInput(true);	            
		            conn.setDoOutput(true);
		            conn.setUseCaches(false);
		            conn.setRequestMethod("POST");
		            final String BOUNDARY = "+++++";
		            
		            conn.setRequestProperty("Content-Type",
	                        "multipart/form-data; boundary=" + BOUNDARY);
		            
		            // The body is a single multipart field named AnnounceParam that holds the
		            // JSON, followed by the closing boundary.
		            String CONFIG_START = "--" + BOUNDARY + "\r\n"
		                    + "Content-Disposition: form-data; name=\"AnnounceParam\";\r\n" + "\r\n" + announceParam;
		            String CONFIG_END = "\r\n--" + BOUNDARY + "--" + "\r\n";
		            
		            byte[] config_start_Code = CONFIG_START.getBytes("UTF-8");
		            byte[] end_Code = CONFIG_END.getBytes("UTF-8");
		            conn.connect();
		            
		            OutputStream ds = null;
		            try {
		            	ds = conn.getOutputStream();
		                ds.write(config_start_Code);
		                ds.write(end_Code);
		                ds.flush();
		            } finally{
		            	DownloadHelper.safeClose(ds);  
		            }
		            
		            // For an error status, getInputStream below throws, so the catch leaves code
		            // 0.
		            int code = conn.getResponseCode();
		            String responseString = ""; 
		            InputStream readFrom = null;
		            try{
		            	readFrom = conn.getInputStream();
		            	ByteArrayOutputStream bos = new ByteArrayOutputStream(
		            			Math.max(1024, conn.getContentLength()));
		            	byte[] buffer = new byte[1024];
		            	int read;
		            	while ((read = readFrom.read(buffer)) > 0) {
		            		bos.write(buffer, 0, read);
		            	}
		            	responseString = bos.toString("UTF-8");
		            }
		            finally{
		            	DownloadHelper.safeClose(readFrom); 
		            }

					// A body that is not valid JSON throws here, which also ends with code 0.
					JSONObject ojb = new JSONObject(responseString);
					// The request counts only when the HTTP status is 200 and the JSON "Result"
					// field is true.
					if (code == 200 && ojb.getBoolean("Result")) {
						if(param.equals("TypeList")){
							result.typeList = new ArrayList<String>();
							result.typeIntList = new ArrayList<Integer>();
							// Each element adds its V_Text and V_Code at the same index, so a
							// spinner position maps straight to a type code.
							JSONArray ja = ojb.getJSONArray("AnnounceKindList");
							for(int i=0;i<ja.length();i++){
								result.typeList.add(ja.getJSONObject(i).getString("V_Text"));
								result.typeIntList.add(ja.getJSONObject(i).getInt("V_Code"));
							}
							result.resultCode = 1;
						}else if(param.equals("AddAnnounce")){
							// getString throws when the key is missing; an empty id or "0" leaves
							// the code at 0.
							announceId = ojb.getString("AnnounceId");
							if (announceId != null && !announceId.equals("") && !announceId.equals("0")){
								result.resultCode = 2;
							}
						}
					}
				} catch (Exception e) {
					// 请求失败时保留已设置的结果码
				}
				
				return result;
			}
			
		}
}
