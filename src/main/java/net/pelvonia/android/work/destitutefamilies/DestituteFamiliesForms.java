/*
 * Hosts the Cordova page for one form of a household record. It builds the page URL from the
 * workId, formId and formName string extras, the current user id and the isSee flag, then loads
 * it. Pressing back finishes with RESULT_CANCELED.
 */
package net.pelvonia.android.work.destitutefamilies;

import android.os.Bundle;
import android.view.KeyEvent;

import net.pelvonia.android.domain.CurrentUser;

import org.apache.cordova.CordovaActivity;

public class DestituteFamiliesForms extends CordovaActivity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		super.init();		
		
		final StringBuilder url = new StringBuilder();
		// isSee defaults to 0 when the extra is absent. A missing string extra is appended as the
		// text null, and no value is URL-encoded.
		url.append("file:///android_asset/www/androidgovoa/destitutefamiliesForms.html?workId=")
		   .append(getIntent().getStringExtra("workId"))
		   .append("&formId=").append(getIntent().getStringExtra("formId"))
		   .append("&formName=").append(getIntent().getStringExtra("formName"))
		   .append("&uid=").append(CurrentUser.getMapUserId())
		   .append("&isSee=").append(getIntent().getIntExtra("isSee", 0));
		super.loadUrl(url.toString());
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
