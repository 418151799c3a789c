/*
 * Collects the current, new and confirmation passwords and returns the new one to the calling
 * activity without changing it here. The OK listener checks the fields in a fixed order and stops
 * at the first failure with a toast. Only when all checks pass does it set RESULT_OK with the
 * "newPwd" extra and finish; Cancel finishes with RESULT_CANCELED.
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

import net.pelvonia.android.domain.CurrentUser;

public class ChangePasswordDialog extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password_dialog);
        // SOFT_INPUT_STATE_VISIBLE shows the keyboard when the window gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        EditText txtnowpd = (EditText) this.findViewById(R.id.et_nowpd);
        final EditText txtnewpd = (EditText) this.findViewById(R.id.et_newpd);
        final EditText txtcpd = (EditText) this.findViewById(R.id.et_confirmpd);

        // The anonymous listener can only capture final locals, so a final copy of the non-final
        // txtnowpd is made.
        final EditText txtnowpd2 = txtnowpd;
        txtnowpd.requestFocus();
        txtnowpd.setCursorVisible(true);

        Button btnOk = (Button) this.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (txtnowpd2.getText().toString().equals("")) {
                    Toast.makeText(ChangePasswordDialog.this, "请输入现有密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The check is against the password held in CurrentUser, with no server call. A
                // mismatch clears all three fields.
                if (!txtnowpd2.getText().toString().equals(CurrentUser.getUserPassword())) {
                    Toast.makeText(ChangePasswordDialog.this, "现有密码输入错误，请重新输入", Toast.LENGTH_SHORT).show();
                    txtnowpd2.setText("");
                    txtnewpd.setText("");
                    txtcpd.setText("");
                    return;
                }
                if (txtnewpd.getText().toString().equals("")) {
                    Toast.makeText(ChangePasswordDialog.this, "请输入新设密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (txtcpd.getText().toString().equals("")) {
                    Toast.makeText(ChangePasswordDialog.this, "请输入确认密码", Toast.LENGTH_SHORT).show();
                    return;
                }

                // A mismatch clears the new and confirmation fields but keeps the current
                // password, which has already been verified.
                if (!txtnewpd.getText().toString().equals(txtcpd.getText().toString())) {
                    Toast.makeText(ChangePasswordDialog.this, "两次密码输入不一致，请重新输入", Toast.LENGTH_SHORT).show();
                    txtnewpd.setText("");
                    txtcpd.setText("");
                    return;
                }
                Intent result = new Intent();
                // The caller reads the new password from the "newPwd" extra in onActivityResult.
                result.putExtra("newPwd", txtnewpd.getText().toString());
                setResult(RESULT_OK, result);
                ChangePasswordDialog.this.finish();
            }
        });
        Button btnCancle = (Button) this.findViewById(R.id.btnCancle);
        btnCancle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel sets RESULT_CANCELED explicitly, so the caller gets no extras.
                setResult(RESULT_CANCELED);
                ChangePasswordDialog.this.finish();
            }
        });
    }
}
