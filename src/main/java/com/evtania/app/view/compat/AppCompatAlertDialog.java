/*
 * Builds AppCompat alert dialogs: a plain message with one button, and a password prompt. The
 * prompt's buttons report back by posting messages to a Handler the caller supplies, not through a
 * callback, so the answer arrives on that handler's thread and must be told apart by its what
 * code.
 */
package com.evtania.app.view.compat;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

public class AppCompatAlertDialog {

    /**
     * The dialog is shown at once and not returned, so a caller cannot dismiss it later; a null
     * positiveListener just closes the dialog when tapped.
     */
    public static void showAlert(Context context, String title, String message, String positiveText,
                                 DialogInterface.OnClickListener positiveListener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveListener)
                .show();
    }

    /**
     * Asks for a password. The handler gets what 0 with the input under "Password" in its data,
     * or what 1 when cancelled.
     */
    public static void showPasswordAlert(Context context, String title, Handler handler) {
        showPasswordAlert(context, title, null, handler);
    }

    /**
     * As above, with a third button (neutralText, when not null) that answers what -1.
     */
    public static void showPasswordAlert(Context context, String title, String neutralText, final Handler handler) {
        // The masked field is the dialog's only content, and its text is read only when the
        // positive button is pressed.
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Not cancelable, so back presses and outside taps do not close it without a button
        // answer.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(input)
                .setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty field still sends what 0, with "" stored under "Password".
                        Message msg = handler.obtainMessage(0);
                        Bundle data = new Bundle();
                        data.putString("Password", input.getText().toString());
                        msg.setData(data);
                        msg.sendToTarget();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.sendEmptyMessage(1);
                    }
                });
        // Without neutral text the dialog has two buttons, and what -1 is never sent.
        if (neutralText != null) {
            builder.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.sendEmptyMessage(-1);
                }
            });
        }
        builder.show();
    }
}
