/*
 * Shows the QR code screen for downloading the app, with labels pointing to the Android and iOS
 * codes. The back button closes the screen. The scan button opens the ZXing CaptureActivity.
 */
package net.pelvonia.android.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;

import gov.melvono.dx.oa.demo.R;

import net.pelvonia.android.utilities.ToolHelper;

public class ViewKembQrCode extends Activity {
	private final String TAG = "ViewKembQrCode";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_home_qrcode);

		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnTouchListener(ToolHelper.TouchDark);
		btnBack.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ViewKembQrCode.this.finish();
			}
		});

		ImageButton btnScan = (ImageButton) findViewById(R.id.btnScanQrCode);
		btnScan.setOnTouchListener(ToolHelper.TouchDark);
		btnScan.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ViewKembQrCode.this,
						CaptureActivity.class);
				startActivity(intent);

				// Finishing right after the scanner starts removes this screen from the back
				// stack, so leaving the scanner skips it.
				ViewKembQrCode.this.finish();
			}
		});

		TextView tvAndroid = (TextView) findViewById(R.id.tv_android);
		TextView tvIos = (TextView) findViewById(R.id.tv_ios);

		tvAndroid.setText("<<扫描下载Android版");
		tvIos.setText("扫描下载IOS版>>");
	}

	@Override
	protected void onDestroy() {
		// Requests a garbage collection before the activity is torn down; the system may ignore
		// the request.
		System.gc();
		super.onDestroy();
	}

}
