/*
 * Hosts the Cordova page for creating a new work audit and passes only the current user id in its
 * query string. Pressing back finishes the activity and reports RESULT_CANCELED to the caller.
 */
package net.pelvonia.android.work.audit;

import android.os.Bundle;
import android.view.KeyEvent;

import net.pelvonia.android.domain.CurrentUser;

import org.apache.cordova.CordovaActivity;

public class WorkAuditNew extends CordovaActivity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		super.init();		
		super.loadUrl("file:///android_asset/www/androidgovoa/workAuditNew.html?uid=" + CurrentUser.getMapUserId());
	}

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
