/*
 * Asks the user to confirm logging out. Confirming closes this window, then the MainActivity and
 * AppMainFrame instances held in their static fields, and clears this app's notifications. The
 * other button, or any touch, just closes the dialog.
 */
package net.pelvonia.android.main;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import gov.melvono.dx.oa.demo.R;

/**
 * 用户登出确认窗口
 * @Description: 用户登出确认窗口
 */
public class ExitDialog extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exit_dialog);
		
		// 确认登出
		Button btnCancle = (Button)findViewById(R.id.exitBtn0);
		btnCancle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
				// Each main window is closed only if its static reference is set, so confirming
				// works even when one was never created.
				if (MainActivity.instance != null) {
					MainActivity.instance.finish();
				}

				if (AppMainFrame.instance != null) {
					AppMainFrame.instance.finish();
				}
				
				// cancelAll removes the notifications this app posted, so no status-bar entries
				// outlive the closed windows.
				NotificationManager notifyManager = (NotificationManager)ExitDialog.this.getSystemService(Context.NOTIFICATION_SERVICE);
				notifyManager.cancelAll();
			}
		});
		
		// 取消登出
		Button btnLogout = (Button)findViewById(R.id.exitBtn1);
		btnLogout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch event dismisses the dialog and is consumed; nothing else runs, so it acts like
        // cancelling.
        finish();
        return true;
    }
}
