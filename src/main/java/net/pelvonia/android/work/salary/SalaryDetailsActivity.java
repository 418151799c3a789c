/*
 * Shows one salary slip in a Cordova web view, passing the intent's salaryId and salaryDate into a
 * bundled HTML page, and closes with RESULT_CANCELED when Back is pressed.
 */
package net.pelvonia.android.work.salary;

import android.os.Bundle;
import android.view.KeyEvent;

import org.apache.cordova.CordovaActivity;

public class SalaryDetailsActivity extends CordovaActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.init();

		// If an extra is missing, string concatenation puts the text "null" into the URL.
		String salaryId=getIntent().getStringExtra("salaryId");
		String salaryDate=getIntent().getStringExtra("salaryDate");
		
		//根据传入的工资条ID和月份加载详情页面
		super.loadUrl("file:///android_asset/www/androidgovoa/salaryDetails.html?Key="+salaryId+"&title="+salaryDate);	
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Returning true consumes Back, so the default key handling never runs for it.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			CloseAndReturn();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void CloseAndReturn()
	{
		setResult(RESULT_CANCELED);
		finish();
	}
}
