/*
 * Creates or edits one note: title, place and body fields, a lock toggle, and bottom actions to
 * record audio, take a photo, record video, generate a work plan, email the note with its
 * attachments, open the attachment list and save. onCreate enters edit mode when a NotesInfo
 * arrives as the "data" extra, otherwise it fills in draft extras, and then wires every button.
 * Attachments need a stored note, so capture and attachment actions first call autoSaveNote on a
 * new note, which inserts a row and, through rendEditValue, switches to edit mode with a per-note
 * cache directory. Camera, video, attachment-list and work-plan screens report back to
 * onActivityResult under request codes 1001 to 1004. Audio recording runs on a Handler that polls
 * amplitude and elapsed time until stop() stores the file as an attachment row.
 */
package net.pelvonia.android.note;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import gov.melvono.dx.oa.demo.R;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.pelvonia.android.chat.ChatSoundMeter;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.NotesAttachInfo;
import net.pelvonia.android.domain.NotesInfo;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.FileSizeUtil;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.utilities.permission.PermissionListener;
import net.pelvonia.android.utilities.permission.PermissionsUtil;

import org.apache.cordova.camera.ExifHelper;

/**
 * Keeps all screen state in instance fields declared after onCreate. Edit mode (isEdit, editId,
 * editValue and the edit* baselines) starts from the launch intent or from the first insert, and
 * every save path and the back path read it.
 */
