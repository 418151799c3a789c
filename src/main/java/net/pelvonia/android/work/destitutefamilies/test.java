/*
 * Hosts a Cordova web view that shows the bundled test.html page. The back key closes it and
 * returns RESULT_CANCELED to the activity that started it, instead of the default back handling.
 */
package net.pelvonia.android.work.destitutefamilies;

import android.os.Bundle;
import android.view.KeyEvent;

import org.apache.cordova.CordovaActivity;

public class test extends CordovaActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.init();
		loadUrl("file:///android_asset/www/androidgovoa/"+"test.html");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			CloseAndReturn();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}

	}

	private void CloseAndReturn() {
		setResult(RESULT_CANCELED);
		finish();
	}
}
