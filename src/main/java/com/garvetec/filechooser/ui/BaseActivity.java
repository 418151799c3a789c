/*
 * Shared base for the chooser screens: it registers each activity with AppManager, keeps a bottom
 * button that shows the selected count (and the limit when one is set), and builds the final
 * result. Subclasses call init after setting their content view, because initView looks up the
 * header title and bottom button there, and init must also run before the first onResume, which
 * reads bfm. The bottom button opens the selected-files popup and refreshes the count when it
 * closes. The finish buttons turn every chosen TFile into a FileInfo and pass the list to the
 * registered listener, in some cases after a confirm dialog.
 */
package com.garvetec.filechooser.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.garvetec.filechooser.R;
import com.garvetec.filechooser.controller.FileChooserLaunch;
import com.garvetec.filechooser.model.FileInfo;
import com.garvetec.filechooser.model.TFile;
import com.garvetec.filechooser.ui.widget.SelectedFilePopupWindow;
import com.garvetec.filechooser.util.AppManager;
import com.garvetec.filechooser.util.FileManager;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends Activity {
    protected FileManager bfm;
    /**
     * Set false on create and true on destroy, so subclasses can check whether the screen is
     * already gone.
     */
    protected boolean isDestroy;
	/**
	 * Reset to true on every resume; lockClick clears it so subclasses can ignore repeated taps
	 * until the screen resumes again.
	 */
	private boolean clickable = true;
    TextView titleHeaderTextView;
    Button selectedBottomButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isDestroy = false;
        // requestWindowFeature has to run before any content view is set, so it runs here, ahead
        // of the subclass's setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Registering here lets finishAllActivity in returnResult close every chooser screen at
        // once.
        AppManager.getAppManager().addActivity(this);
    }

    /**
     * Requires the content view to be set already, since initView finds its views there.
     */
    protected void init() {
        initView();
        initData();
    }

    protected void init(String titleName) {
        init();
        setTitle(titleName);
    }

    private void initView() {
        titleHeaderTextView = (TextView) findViewById(R.id.title_header);
        selectedBottomButton = (Button) findViewById(R.id.bottom_btn);
        // Starts at 0 selected; onResume replaces it with the real count.
        selectedBottomButton.setText(String.format(getString(R.string.bxfile_choosedCnt), 0));
    }

    private void initData() {
        bfm = FileManager.getInstance();
    }


    protected void showToast(final int message) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(BaseActivity.this, getString(message), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestroy = true;
        AppManager.getAppManager().finishActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        clickable = true;
        int selectedCnt = bfm.getFilesCnt();
        // With a positive limit the text reads count/limit, for example 3 chosen of at most 9
        // gives 3/9; otherwise it shows just the count. The button is disabled while nothing is
        // selected.
        if (FileManager.getInstance().getMaxFileCnt() > 0) {
            selectedBottomButton.setText(String.format(getString(R.string.bxfile_choosedCnt), selectedCnt + "/" + FileManager.getInstance().getMaxFileCnt()));
        } else {
            selectedBottomButton.setText(String.format(getString(R.string.bxfile_choosedCnt), selectedCnt));
        }
        selectedBottomButton.setEnabled(selectedCnt > 0);
    }


    protected boolean isClickable() {
        return clickable;
    }

    protected void lockClick() {
        clickable = false;
    }

    protected void setTitle(String titleString) {
        titleHeaderTextView.setText(titleString);
    }

    /**
     * Same count refresh as onResume, for subclasses to call right after a file's selection
     * changes while the screen stays in front.
     */
    protected void onFileClick() {
        int selectedCnt = bfm.getFilesCnt();
        if (FileManager.getInstance().getMaxFileCnt() > 0) {
            selectedBottomButton.setText(String.format(getString(R.string.bxfile_choosedCnt), selectedCnt + "/" + FileManager.getInstance().getMaxFileCnt()));
        } else {
            selectedBottomButton.setText(String.format(getString(R.string.bxfile_choosedCnt), selectedCnt));
        }
        selectedBottomButton.setEnabled(selectedCnt > 0);
    }

    public void onClick(View v) {
        if (v.getId() == R.id.finish_header) {
            returnResult();
        }else if (v.getId() == R.id.back_header) {
            finish();
        } else if (v.getId() == R.id.bottom_btn) {
            // Dismissing the popup calls onResume, so the count and button state pick up deletions
            // made there; onPause is called directly once the popup is shown.
            final SelectedFilePopupWindow popupWindow = new SelectedFilePopupWindow(BaseActivity.this);
            popupWindow.showAtLocation((View) this.findViewById(R.id.bottom_btn), Gravity.BOTTOM, 0, 0);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    onResume();
                }
            });
            onPause();
        } else if (v.getId() == R.id.header_finish) {
            returnResult();
        }
    }

    /**
     * Copies the current selection into FileInfo objects. With no listener registered it only
     * closes all chooser screens.
     */
    public void returnResult(){
        if (FileChooserLaunch.listener != null) {
            final List<FileInfo> fileInfos = new ArrayList<FileInfo>();
            for (TFile file : FileManager.getInstance().getChoosedFiles()) {
                FileInfo info = new FileInfo();
                info.fileName = file.getFileName();
                info.filePath = file.getFilePath();
                info.fileSizeStr = file.getFileSizeStr();
                info.mimeType = file.getMimeType();
                info.lastModifyTime = file.getLastModifyTimeStr();
                fileInfos.add(info);
            }

            // A confirm dialog appears only when at least one file is chosen and dialogTips is
            // neither null nor empty; otherwise the list goes straight to the listener.
            if (fileInfos.size() > 0 &&
                    FileChooserLaunch.dialogTips != null &&
                    !FileChooserLaunch.dialogTips.equals("")) {
                AlertDialog.Builder alerBuilder;
                // API 11 and later get the Holo light dialog theme; older versions use the default
                // builder.
                if (Build.VERSION.SDK_INT >= 11) {
                    alerBuilder = new AlertDialog.Builder(this,
                            AlertDialog.THEME_HOLO_LIGHT);
                } else {
                    alerBuilder = new AlertDialog.Builder(this);
                }

                // Confirm delivers the list. Cancel clears it first, so the listener receives an
                // empty list. Both then close every chooser screen and unregister the receiver.
                alerBuilder.setTitle("提示").setMessage(FileChooserLaunch.dialogTips)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                FileChooserLaunch.listener.onFileChooserResult(fileInfos);
                                AppManager.getAppManager().finishAllActivity();
                                FileChooserLaunch.unRegisterReceiver();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        fileInfos.clear();
                        FileChooserLaunch.listener.onFileChooserResult(fileInfos);
                        AppManager.getAppManager().finishAllActivity();
                        FileChooserLaunch.unRegisterReceiver();
                    }
                });

                alerBuilder.show();
                // show does not block, so the method returns at once and the result is delivered
                // later by whichever button is pressed.
                return;
            } else {
                FileChooserLaunch.listener.onFileChooserResult(fileInfos);
                AppManager.getAppManager().finishAllActivity();
            }
        } else {
            AppManager.getAppManager().finishAllActivity();
        }
        // When a dialog is shown, its buttons unregister instead, once the user has answered.
        FileChooserLaunch.unRegisterReceiver();
    }
}
