/*
 * Shows a password prompt as its own activity and reports the outcome through the activity result.
 * Pressing OK returns RESULT_OK only when the typed text, lowercased, equals a fixed string.
 * Pressing cancel returns RESULT_CANCELED.
 */
package net.pelvonia.android.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import gov.melvono.dx.oa.demo.R;

/**
 * 密码对话框
 * @Description: 提供了一个自定义的密码验证框
 */
public class DeleteAndAddValidPointDialog extends Activity {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delete_and_add_valid_point_dialog);
        
        // 强行打开软键盘
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // The field is final so the OK listener below can read it. Focus and a visible cursor pair
        // with the forced-open keyboard so typing can start at once.
        final EditText txtPass = (EditText)findViewById(R.id.et_password);
        //强行获得焦点。
        txtPass.requestFocus();
        txtPass.setCursorVisible(true);
        
        
        // 确定按钮
        Button btnOK = (Button)findViewById(R.id.btnOk);
        btnOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Empty input shows a prompt and keeps the dialog open, so the caller gets no
				// result until OK succeeds or cancel is pressed.
				if (txtPass.getText().toString().equals("")) {
					Toast.makeText(DeleteAndAddValidPointDialog.this, "请输入密码", Toast.LENGTH_LONG).show(); 
					return;
				}
				
				// Lowercasing before the compare makes letter case in the input irrelevant. Any
				// mismatch shows an error toast and leaves the dialog open for another try.
				if (!txtPass.getText().toString().toLowerCase().equals("13800000000")) {
					Toast.makeText(DeleteAndAddValidPointDialog.this, "密码错误", Toast.LENGTH_LONG).show(); 
					return;
				}
				
				// The result is set before finish so the calling activity receives RESULT_OK in
				// its result callback.
				setResult(RESULT_OK);
				finish();
			}
		});

        // 取消按钮
        Button btnCancle = (Button)findViewById(R.id.btnCancle);
        btnCancle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

}
