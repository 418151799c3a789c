/*
 * Shows a stamp's properties in a dialog built from a saved-state Bundle and lets the user edit,
 * delete or change the stamp's password. The constructor reads the session id, stamp data, image
 * id, page index, editability and settings from the Bundle. It fills the property table only when
 * the data and image id are present and the page index is 0 or more. Each button first disables
 * itself. If the stamp has a password, the button opens a prompt whose result comes back to a
 * PasswordHandle; if not, it goes straight to the matching Internal method. Every completed action
 * broadcasts a PDFStampContentEditEvent carrying the data, page index and image id under the
 * session id, then dismisses the dialog.
 */
package com.evtania.app.pdfkit.viewer.internal.views.stamps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evtania.app.R;
import com.evtania.app.pdf.PDFSettings;
import com.evtania.app.pdf.PDFStampCorrectionInfo;
import com.evtania.app.pdf.PDFStampData;
import com.evtania.app.pdfkit.viewer.internal.event.PDFSDKInternalEvent;
import com.evtania.app.pdfkit.viewer.internal.event.stamp.PDFStampContentEditEvent;
import com.evtania.app.pdfkit.viewer.internal.views.PDFInternalIntents;
import com.evtania.app.support.appcompat.SerializableSessionId;
import com.evtania.app.support.callback.DocumentsEvents;
import com.evtania.app.utils.StringUtils;
import com.evtania.app.view.compat.AppCompatAlertDialog;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;

public class StampPropertiesActivity extends AlertDialog {
    private LinearLayout mTableLayout;
    private Button mEditBtn;
    private Button mDeleteBtn;
    private Button mPasswordBtn;
    private boolean mEditable;

    private PDFStampData mData;
    private String mImageId;
    private int mPageIndex;
    private boolean mDeleteOverwrite;
    /**
     * This id is passed along with every broadcast this dialog sends.
     */
    private SerializableSessionId mSessionId;

    public StampPropertiesActivity(@NonNull Context context, Bundle savedInstanceState) {
        super(context);
        createView(savedInstanceState);
    }

    private void alert(String msg) {
        AppCompatAlertDialog.showAlert(getContext(), "警告", msg, "确定", null);
    }

