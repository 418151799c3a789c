/*
 * Dialog-style activity that asks for a group name and returns it as "groupName" with RESULT_OK.
 * The field is pre-filled from "oldGroupName" when the caller supplies it. Cancel returns
 * RESULT_CANCELED with no data.
 */
package net.pelvonia.android.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import gov.melvono.dx.oa.demo.R;

public class InputCustomGroupNameDialog  extends Activity {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_group_name_dialog);
        
        // Showing the keyboard on open, together with the focus and cursor below, lets the user
        // type at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        final EditText txtName=(EditText)findViewById(R.id.et_groupname);
        txtName.requestFocus();//获取焦点
        txtName.setCursorVisible(true);//获取光标
        
        String olgGroupName=getIntent().getStringExtra("oldGroupName"); 
        // Without the extra, the field starts empty.
        if(olgGroupName!=null){
        	txtName.setText(olgGroupName);
        }
        
        Button btnOK=(Button)findViewById(R.id.btnOk);
        btnOK.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//判断是否输入了群组名称
				if(txtName.getText().toString().equals("")){
					Toast.makeText(InputCustomGroupNameDialog.this, "请输入群组名称", Toast.LENGTH_LONG).show();
				}else{
					Intent resIntent=new Intent();
					resIntent.putExtra("groupName", txtName.getText().toString());
			        setResult(RESULT_OK, resIntent);  
			        finish();
				}
			}
        });
        
        // Cancel sets no extras, so the caller must not read "groupName" on RESULT_CANCELED.
        Button btnCancle=(Button)findViewById(R.id.btnCancle);
        btnCancle.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
        });
    }
	
}