public class NoteAdd
        extends Activity {


    /**
     * Created while the activity is constructed, so it posts to the main thread's looper; both
     * recording runnables run there and can update views directly.
     */
    private Handler mHandler = new Handler();
    /**
     * Posted with a POLL_INTERVAL delay when the user taps to stop. stop() removes it again, so an
     * extra stop() call cannot run it a second time.
     */
    private Runnable mStopRecordTask = new Runnable() {
        public void run() {
            stop();
        }
    };
    /**
     * Self-rescheduling loop. The first run comes POLL_INTERVAL (300 ms) after start(), and each
     * run then schedules the next one 100 ms later. The loop continues until stop() or onDestroy
     * removes the callback.
     */
    private Runnable mPollTask = new Runnable() {
        @Override
        public void run() {
            double amp = mSensor.getAmplitude();
            updateDisplay(amp);
            mHandler.postDelayed(mPollTask, 100);
            Calendar c = Calendar.getInstance();
            // Whole seconds since startVoiceT. For example, 125400 ms elapsed gives 125, which
            // secToTime shows as 02:05.
            long diff = (c.getTimeInMillis() - startVoiceT) / 1000;
            txtRecordAudioTime.setText("已录音：" + secToTime((int) diff));
        }
    };


    /**
     * Formats seconds as MM:SS under an hour and as HH:MM:SS from one hour up. Zero or negative
     * input gives 00:00, and more than 99 hours gives 99:59:59. Example: 3725 gives minute 62,
     * which takes the hour branch: hour 1, minute 2, second 3725-3600-120=5, so the result is
     * "01:02:05".
     */
    private String secToTime(int time) {
        String timeStr = null;
        int hour = 0;
        int minute = 0;
        int second = 0;
        if (time <= 0)
            return "00:00";
        else {
            minute = time / 60;
            // In this branch minutes are at most 59, so two digits always fit. Example: 125 gives
            // minute 2 and second 5, so "02:05".
            if (minute < 60) {
                second = time % 60;
                timeStr = unitFormat(minute) + ":" + unitFormat(second);
            } else {
                hour = minute / 60;
                // hour > 99 means at least 360000 seconds (100 hours).
                if (hour > 99)
                    return "99:59:59";
                minute = minute % 60;
                // Gives the same value as time % 60, worked out from the hours and minutes already
                // taken off.
                second = time - hour * 3600 - minute * 60;
                timeStr = unitFormat(hour) + ":" + unitFormat(minute) + ":"
                        + unitFormat(second);
            }
        }
        return timeStr;
    }

    /**
     * Pads 0 to 9 with a leading zero and returns any other value as plain decimal. For example, 7
     * gives "07" and 123 gives "123".
     */
    private String unitFormat(int i) {
        String retStr = null;
        if (i >= 0 && i < 10)
            retStr = "0" + Integer.toString(i);
        else
            retStr = "" + i;
        return retStr;
    }

    /**
     * Records into attachFileFullName, so the caller must set that path first. The first amplitude
     * poll comes POLL_INTERVAL later.
     */
    private void start() {
        mSensor.start(attachFileFullName);
        mHandler.postDelayed(mPollTask, POLL_INTERVAL);
    }

    /**
     * Delay in milliseconds for the first poll after start() and for the delayed stop after the
     * user taps to stop.
     */
    private static final int POLL_INTERVAL = 300;

    /**
     * Removes both pending runnables so no poll runs after the sensor stops. It then resets the
     * button and hint and stores an "ogg" attachment row whose duration text comes from
     * startVoiceT. The duration includes the POLL_INTERVAL delay after the tap. Any exception is
     * printed, and the rest of the method, including the toast, is skipped.
     */
    private void stop() {
        try {
            mHandler.removeCallbacks(mStopRecordTask);
            mHandler.removeCallbacks(mPollTask);
            mSensor.stop();
            Calendar c = Calendar.getInstance();
            // Measured before the views are reset. If stop() runs 10.3 s after startVoiceT, diff
            // is 10 and the stored duration is "00:10".
            long diff = (c.getTimeInMillis() - startVoiceT) / 1000;
            ivRecordButton.setImageResource(R.drawable.note_record_audio_button);
            txtRecordAudioTime.setText("点击左边开始录音");

            //保存附件资料
            saveAttach(secToTime((int) diff), "ogg");
            Toast.makeText(NoteAdd.this, "录音已保存", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Truncates the amplitude to int and picks one of five images. 0 to 1 gives the stop icon, 2
     * to 4 gives amp1, 5 to 7 gives amp2, 8 to 10 gives amp3, and anything else gives amp4. For
     * example, 6.9 truncates to 6 and shows amp2.
     */
    private void updateDisplay(double amp) {
        switch ((int) amp) {
            case 0:
            case 1:
                ivRecordButton.setImageResource(R.drawable.note_record_audio_stop_button);
                break;
            case 2:
            case 3:
            case 4:
                ivRecordButton.setImageResource(R.drawable.note_record_audio_amp1);
                break;
            case 5:
            case 6:
            case 7:
                ivRecordButton.setImageResource(R.drawable.note_record_audio_amp2);
                break;
            case 8:
            case 9:
            case 10:
                ivRecordButton.setImageResource(R.drawable.note_record_audio_amp3);
                break;
            // Covers values above 10 and also negative values.
            default:
                ivRecordButton.setImageResource(R.drawable.note_record_audio_amp4);
                break;
        }

    }


    /**
     * Finds the views, chooses edit or new mode from the intent, binds the listeners, and calls
     * setLock last, because setLock touches views that are found earlier in this method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_add);
        imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
        // The keyboard starts hidden, and the window resizes when the keyboard opens instead of
        // being covered by it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The root layout id is taken from com.evtania.app.R, and the skin color paints its
        // background.
        LinearLayout ll = (LinearLayout) findViewById(com.evtania.app.R.id.add);
        // Read once here. setLock later uses it as the text color for unlocked fields.
        currentSkinColor = ConfigHelper.getNotesSkinColor(NoteAdd.this);
        ll.setBackgroundColor(currentSkinColor);

        mainTitle = (TextView) findViewById(R.id.title_add);
        noteTxt = (EditText) findViewById(R.id.note_txt);
        titleTxt = (EditText) findViewById(R.id.title_txt);
        plactTxt = (EditText) findViewById(R.id.txtPlace);
        lengthTxt = (TextView) findViewById(R.id.length_txt);
        postDateFull = (TextView) findViewById(R.id.txtPostDate);

        txtWorkPlanAssisstant = (TextView) findViewById(R.id.txtWorkPlanPerson);
        llWorkPlanAssisstant = (LinearLayout) findViewById(R.id.ll_workPlanAssisstant);
        txtAttachCount = (TextView) findViewById(R.id.tv_attachCount);
        clearBtn = (Button) findViewById(R.id.clear_btn);
        // Attached before the edit and draft branches, so the setText calls there already show the
        // length counter and the clear button for existing text.
        noteTxt.addTextChangedListener(change);
        //attachments cache root directory
        cacheDir = ToolHelper.getAppCacheDirectoryPath(NoteAdd.this) + "/Notes/";

        Intent intent = getIntent();
        // Whether this extra is present decides edit mode for the whole screen.
        editValue = (NotesInfo) intent.getSerializableExtra("data");
        if (editValue != null) {
            isEdit = true;
            editId = editValue._id;

            //附件资料缓存不同记录存储在不同目录
            cacheDir = cacheDir + editId + "/";
            //不存在则新建目录
            File newDir = new File(cacheDir);
            // mkdir creates only the last directory level, and its result is ignored.
            if (!newDir.exists()) newDir.mkdir();

            editTitle = editValue.title;
            editPlace = editValue.place;
            // A null place becomes "" so that back() can compare it by equals with the trimmed
            // field text.
            if (editPlace == null)
                editPlace = "";
            // If postDate cannot be parsed as "yyyy-MM-dd HH:mm:ss", the current time in
            // dateTimeFormater is shown instead. A parsed date is shown in minuteFormater.
            SimpleDateFormat sdf3 = ToolHelper.dateTimeFormater.get();
            // This current-time text is shown only if parsing postDate below throws.
            String SystemTime3 = sdf3.format(Calendar.getInstance().getTime());
            try {
                SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                Date date = originalFormat.parse(editValue.postDate);
                SystemTime3 = ToolHelper.minuteFormater.get().format(date);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            postDateFull.setText(SystemTime3);
            editContent = editValue.noteContent;
            // locked is stored as an int, and only 1 means locked. editLock keeps the loaded value
            // so back() can detect a toggle.
            lock = editValue.locked == 1;
            editLock = lock;
            titleTxt.setText(editTitle);
            plactTxt.setText(editPlace);
            noteTxt.setText(editContent);
            mainTitle.setText("记事修改");

            // The assistant row appears only for a generated work plan with a non-empty person
            // list. The list is queried without its last character, so "3,8," is passed as "3,8".
            if (editValue.isGeneratedWorkPlan == 1 && !editValue.generatedWorkPlanChoosePersons.equals("")) {
                llWorkPlanAssisstant.setVisibility(View.VISIBLE);
                ArrayList<ColleagueInfo> colleagueBeanListSelectedTmp = DBManager.getInstance(NoteAdd.this).queryColleagueByUserIds(editValue.generatedWorkPlanChoosePersons.substring(0, editValue.generatedWorkPlanChoosePersons.length() - 1));
                StringBuilder colleagueNamesTmp = new StringBuilder("");
                for (ColleagueInfo bs : colleagueBeanListSelectedTmp) {
                    colleagueNamesTmp.append(bs.realName).append(",");
                }
                // Each name gets a trailing comma, and the last one is cut off, so names A and B
                // give "A,B". An empty result shows the label alone.
                txtWorkPlanAssisstant.setText("协助人:" + (colleagueNamesTmp.length() > 0 ? colleagueNamesTmp.toString().substring(0, colleagueNamesTmp.toString().length() - 1) : ""));
            }
            //显示附件资料数量
            txtAttachCount.setText("[" + DBManager.getInstance(NoteAdd.this).queryNoteAttachesCount(editId) + "]");

        } else {
            // New-note mode. These keys match the bundle that back() builds for an unsaved draft,
            // and the whole block runs only when a "title" extra exists.
            if (getIntent().hasExtra("title")) {
                Bundle bundle = this.getIntent().getExtras();
                if (bundle.containsKey("title"))
                    titleTxt.setText(bundle.getString("title"));
                if (bundle.containsKey("place"))
                    plactTxt.setText(bundle.getString("place"));
                if (bundle.containsKey("content"))
                    noteTxt.setText(bundle.getString("content"));
                if (bundle.containsKey("lock")) {
                    lock = bundle.getBoolean("lock");
                }
            }
            SimpleDateFormat sdf8 = ToolHelper.minuteFormater.get();
            String SystemTime8 = sdf8.format(Calendar.getInstance().getTime()); // 当前系统时间
            postDateFull.setText(SystemTime8);
            mainTitle.setText("新的记事");
            // A new note has no stored id yet, so it has no attachments to count.
            txtAttachCount.setText("[" + 0 + "]");
        }

        ImageButton backBtn = (ImageButton) findViewById(R.id.back_btn);
        backBtn.setOnTouchListener(ToolHelper.TouchDark);
        lockBtn = (ImageButton) findViewById(R.id.lock_btn);
        lockBtn.setOnTouchListener(ToolHelper.TouchDark);

        //底部按钮部分
        LinearLayout ll_recordAudio = (LinearLayout) findViewById(R.id.ll_recordAudio);//录音
        LinearLayout ll_takePhoto = (LinearLayout) findViewById(R.id.ll_takePhoto);//拍照
        LinearLayout ll_recordVideo = (LinearLayout) findViewById(R.id.ll_recordVideo);//拍视频

        LinearLayout ll_workPlan = (LinearLayout) findViewById(R.id.ll_workPlan);//工作计划
        LinearLayout ll_email = (LinearLayout) findViewById(R.id.ll_email);//邮件

        LinearLayout ll_more = (LinearLayout) findViewById(R.id.ll_more);//附件资料
        LinearLayout ll_save = (LinearLayout) findViewById(R.id.ll_save);//保存当前记事

        llRecordState = (LinearLayout) findViewById(R.id.ll_recordState);//录音状态部分，显示隐藏

        llRecordButton = (LinearLayout) findViewById(R.id.ll_btnRecordAudio);//录音主按钮
        ivRecordButton = (ImageView) findViewById(R.id.iv_recordbutton);//录音主按钮
        txtRecordAudioTime = (TextView) findViewById(R.id.tv_recordAudioTime);


        //音频录制相关声明
        mSensor = new ChatSoundMeter();


        // bind events
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder ad = new AlertDialog.Builder(NoteAdd.this);
                ad.setIcon(R.drawable.question);
                ad.setTitle("问题");
                ad.setMessage("是否确定清空记事信息？");
                ad.setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        titleTxt.setText("");
                        plactTxt.setText("");
                        noteTxt.setText("");
                    }
                });
                ad.setNegativeButton("否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                    }
                });
                ad.show();
            }
        });
        // bottom buttons
        //录音按钮
        ll_recordAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only shows or hides the recording panel. Hiding it does not stop a recording
                // that is running.
                llRecordState.setVisibility(llRecordState.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            }
        });
        // isRecording is flipped after the image is chosen, so the image reflects the new state:
        // the stop icon while recording and the record icon when idle.
        llRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivRecordButton.setImageResource(isRecording ? R.drawable.note_record_audio_button : R.drawable.note_record_audio_stop_button);
                isRecording = !isRecording;

                if (!isRecording) {
                    // The sensor is not stopped right away. mStopRecordTask runs stop() after
                    // POLL_INTERVAL.
                    mHandler.postDelayed(mStopRecordTask, POLL_INTERVAL);
                } else {
                    //首先自动保存记事
                    if (!isEdit) autoSaveNote();
                    // A new note has already been auto-saved above, so cacheDir names the note's
                    // own folder when the file path below is built. The start sound's player
                    // releases itself when playback completes.
                    MediaPlayer player = MediaPlayer.create(NoteAdd.this, R.raw.talkroom_begin);
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                    player.start();
                    Calendar c = Calendar.getInstance();
                    // Set before start(), because both the poll loop and stop() measure elapsed
                    // time from it.
                    startVoiceT = c.getTimeInMillis();
                    attachFileName = "Voice_" + ToolHelper.stampFormater.get().format(c.getTime()) + ".ogg";
                    attachFileFullName = cacheDir + attachFileName;
                    start();
                }
            }
        });

        //拍照按钮
        ll_takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests the permissions inside a task on MainActivity.cachedThreadPool. The
                // camera is launched only after both CAMERA and WRITE_EXTERNAL_STORAGE are
                // granted.
                MainActivity.cachedThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        PermissionsUtil.requestPermission(NoteAdd.this, new PermissionListener() {
                            @Override
                            public void permissionGranted(@NonNull String[] permission) {
                                // The final attachment path is named from the current timestamp.
                                // The camera instead writes to the fixed temporary file .Pic.jpg
                                // in cacheDir, which processResultFromCamera converts into the
                                // final file and then deletes.
                                Calendar c = Calendar.getInstance();
                                attachFileName = "Photo_" + ToolHelper.stampFormater.get().format(c.getTime()) + ".jpg";
                                attachFileFullName = cacheDir + attachFileName;
                                tmpFile = cacheDir + ".Pic.jpg";
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                                File photo = new File(cacheDir, ".Pic.jpg");
                                if (Build.VERSION.SDK_INT <= 23) {
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));//传递路径
                                }else{
                                    Uri mCameraUri = FileProvider.getUriForFile(getApplicationContext(), ConfigHelper.FILEPROVIDER_AUTHORITIES, photo);
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraUri);
                                }
                                // The result returns to onActivityResult under 1001.
                                startActivityForResult(intent, 1001);//回调的请求code
                            }

                            // Denial does nothing: no file path is used and no attachment is
                            // saved.
                            @Override
                            public void permissionDenied(@NonNull String[] permission) {
                            }
                        }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                });
            }
        });

        //录视频
        ll_recordVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.cachedThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The video camera writes straight to the final path, so no temporary
                        // conversion is needed, and no permission request is made first.
                        Calendar c = Calendar.getInstance();
                        attachFileName = "Video_" + ToolHelper.stampFormater.get().format(c.getTime()) + ".mp4";
                        attachFileFullName = cacheDir + attachFileName;

                        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        //设置路径
                        if (Build.VERSION.SDK_INT <= 23) {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(attachFileFullName)));
                        } else {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(), ConfigHelper.FILEPROVIDER_AUTHORITIES, new File(attachFileFullName)));
                        }
                        NoteAdd.this.startActivityForResult(intent, 1002); //回调的请求code

                    }
                });
            }
        });


        //生成工作计划
        ll_workPlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocked while recording, like save, back, email and the attachment list.
                if (isRecording) {
                    Toast.makeText(NoteAdd.this, "正在录音中，请先结束~", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Stores the note first only if the title or the body has text. In edit mode
                // save(false) still needs both a trimmed title and a trimmed body, while
                // autoSaveNote inserts a new row in every case.
                if (titleTxt.getText().toString().trim().length() != 0 || noteTxt.getText().toString().trim().length() != 0) {
                    if (isEdit) {
                        save(false);
                    } else {
                        autoSaveNote();
                    }
                }
                Intent intent = new Intent(NoteAdd.this, NoteToWorkPlan.class);
                intent.putExtra("noteId", editId);
                intent.putExtra("title", titleTxt.getText().toString());
                intent.putExtra("content", noteTxt.getText().toString());
                // A note that was never stored passes zeros and an empty person list for the
                // work-plan fields.
                intent.putExtra("isGeneratedWorkPlan", isEdit == false ? 0 : editValue.isGeneratedWorkPlan);
                intent.putExtra("generatedWorkPlanId", isEdit == false ? 0 : editValue.generatedWorkPlanId);
                intent.putExtra("checkPersons", isEdit == false ? "" : editValue.generatedWorkPlanChoosePersons);
                // The work-plan result returns under 1004, where it overwrites the title and
                // content and saves them.
                startActivityForResult(intent, 1004);
            }
        });

        //发送邮件
        ll_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRecording) {
                    Toast.makeText(NoteAdd.this, "正在录音中，请先结束~", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    String mailContent = noteTxt.getText().toString();
                    String mailSubject = titleTxt.getText().toString();
                    // Only a stored note can have attachment rows. Rows whose files no longer
                    // exist on disk are skipped.
                    ArrayList<Uri> imageUris = new ArrayList();
                    if (isEdit) {
                        ArrayList<NotesAttachInfo> attaches = DBManager.getInstance(NoteAdd.this).queryAllNoteAttaches(editId);

                        for (NotesAttachInfo attach : attaches) {
                            if (new File(attach.fileUrl).exists()) {
                                if (Build.VERSION.SDK_INT <= 23) {
                                    imageUris.add(Uri.parse("file://" + attach.fileUrl));
                                } else {
                                    imageUris.add(FileProvider.getUriForFile(getApplicationContext(), ConfigHelper.FILEPROVIDER_AUTHORITIES, new File(attach.fileUrl)));
                                }
                            }
                        }

                    }
                    String extraStream = android.content.Intent.EXTRA_STREAM;
                    String extraText = android.content.Intent.EXTRA_TEXT;
                    String extraSubject = android.content.Intent.EXTRA_SUBJECT;
                    Intent intent = new Intent(
                            android.content.Intent.ACTION_SEND_MULTIPLE);
                    intent.putExtra(extraText, mailContent);
                    intent.putExtra(extraSubject, mailSubject);
                    intent.putParcelableArrayListExtra(extraStream, imageUris);
                    intent.setType("*/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setPackage("com.android.email");
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(NoteAdd.this, "邮件服务不可用！", Toast.LENGTH_SHORT).show();
                }
            }
        });

        //附件资料
        ll_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard before any early return.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                if (isRecording) {
                    Toast.makeText(NoteAdd.this, "正在录音中，请先结束~", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Auto-saving makes editId a real stored id before it is passed to the attachment
                // screen.
                if (!isEdit) autoSaveNote();//首先自动保存记事

                final Intent intent = new Intent(NoteAdd.this, NoteAttach.class);
                intent.putExtra("noteId", editId);
                // On RESULT_OK, onActivityResult refreshes the attachment count, because the other
                // screen may have changed it.
                startActivityForResult(intent, 1003);

            }
        });


        //保存记事按钮
        ll_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save(true);
            }
        });


        lockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard because the fields become non-focusable when they are locked.
                lock = !lock;
                setLock(lock);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });
        // Applies the starting lock state, which comes from the loaded note, the draft extra, or
        // false.
        setLock(lock);
    }

    /**
     * lock is the current toggle state. editLock holds the value from the last load or save and
     * serves as the baseline in back().
     */
    private boolean lock = false;
    /**
     * True once the note has a stored id, set either from the "data" extra or by rendEditValue
     * after an insert.
     */
    private boolean isEdit = false;
    /**
     * Stored note id. It stays 0 until a note is loaded or inserted.
     */
    private int editId;
    /**
     * editTitle, editPlace and editContent are the last loaded or saved values. back() compares
     * the trimmed field text with them to decide whether to ask about saving.
     */
    private String editTitle;
    private String editPlace;
    private String editContent;
    private boolean editLock;
    private LinearLayout llRecordState;
    private LinearLayout llRecordButton;
    private ImageView ivRecordButton;
    private TextView txtRecordAudioTime;
    private ChatSoundMeter mSensor;
    /**
     * Flipped by the record button. While it is true, save, back, the work plan, email and the
     * attachment list refuse to run.
     */
    private boolean isRecording = false;
    private EditText noteTxt;
    private TextView mainTitle;
    private EditText titleTxt;
    private EditText plactTxt;
    private ImageButton lockBtn;
    private TextView lengthTxt;
    private Button clearBtn;
    /**
     * The loaded or last saved note. It is null for a new note until the first insert.
     */
    private NotesInfo editValue;
    private LinearLayout llWorkPlanAssisstant;
    private TextView postDateFull;

    private TextView txtWorkPlanAssisstant;
    private TextView txtAttachCount;
    private int currentSkinColor;
    private InputMethodManager imm;
    private String cacheDir; //附件资料缓存目录
    private String attachFileName; //附件资料临时名
    private String attachFileFullName; //附件资料完整名
    /**
     * Temporary photo path written by the camera. processResultFromCamera reads it and then
     * deletes it.
     */
    private String tmpFile;
    private static final String TAG = "NoteAdd";
    /**
     * Wall-clock milliseconds at which the current recording started.
     */
    private long startVoiceT;

    /**
     * 拍照录视频录音back部分
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Dispatches on the request code: 1001 photo, 1002 video, 1003 attachment list, 1004 work
        // plan. Results other than RESULT_OK are ignored, so a cancelled capture stores no
        // attachment row.
        super.onActivityResult(requestCode, resultCode, data);

        // Handle the 'take a picture' use case
        if (requestCode == 1001) {

            if (resultCode == RESULT_OK) {
                try {
                    // The temporary image is converted before saveAttach runs, so the stored size
                    // is the size of the final file. The path used is the one fixed when the
                    // camera was launched.
                    processResultFromCamera();
                    if (!isEdit) autoSaveNote();
                    // Photos and videos store an empty duration. Only audio has one.
                    saveAttach("", "jpg");
                    Toast.makeText(NoteAdd.this, "照片已保存", Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    Toast.makeText(NoteAdd.this, "拍照失败", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 1002) {
            if (resultCode == RESULT_OK) {
                if (!isEdit) autoSaveNote();
                saveAttach("", "mp4");
                Toast.makeText(NoteAdd.this, "视频已保存", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 1003) {
            if (resultCode == RESULT_OK) {
                // The count is read again from the database because the attachment screen may have
                // added or removed rows.
                txtAttachCount.setText("[" + DBManager.getInstance(NoteAdd.this).queryNoteAttachesCount(editId) + "]");
            }
        } else if (requestCode == 1004) {
            if (resultCode == RESULT_OK) {
                // A new note is inserted first so that editValue is not null before its work-plan
                // fields are overwritten below.
                if (!isEdit) autoSaveNote();
                editValue.isGeneratedWorkPlan = 1;
                // A missing extra gives 0 for the id.
                editValue.generatedWorkPlanId = data.getIntExtra("generatedWorkPlanId", 0);
                editValue.generatedWorkPlanChoosePersons = data.getStringExtra("checkPersons");
                editValue.title = data.getStringExtra("title");
                editValue.noteContent = data.getStringExtra("content");

                //重新缓存选定的工作计划变量
                editTitle = editValue.title;
                editContent = editValue.noteContent;
                titleTxt.setText(editValue.title);
                noteTxt.setText(editValue.noteContent);

                // The returned person list is handled as in onCreate. An empty list hides the row
                // and clears its text.
                if (!editValue.generatedWorkPlanChoosePersons.equals("")) {
                    llWorkPlanAssisstant.setVisibility(View.VISIBLE);
                    ArrayList<ColleagueInfo> colleagueBeanListSelectedTmp = DBManager.getInstance(NoteAdd.this).queryColleagueByUserIds(editValue.generatedWorkPlanChoosePersons.substring(0, editValue.generatedWorkPlanChoosePersons.length() - 1));
                    StringBuilder colleagueNamesTmp = new StringBuilder("");
                    for (ColleagueInfo bs : colleagueBeanListSelectedTmp) {
                        colleagueNamesTmp.append(bs.realName).append(",");
                    }
                    txtWorkPlanAssisstant.setText("协助人:" + (colleagueNamesTmp.length() > 0 ? colleagueNamesTmp.toString().substring(0, colleagueNamesTmp.toString().length() - 1) : ""));
                } else {
                    llWorkPlanAssisstant.setVisibility(View.GONE);
                    txtWorkPlanAssisstant.setText("");
                }

                //保存记事
                save(false);
            }

        }
    }


    /**
     * 将拍照临时文件按最大尺寸缩放、按EXIF方向旋转后保存为附件，并写回EXIF信息
     */
    private void processResultFromCamera() throws IOException {

        // Read the EXIF orientation of the captured image
        int orientation = 0;
        // Reads the orientation from the temporary file. If reading fails, orientation stays 0 and
        // the image is written without rotation.
        ExifHelper exif = new ExifHelper();
        try {
            exif.createInFile(tmpFile);
            exif.readExifData();
            orientation = exif.getOrientation();
        } catch (IOException e) {
            e.printStackTrace();
        }


        // Destination Uri for the final file, built from the path chosen when the camera was
        // launched.
        Uri uri = Uri.fromFile(new File(attachFileFullName));

        // Scales the image to the maximum width and height parsed from string resources;
        // Integer.parseInt throws NumberFormatException if either value is not numeric. A null
        // bitmap deletes the temporary file and throws IOException, so the caller shows a failure
        // toast and stores no attachment.
        Bitmap bitmap = ToolHelper.getScaledBitmap(tmpFile, Integer.parseInt(getString(R.string.chat_take_pic_maxwidth)), Integer.parseInt(getString(R.string.chat_take_pic_maxheight)), this);
        if (bitmap == null) {
            Toast.makeText(NoteAdd.this, "拍照失败，请重试", Toast.LENGTH_SHORT).show();
            cleanup(tmpFile, bitmap);
            throw new IOException("Captured image could not be decoded");
        }

        // Rotates only when an EXIF orientation was read. Orientation 0 keeps the decoded bitmap
        // as it is.
        if (orientation != 0) {
            bitmap = ToolHelper.getRotatedBitmap(orientation, bitmap, exif);
        }

        OutputStream os = this.getContentResolver().openOutputStream(uri);
        // Writes JPEG at quality 100 over the final file through the content resolver, then closes
        // the stream.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        os.close();

        // Restore exif data to file
        exif.createOutFile(uri.getPath());
        // Bitmap.compress writes pixel data only, so the EXIF tags read from the temporary file
        // are written back into the final file.
        exif.writeExifData();
        cleanup(tmpFile, bitmap);
    }


    /**
     * 回收位图并删除临时文件
     *
     * @param path   临时文件路径
     * @param bitmap 待回收的位图
     */
    private void cleanup(String path, Bitmap bitmap) {
        // Recycles the bitmap if there is one, deletes the temporary file if it exists, and asks
        // for garbage collection. Both the failure path and the success path use it.
        if (bitmap != null) {
            bitmap.recycle();
        }
        File f = new File(path);
        if (f.exists()) {
            f.delete();
        }
        System.gc();
    }

    protected void onDestroy() {
        // Stops polling and, if a recording is running, stops the sensor directly instead of
        // through stop(). An interrupted recording therefore gets no attachment row and no toast.
        mHandler.removeCallbacks(mPollTask);
        if (isRecording) {
            isRecording = false;
            mSensor.stop();
        }
        super.onDestroy();
    }

    //输入改变时
    private TextWatcher change = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Counts the untrimmed body length, whitespace included. The counter and the clear button
        // are shown only while the body is non-empty.
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                lengthTxt.setVisibility(View.VISIBLE);
                clearBtn.setVisibility(View.VISIBLE);
                lengthTxt.setText(String.valueOf(s.length()));
            } else {
                lengthTxt.setVisibility(View.GONE);
                clearBtn.setVisibility(View.GONE);
            }
        }
    };

    // 设置锁
    public void setLock(Boolean lock) {
        // Locked means gray, non-focusable fields with dark gray text and a disabled clear button.
        // Unlocked means white backgrounds with the skin color as text color. R.drawable.unlock is
        // shown while locked and R.drawable.lock while unlocked.
        lockBtn.setBackgroundResource(lock ? R.drawable.unlock : R.drawable.lock);
        EditText[] views = new EditText[]{noteTxt, plactTxt, titleTxt};
        for (EditText view : views) {
            // On unlock each field calls requestFocus in turn, so titleTxt, the last one in the
            // array, ends up focused.
            focus(view, !lock);
            view.setTextColor(lock ? getResources().getColor(R.color.nt_darkgray) : currentSkinColor);
            view.setBackgroundResource(lock ? R.color.nt_gray : R.color.nt_white);
        }
        // When locked, the body gets the noteback1 drawable instead of the flat gray set in the
        // loop.
        if (lock) noteTxt.setBackgroundResource(R.drawable.noteback1);
        lengthTxt.setTextColor(lock ? getResources().getColor(R.color.nt_darkgray) : currentSkinColor);
        lengthTxt.setBackgroundResource(lock ? R.color.nt_gray : R.color.nt_white);
        postDateFull.setTextColor(lock ? getResources().getColor(R.color.nt_darkgray) : currentSkinColor);
        postDateFull.setBackgroundResource(lock ? R.color.nt_gray : R.color.nt_white);

        txtWorkPlanAssisstant.setTextColor(lock ? getResources().getColor(R.color.nt_darkgray) : currentSkinColor);
        txtWorkPlanAssisstant.setBackgroundResource(lock ? R.color.nt_gray : R.color.nt_white);

        clearBtn.setTextColor(lock ? getResources().getColor(R.color.nt_darkgray) : currentSkinColor);
        clearBtn.setEnabled(!lock);
        clearBtn.setBackgroundResource(lock ? R.color.nt_gray : R.color.nt_white);
    }

    // 设置EditText焦点
    public static void focus(EditText view, Boolean button) {
        // One flag sets cursor visibility and both focus modes, then focus is requested or cleared
        // to match.
        view.setCursorVisible(button);
        view.setFocusable(button);
        view.setFocusableInTouchMode(button);
        if (button) view.requestFocus();
        else view.clearFocus();
    }

    /**
     * Refuses while recording, needs a non-empty trimmed title and body, and stores lock as 1 or
     * 0. A new note is inserted with default counters, empty work-plan fields and postDate set to
     * now. An edited note keeps its id and copies the work-plan fields from editValue.
     * rendEditValue then makes the saved values the new baseline.
     */
    private void save(boolean showToastTip) {
        if (isRecording) {
            Toast.makeText(NoteAdd.this, "正在录音中，请先结束~", Toast.LENGTH_SHORT).show();
            return;
        }
        String title = titleTxt.getText().toString().trim();
        if (title.length() == 0) {
            Toast.makeText(NoteAdd.this, "请输入标题", Toast.LENGTH_SHORT).show();
            focus(titleTxt, true);
            // toggleSoftInput opens the keyboard if it is hidden, so the user can type the missing
            // title at once.
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            return;
        }
        String content = noteTxt.getText().toString().trim();
        Boolean b = lock;
        if (content.trim().length() > 0) {
            NotesInfo n = new NotesInfo();
            n.title = title;
            n.place = plactTxt.getText().toString().trim();
            n.noteContent = content;
            n.locked = b ? 1 : 0;
            n.modifyDate = ToolHelper.dateTimeFormater.get().format(Calendar.getInstance().getTime());
            if (!isEdit) {
                n.useTimes = -1;
                n.useCount = -1;
                n.isGeneratedWorkPlan = 0;
                n.generatedWorkPlanId = 0;
                n.generatedWorkPlanChoosePersons = "";
                SimpleDateFormat sdf3 = ToolHelper.dateTimeFormater.get();
                String SystemTime3 = sdf3.format(Calendar.getInstance().getTime());
                n.postDate = SystemTime3;
                // The insert's return value, cast to int, becomes the note id used for the cache
                // folder and for attachments.
                n._id = (int) DBManager.getInstance(NoteAdd.this).addNotes(n);
            } else {
                n._id = editId;
                // The work-plan fields are not shown on screen, so the stored values are carried
                // over from editValue instead of being reset.
                n.isGeneratedWorkPlan = editValue.isGeneratedWorkPlan;
                n.generatedWorkPlanId = editValue.generatedWorkPlanId;
                n.generatedWorkPlanChoosePersons = editValue.generatedWorkPlanChoosePersons;
                DBManager.getInstance(NoteAdd.this).updateNotes(n);
            }
            rendEditValue(n);
            if (showToastTip) {
                Toast.makeText(NoteAdd.this, "记事已保存", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(NoteAdd.this, "写点什么吧~", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Inserts a new row in every case, even with an empty body. Each call site in this class
     * checks isEdit first, so one screen inserts a note at most once. An empty title is first
     * written into the field as "无标题", so the stored row and the screen agree.
     */
    private void autoSaveNote() {
        String title = titleTxt.getText().toString().trim();
        if (title.equals("")){
            titleTxt.setText("无标题");
        }
        title = titleTxt.getText().toString().trim();

        String content = noteTxt.getText().toString().trim();
        Boolean b = lock;
        NotesInfo n = new NotesInfo();
        n.title = title;
        n.place = plactTxt.getText().toString().trim();
        n.noteContent = content;
        n.locked = b ? 1 : 0;
        n.useTimes = -1;
        n.useCount = -1;
        n.isGeneratedWorkPlan = 0;
        n.generatedWorkPlanId = 0;
        n.generatedWorkPlanChoosePersons = "";
        // Two separate now() calls, so postDate and modifyDate can differ by a tick.
        n.postDate = ToolHelper.dateTimeFormater.get().format(Calendar.getInstance().getTime());
        n.modifyDate = ToolHelper.dateTimeFormater.get().format(Calendar.getInstance().getTime());
        String friendlyTime = "";
        // Parses with the fixed pattern and reformats with dateTimeFormater. If parsing fails,
        // friendlyTime stays "" and friendly_time receives the empty string.
        try {
            SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            Date date = originalFormat.parse(n.postDate);
            friendlyTime = ToolHelper.dateTimeFormater.get().format(date);
        } catch (ParseException e1) {
        }
        n.friendlyPostDate = ToolHelper.friendly_time(friendlyTime, false);
        // If this parse fails, friendlyTime still holds the postDate text from above, and
        // friendlyModifyDate is built from that.
        try {
            SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            Date date = originalFormat.parse(n.modifyDate);
            friendlyTime = ToolHelper.dateTimeFormater.get().format(date);
        } catch (Exception e1) {
        }
        n.friendlyModifyDate = ToolHelper.friendly_time(friendlyTime, false);

        // The returned id becomes editId through rendEditValue. Later attachments and updates
        // refer to it.
        n._id = (int) DBManager.getInstance(NoteAdd.this).addNotes(n);
        rendEditValue(n);
    }

    /**
     * Makes n the current note, moves cacheDir to the note's own id folder, and enters edit mode
     * with fresh baselines. Paths that were built earlier from the old cacheDir keep their old
     * value.
     */
    private void rendEditValue(NotesInfo n) {
        this.editValue = n;

        //附件资料缓存目录始终为根目录下的记事ID目录
        cacheDir = ToolHelper.getAppCacheDirectoryPath(NoteAdd.this) + "/Notes/" + editValue._id + "/";
        //不存在则新建目录
        File newDir = new File(cacheDir);
        // Creates only the last directory level, so it depends on the Notes folder already
        // existing.
        if (!newDir.exists()) newDir.mkdir();

        isEdit = true;
        editId = editValue._id;
        editTitle = editValue.title;
        editPlace = editValue.place;
        editContent = editValue.noteContent;
        lock = editValue.locked == 1;
        editLock = lock;
        mainTitle.setText("记事修改");
    }


    /**
     * 保存音频、照片、视频资料信息
     */
    private void saveAttach(String timeDuration, String fileExt) {
        // Links the last captured file to editId, with the name and path set when the capture
        // started. Callers must therefore set attachFileName and attachFileFullName beforehand.
        // Any exception is printed, and the count label is then left unchanged.
        try {
            NotesAttachInfo n = new NotesAttachInfo();
            n.noteId = editId;
            n.fileName = attachFileName;
            n.fileUrl = attachFileFullName;
            n.fileSize = FileSizeUtil.getFileSize(new File(attachFileFullName));
            n.timeDuration = timeDuration;
            n.fileExtension = fileExt;
            // New attachments start as not uploaded, stored as 0.
            n.isUploadedToWorkPlan = 0;
            n.addDate = ToolHelper.dateTimeFormater.get().format(Calendar.getInstance().getTime());
            DBManager.getInstance(NoteAdd.this).addNotesAttach(n);
            //显示附件资料数量
            txtAttachCount.setText("[" + DBManager.getInstance(NoteAdd.this).queryNoteAttachesCount(editId) + "]");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    // 退出
    private void back() {
        // A new note goes back to NoteMainPage, carrying the draft in a bundle whose keys match
        // what onCreate reads. An edited note leaves at once when the trimmed fields and the lock
        // match the baselines, and otherwise asks whether to save. The save choice runs save(true)
        // and keeps this screen open.
        if (isRecording) {
            Toast.makeText(NoteAdd.this, "正在录音中，请先结束~", Toast.LENGTH_SHORT).show();
            return;
        }
        String title = titleTxt.getText().toString().trim();
        String place = plactTxt.getText().toString().trim();
        String content = noteTxt.getText().toString().trim();
        final Intent intent = new Intent(NoteAdd.this, NoteMainPage.class);
        if (!isEdit) {
            if (title.length() > 0 || content.length() > 0) {
                Bundle bundle = new Bundle();
                bundle.putString("title", title);
                bundle.putString("place", place);
                bundle.putString("content", content);
                bundle.putBoolean("lock", lock);
                intent.putExtras(bundle);


            }
            startActivity(intent);
            finish();
        } else {
            // Compares trimmed text, so adding trailing spaces to the title does not count as a
            // change.
            if (title.equals(editTitle) && place.equals(editPlace) && content.equals(editContent) && editLock == lock) {
                startActivity(intent);
                finish();
            } else {
                AlertDialog.Builder ad = new AlertDialog.Builder(NoteAdd.this);
                ad.setIcon(R.drawable.question);
                ad.setTitle("问题");
                ad.setMessage("内容有修改，是否保存？");
                ad.setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        save(true);
                    }
                });
                ad.setNegativeButton("放弃", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        startActivity(intent);
                        finish();
                    }
                });
                ad.show();

            }
        }


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press, with repeat count 0, goes to back() and is consumed. Every
        // other key, and back autorepeats, return false without calling the superclass handler.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            back();
            return true;
        }
        return false;
    }
}