    private void createView(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.rhmo_activity_stamp_properties, null);
        setView(view);
        setTitle("批注参数和属性");
        mTableLayout = view.findViewById(R.id.rhmo_custom_properties_table);
        mPasswordBtn = view.findViewById(R.id.rhmo_password_btn);
        mDeleteBtn = view.findViewById(R.id.rhmo_delete_btn);
        mEditBtn = view.findViewById(R.id.rhmo_edit_btn);
        mPasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button before acting blocks repeated taps. It stays disabled until
                // the dialog is dismissed or PasswordHandle turns it back on after a wrong
                // password or a cancel.
                mPasswordBtn.setEnabled(false);
                mPasswordBtn.setClickable(false);
                updatePassword();
            }
        });
        mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDeleteBtn.setEnabled(false);
                mDeleteBtn.setClickable(false);
                deleteStamp();
            }
        });
        mEditBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditBtn.setEnabled(false);
                mEditBtn.setClickable(false);
                editStamp();
            }
        });
        // With no Bundle nothing is read and no property rows are added.
        if (null != savedInstanceState) {
            mSessionId = savedInstanceState.getParcelable("SessionId");
            mData = savedInstanceState.getParcelable("StampData");
            mImageId = savedInstanceState.getString("ImageId");
            // The default of -1 when the key is absent keeps the table from being filled below.
            mPageIndex = savedInstanceState.getInt("PageIndex", -1);
            mEditable = savedInstanceState.getBoolean("Editable", false);
            PDFSettings settings = savedInstanceState.getParcelable("settings");
            if (null != settings) {
                // The flag is the inverse of the preserve-history setting, and it keeps its
                // default of false when no settings were saved.
                mDeleteOverwrite = !settings.isHistoricalStampsPreserved();
            }
            if (null != mData && mPageIndex > -1 && null != mImageId) {
                inflateView();
            }
        }
    }

    public PDFStampData getStampData() {
        return mData;
    }

    private void editStamp() {
        // The password check comes first. With a valid password the edit waits for PasswordHandle
        // type 1, which calls editStampInternal only when the entered password matches.
        if (StringUtils.validString(mData.getPassword())) {
            AppCompatAlertDialog.showPasswordAlert(getContext(), "请输入批注的密码", new PasswordHandle(this, 1));
        } else {
            editStampInternal();
        }
    }

    private void editStampInternal() {
        // The payload here is the same as for delete and update; only the event type and the
        // broadcast action differ.
        PDFStampContentEditEvent e = new PDFStampContentEditEvent(PDFStampContentEditEvent.Type.EDIT);
        e.setData(mData);
        e.setPageIndex(mPageIndex);
        e.setImageId(mImageId);
        PDFInternalIntents.broadcastSync(getContext(), PDFSDKInternalEvent.CONTENT_STAMP_EDIT, e, mSessionId);
        dismiss();
    }

    private void deleteStamp() {
        // This uses the same check as editing, but with type 2, so a matching password leads to
        // deleteStampInternal.
        if (StringUtils.validString(mData.getPassword())) {
            AppCompatAlertDialog.showPasswordAlert(getContext(), "请输入批注的密码", new PasswordHandle(this, 2));
        } else {
            deleteStampInternal();
        }
    }

    private void deleteStampInternal() {
        PDFStampContentEditEvent e = new PDFStampContentEditEvent(PDFStampContentEditEvent.Type.DELETE);
        e.setData(mData);
        e.setPageIndex(mPageIndex);
        e.setImageId(mImageId);
        PDFInternalIntents.broadcastSync(getContext(), PDFSDKInternalEvent.CONTENT_STAMP_DELETE, e, mSessionId);
        dismiss();
    }

    private void updatePassword() {
        // Changing the password takes two steps: type 3 checks the current password, then
        // updatePasswordInternal asks for the new one with type 4. A stamp without a password
        // skips the first step.
        if (StringUtils.validString(mData.getPassword())) {
            AppCompatAlertDialog.showPasswordAlert(getContext(), "请输入批注的原始密码", new PasswordHandle(this, 3));
        } else {
            updatePasswordInternal();
        }
    }

    /**
     * The prompt's second option sends message -1, which PasswordHandle turns into removing the
     * password.
     */
    private void updatePasswordInternal() {
        // Asking for new password
        AppCompatAlertDialog.showPasswordAlert(getContext(), "请输入新的密码", "不再使用密码", new PasswordHandle(this, 4));
    }


    private void doUpdatePassword(String newPassword) {
        // A null password, or any string validString rejects, is stored as an empty string, so the
        // update always writes a password value.
        if (StringUtils.validString(newPassword)) {
            mData.setPassword(newPassword);
        } else {
            mData.setPassword("");
        }
        // 修改批注密码
        PDFStampContentEditEvent e = new PDFStampContentEditEvent(PDFStampContentEditEvent.Type.UPDATE);
        e.setData(mData);
        e.setPageIndex(mPageIndex);
        e.setImageId(mImageId);
        PDFInternalIntents.broadcastSync(getContext(), PDFSDKInternalEvent.CONTENT_STAMP_UPDATE, e, mSessionId);
        dismiss();
    }


    /**
     * Layout size used when adding property rows to the table.
     */
    private static final int MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;

    private void inflateView() {
        // These params apply to the fixed rows. The extras row below is added without them, so it
        // gets the table's default layout params.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        mTableLayout.addView(createPropertyRow("用户", getUserName()), p);
        mTableLayout.addView(createPropertyRow("数据类型", getExtrasTypeAsString()), p);
        mTableLayout.addView(createPropertyRow("时间", formatDate(mData.getTime())), p);
        // The correction count shows as a text containing the number of entries (3 for three
        // corrections), or as a no-record text when the array is null or empty.
        mTableLayout.addView(createPropertyRow("更正记录", countCorrections(mData.getCorrections())), p);
        // This extra row appears only when the stamp carries no extras, whether the array is null
        // or has zero length.
        if (null == mData.getExtras() || 0 == mData.getExtras().length) {
            mTableLayout.addView(createPropertyRow("可编辑的笔迹数据", "未提供"));
        }
        LabelProcessor lp = new LabelProcessor();
        // Both maps go through the same LabelProcessor, which URL-decodes whatever it is given.
        mQueries = DocumentsEvents.OnAnnotationAction.Utilities.processParams(mData.getUserDefinedQueries(), lp);
        mLabels = DocumentsEvents.OnAnnotationAction.Utilities.processParams(mData.getUserDefinedLabels(), lp);

        if (null != mQueries && !mQueries.isEmpty()) {
            // There is one row per query, in HashMap iteration order, which is unspecified. The
            // label map supplies each row title, and the raw key is used when it has no label.
            for (String key : mQueries.keySet()) {
                String value = mQueries.get(key);
                String label = mLabels.get(key);
                if (null == label) {
                    label = key;
                }
                mTableLayout.addView(createPropertyRow(label, value), p);
            }
        }
        // Stamps that cannot be edited lose the edit and delete buttons. The password button shows
        // only for editable stamps with a non-null password, so an empty password string still
        // shows it.
        if (!mEditable) {
            mEditBtn.setVisibility(View.GONE);
            mDeleteBtn.setVisibility(View.GONE);
        }
        if (null == mData.getPassword() || !mEditable) {
            mPasswordBtn.setVisibility(View.GONE);
        } else {
            mPasswordBtn.setVisibility(View.VISIBLE);
        }
        // This runs last, so the edit button is hidden in every case once the rows are filled in.
        mEditBtn.setVisibility(View.GONE);
    }

    HashMap<String, String> mQueries;
    HashMap<String, String> mLabels;

    private final class LabelProcessor implements DocumentsEvents.AnnotationPropertyValueProcessor {

        @Override
        public String process(String s) {
            try {
                // Decodes percent escapes and turns plus signs into spaces, using UTF-8; if the
                // charset is rejected, the input is returned unchanged.
                return URLDecoder.decode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return s;
            }
        }
    }

    private String getUserName() {
        // A null user name is replaced by a placeholder text for an unknown user.
        return null != mData.getUserName() ? mData.getUserName() : "批注用户未知";
    }

    /**
     * Builds one vertical block: a 16sp title above a 12sp value in the accent color. Both are
     * wrap-content and aligned to the start, and the paddings are in pixels.
     */
    private LinearLayout createPropertyRow(String title, String value) {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        Context mContext = getContext();
        LinearLayout ret = new LinearLayout(mContext);
        TextView titleView = new TextView(mContext);
        TextView valueView = new TextView(mContext);

        titleView.setTextSize(16);
        titleView.setText(title);
        valueView.setTextSize(12);
        valueView.setText(value);
        valueView.setTextColor(ContextCompat.getColor(mContext, R.color.rhmo_pdf_accent_light));
        valueView.setPadding(3, 3, 3, 3);

        ret.setPadding(5, 10, 5, 5);

        ret.setOrientation(LinearLayout.VERTICAL);
        ret.addView(titleView, params);
        ret.addView(valueView, params);
        return ret;
    }

    private String countCorrections(PDFStampCorrectionInfo[] corrections) {
        return null != corrections && 0 < corrections.length
                ? "批注共被编辑了" + corrections.length + "次" : "无更正记录";
    }

    private String formatDate(long time) {
        // -1 marks an unknown time; any other value is treated as milliseconds since the epoch
        // when the Date is built.
        if (time == -1) {
            return "批注时间未知";
        } else {
            return DateFormat.format("yyyy年MM月dd日 kk:mm", new Date(time)).toString();
        }
    }

    private String getExtrasTypeAsString() {
        int type = mData.getExtrasType();
        // Types 1 and 2 get the handwriting-data text; every other value, including 0 and negative
        // numbers, gets the stamp-or-image text.
        if (2 == type || 1 == type) {
            return "用户原笔迹批注数据";
        } else {
            return "图章或其他图像数据";
        }
    }

    /**
     * Receives password-prompt results on the thread that created it. The type decides what
     * follows: 1 edits, 2 deletes, 3 checks the current password before a change, and 4 sets the
     * new password. The dialog is held through a weak reference, so a pending message does not
     * keep it alive. A cleared reference or missing stamp data drops the message.
     */
    private static class PasswordHandle extends Handler {
        WeakReference<StampPropertiesActivity> ref;
        private final int type;

        PasswordHandle(StampPropertiesActivity activity, int type) {
            ref = new WeakReference<>(activity);
            this.type = type;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            if (null != ref && null != ref.get()) {
                StampPropertiesActivity activity = ref.get();
                PDFStampData data = activity.getStampData();
                if (null == data) {
                    return;
                }

                final Bundle bundle = msg.getData();
                String inputPassword = "";
                if (bundle != null) {
                    // A missing bundle or key leaves an empty string, so the comparison below
                    // never works with a null input.
                    inputPassword = bundle.getString("Password", "");
                }
                // Type 4 is handled on its own because its prompt has the extra -1 result and
                // there is no old password to compare.
                if (4 == type) {
                    // 0: new password confirmed, -1: stop using a password, 1: dialog cancelled
                    switch (msg.what) {
                        case 0:
                            activity.doUpdatePassword(inputPassword);
                            break;
                        case -1:
                            activity.doUpdatePassword(null);
                            break;
                        case 1:
                            activity.mPasswordBtn.setEnabled(true);
                            activity.mPasswordBtn.setClickable(true);
                            break;
                        default:
                            break;
                    }
                    return;
                }

                // String.equals needs an exact match: a null stamp password never matches, and
                // case and spaces must agree.
                boolean matched = inputPassword.equals(data.getPassword());
                // 0: password entered, 1: dialog cancelled
                switch (msg.what) {
                    case 0:
                        // On a wrong password only the button that started the action is turned
                        // back on, after the warning is shown.
                        if (1 == type) {
                            if (matched) {
                                activity.editStampInternal();
                            } else {
                                activity.alert("输入的密码和批注密码不一致！");
                                activity.mEditBtn.setEnabled(true);
                                activity.mEditBtn.setClickable(true);
                            }
                        } else if (2 == type) {
                            if (matched) {
                                activity.deleteStampInternal();
                            } else {
                                activity.alert("输入的密码错误，无法删除当前的批注！");
                                activity.mDeleteBtn.setEnabled(true);
                                activity.mDeleteBtn.setClickable(true);
                            }
                        } else if (3 == type) {
                            if (matched) {
                                activity.updatePasswordInternal();
                            } else {
                                activity.alert("批注密码验证失败！");
                                activity.mPasswordBtn.setEnabled(true);
                                activity.mPasswordBtn.setClickable(true);
                            }
                        }
                        break;
                    case 1:
                        // A cancel turns all three buttons back on, not just the one pressed; the
                        // other two were already enabled, so only the pressed one changes.
                        activity.mEditBtn.setEnabled(true);
                        activity.mEditBtn.setClickable(true);
                        activity.mDeleteBtn.setEnabled(true);
                        activity.mDeleteBtn.setClickable(true);
                        activity.mPasswordBtn.setEnabled(true);
                        activity.mPasswordBtn.setClickable(true);
                        break;
                    default:
                        break;
                }
            }
        }

    }
}
