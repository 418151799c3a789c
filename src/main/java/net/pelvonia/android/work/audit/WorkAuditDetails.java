/*
 * Hosts a Cordova web page with the details of one work item under audit. On creation it copies
 * the audit-related string extras from the launching intent into one JSON object and stores its
 * text through ConfigHelper. Only after that does it load the local details page, with the work id
 * and the current user id in the query string. Pressing back finishes the activity with
 * RESULT_CANCELED.
 */
package net.pelvonia.android.work.audit;

import android.os.Bundle;
import android.view.KeyEvent;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.utilities.ConfigHelper;

import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;

public class WorkAuditDetails extends CordovaActivity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		
		super.onCreate(savedInstanceState);
		// init must run after onCreate, so that the Cordova web view exists before loadUrl is
		// called at the end of this method.
		super.init();	
		
		try 
		{
			JSONObject auditParam = new JSONObject();
			// getStringExtra returns null for a missing extra, and JSONObject.put with a null
			// value removes the key, so absent extras are left out of the JSON rather than stored
			// as null.
			auditParam.put("workId",getIntent().getStringExtra("workId"));
			auditParam.put("workName",getIntent().getStringExtra("workName"));
			auditParam.put("currentNodeName",getIntent().getStringExtra("currentNodeName"));
			auditParam.put("workCurrentState",getIntent().getStringExtra("workCurrentState"));
			auditParam.put("currentSignId",getIntent().getStringExtra("currentSignId"));
			auditParam.put("currentNodeId",getIntent().getStringExtra("currentNodeId"));
			auditParam.put("flowId",getIntent().getStringExtra("flowId"));
			auditParam.put("flowName",getIntent().getStringExtra("flowName"));
			auditParam.put("flowNotifyId",getIntent().getStringExtra("flowNotifyId"));
			auditParam.put("currentOpState",getIntent().getStringExtra("currentOpState"));
			auditParam.put("chooseState",getIntent().getStringExtra("chooseState"));
			auditParam.put("chooseData",getIntent().getStringExtra("chooseData"));			
			auditParam.put("chooseDep",getIntent().getStringExtra("chooseDep"));			
			auditParam.put("canPass",getIntent().getStringExtra("canPass"));			
			auditParam.put("steps",getIntent().getStringExtra("steps"));		
			
			if(getIntent().hasExtra("defaultUsers"))
			{
				auditParam.put("defaultUsers",getIntent().getStringExtra("defaultUsers"));				
			}
			
			ConfigHelper.setWorkAuditParam(this, auditParam.toString());
			
		}
		catch (Exception e) 
		{
			// A JSON failure is only logged. The page below still loads, though the stored
			// parameters may then be missing or stale.
			e.printStackTrace();
		}
		// String concatenation turns a missing workId extra into the literal text null in the
		// query.
		super.loadUrl("file:///android_asset/www/androidgovoa/workAuditDetails.html?workId=" + getIntent().getStringExtra("workId") + "&uid=" + CurrentUser.getMapUserId());

	}
	
	
	/**
	 * Back is consumed here so that the caller always gets RESULT_CANCELED; all other keys get the
	 * default Cordova handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if((keyCode == KeyEvent.KEYCODE_BACK))
		{
			CloseAndReturn();
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	private void CloseAndReturn()
	{
		setResult(RESULT_CANCELED, null);
		this.finish();
	}
}
