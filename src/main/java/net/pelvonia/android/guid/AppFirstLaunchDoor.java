package net.pelvonia.android.guid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import net.pelvonia.android.main.MainActivity;

/**
 * The door out of the first-launch guide: brings the app's start page (MainActivity) back to the
 * front and closes itself.
 */
public class AppFirstLaunchDoor extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}
}
