/*
 * Shows one business-trip application for review and lets the current user approve or reject it.
 * The screen is filled from the serialized item passed in the intent, while the audit history is
 * fetched on a shared thread pool. Results reach the UI through submitHandler, whose codes drive
 * it: 0 shows progress, 1 hides it and toasts an error, 2 finishes after a successful submission,
 * 3 builds the audit timeline. A decision is posted as JSON inside a multipart form field. On
 * success, the applicant and the other approvers are notified by offline command broadcasts.
 */
package net.pelvonia.android.businesstrip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.AuditListItem;
import net.pelvonia.android.domain.BusinessTripItem;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.overseas.AppOverseasLocationNew;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Returns RESULT_OK to its caller after a successful submission and RESULT_CANCELED when the back
 * button is pressed, so the caller can tell whether to refresh its list.
 */
public class BusinessTripAudit extends Activity {
    private static final String TAG = "BusinessTripAudit";
    private InputMethodManager imm;
    /**
     * Held from onCreate so submitToServer can check the active network on the worker thread
     * before opening a connection.
     */
    private ConnectivityManager sockMan;

    /**
     * One non-cancelable spinner shared by loading and submitting; it is shown and dismissed only
     * through submitHandler messages 0, 1, 2 and 3, so it always changes on the UI thread.
     */
    private ProgressDialog mainPd;
    private TextView tv_UserName;
    private TextView tv_UserPosition;
    private TextView tv_UserGroup;
    private TextView tv_BusinessTripAddress;
    private TextView tv_BusinessTripReasons;
    private TextView tv_BusinessTripDistanceType;
    private TextView tv_TripMode;
    private TextView tv_BusinessTripStartTime;
    private TextView tv_BusinessTripStartTimeDay;
    private TextView tv_ExpectTime;
    private TextView tv_ExpectTimeDay;
    private TextView tv_ApplySumDay;
    private RelativeLayout rl_browselocation;
    private TextView tv_locationBottom;

    private RelativeLayout rl_ApprovalNameGroup;
    private TextView tv_ApprovalName;
    private TextView tv_ApprovalNameGroup;
    private TextView tv_ApprovalNameTitle;
    private TextView tv_BusinessTripState;
    private TextView tv_boottom;
    private TextView tv_boottomApprovalNameGroup;
    private TextView tv_overHead;
    private TextView tv_overTime;
    private TextView tv_overMessage;
    private TextView tv_submitTime;


    private TextView tv_Submit;//列表底部的提交按钮
    private EditText et_Refuse;//拒绝理由
    private TextView tv_ApplyMessage;
    private LinearLayout rl_ShowProcess;
    private ImageView img_Show;
    private RelativeLayout rl_choose, rl_Reason;
    private LinearLayout ll_process;
    private RelativeLayout rl_ShowOver;
    /**
     * Starts true, matching an approval with no radio change; the radio listener flips it, and it
     * selects the payload flag, the dialog wording and the broadcast text.
     */
    private boolean isPass = true;

    /*审批情况相关*/
    private int AuditProcessState = 0;//0 未被审批 1 已被审批
    /**
     * Written by the worker from the server's AuditCount and used by initAuditList as the loop
     * bound over AuditList.
     */
    private int AuditCount = 0;//已审批数
    private int IsAuditPass = 1;//审批是否通过  0 通过  1 未通过
    private int NeedAuditCount = 0;//待审批数
    /**
     * Holds the pending approvers' IDs, each wrapped in pipes such as "|12|"; an empty string
     * means nobody is pending, and the "|id|" form lets a contains check match whole IDs only.
     */
    private String NoAudit = "";//未审批人员ID

    /**
     * Filled on the worker thread by initMyBusinessTripAuditList; it must hold at least AuditCount
     * entries before message 3 reaches initAuditList.
     */
    private ArrayList<AuditListItem> AuditList;
    private BusinessTripItem currentApplyItem;
    private DecimalFormat df = new DecimalFormat(".0");

    /**
     * Created during field initialization on the UI thread, so it runs on the main looper and is
     * the only route by which worker threads touch views; the Bundle key "BusinessTripInfo"
     * carries toast text for codes 1 and 2.
     */
    private Handler submitHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 0:
                        mainPd.show();
                        break;
                    case 1:
                        mainPd.dismiss();
                        Bundle errBundle = msg.getData();
                        Toast.makeText(
                                BusinessTripAudit.this,
                                errBundle
                                        .getString("BusinessTripInfo"),
                                Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        mainPd.dismiss();
                        Toast.makeText(
                                BusinessTripAudit.this, msg.getData()
                                        .getString("BusinessTripInfo"), Toast.LENGTH_LONG
                        ).show();
                        // AuditProcessState 0 means the server counted this user's decision; when
                        // another approver had already handled the application, no notices are
                        // sent but the screen still closes.
                        if (AuditProcessState == 0) {
                            String msgStr;
                            if (isPass) {
                                msgStr = "通过了";
                            } else {
                                msgStr = "拒绝了";
                            }
                            String name = CurrentUser.getUserRealName() + " " + msgStr + "您的出差申请。";
                            // Sends the applicant a '#'-separated command: task name, application
                            // ID, approver ID and readable text, for example
                            // "ReceiveBusinessTripAuditResultTask#7#34#<name> 通过了您的出差申请。".
                            OfflineMsgHelper.sendCmdBroadCast(BusinessTripAudit.this, currentApplyItem.userId + "", "ReceiveBusinessTripAuditResultTask#" + currentApplyItem.ID + "#" + CurrentUser.getUserId() + "#" + name);
                            String userIdGroup = "|" + CurrentUser.getUserId() + "|";
                            // Other approvers are notified only when the group holds more than
                            // this user's own pipe-wrapped ID.
                            if (currentApplyItem.approvalIDGroup.equals(userIdGroup) == false) {
                                // Removes this user from the group and strips the pipes. For
                                // example, "|12|,|34|,|56|" with user 34 becomes "|12|,,|56|",
                                // then "|12|,|56|", then "12,56".
                                String userIds = currentApplyItem.approvalIDGroup.replace(userIdGroup, "").replace(",,", ",").replace("|", "");
                                String msgtxt = CurrentUser.getUserRealName() + " " + msgStr + currentApplyItem.UserName + "的出差申请。";
                                OfflineMsgHelper.sendCmdBroadCast(BusinessTripAudit.this, userIds, "ReceiveBusinessTripAuditShareResultTask#" + currentApplyItem.ID + "#" + CurrentUser.getUserId() + "#" + msgtxt);
                            }
                        }

                        // Finishing with RESULT_OK tells the caller that the application changed
                        // state.
                        Intent mainIntent = new Intent();
                        setResult(RESULT_OK, mainIntent);
                        BusinessTripAudit.this.finish();
                        break;
                    case 3:
                        // Message 3 arrives only after the worker has stored AuditCount, AuditList
                        // and NoAudit, so the fields read here are already filled.
                        tv_submitTime.setText(formatDateText(currentApplyItem.ApplySubmitTime));//提交时间
                        tv_ApplyMessage.setText(currentApplyItem.UserName + "提交了申请。");
                        //                        审批权限
                        if (NoAudit.contains("|" + CurrentUser.getUserId() + "|")) {
                            tv_Submit.setVisibility(View.VISIBLE);
                            rl_choose.setVisibility(View.VISIBLE);
                            rl_Reason.setVisibility(View.VISIBLE);
                        } else {
                            tv_Submit.setVisibility(View.GONE);
                            rl_choose.setVisibility(View.GONE);
                            rl_Reason.setVisibility(View.GONE);
                        }
                        initAuditList();
                        //完结之后多了个提醒
                        if (currentApplyItem.IsOver == 1) {
                            tv_overHead.setVisibility(View.VISIBLE);
                            rl_ShowOver.setVisibility(View.VISIBLE);
                            tv_overTime.setText(currentApplyItem.BusinessTripEndTime);
                            tv_overMessage.setText(currentApplyItem.UserName.equals(CurrentUser.getUserRealName()) ? "你完结了出差工作。" : currentApplyItem.UserName + "完结了出差工作。");
                        }
                        // Dismisses the spinner that the worker's message 0 showed just before
                        // sending this message 3.
                        mainPd.dismiss();
                }
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Wires views and listeners, starts the background fetch, and fills the static fields. The
     * fetch runs concurrently, so its results are applied only when message 3 arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_businesstrip_audit_new);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        sockMan = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.
                        SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                        WindowManager.LayoutParams.
                                SOFT_INPUT_ADJUST_RESIZE);
        mainPd = new ProgressDialog(this);
        mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mainPd.setMessage("正在提交，请稍候...");
        mainPd.setCancelable(false);

        Bundle bundle = getIntent().getExtras();//接受传值
        // The intent must carry a "selectedItem" extra; every later step reads currentApplyItem
        // without a null check.
        currentApplyItem = (BusinessTripItem) bundle.getSerializable("selectedItem");

        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setOnTouchListener(ToolHelper.TouchDark);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setResult(Activity.RESULT_CANCELED);
                BusinessTripAudit.this.finish();
            }
        });
        rl_browselocation = (RelativeLayout) findViewById(R.id.rl_browselocation);
        rl_browselocation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                browseLocationClick(v);

            }
        });


        AuditList = new ArrayList<AuditListItem>();
        tv_Submit = (TextView) findViewById(R.id.tv_Submit);
        tv_UserName = (TextView) findViewById(R.id.tv_UserName);
        tv_UserPosition = (TextView) findViewById(R.id.tv_UserPosition);
        tv_UserGroup = (TextView) findViewById(R.id.tv_UserGroup);
        tv_BusinessTripAddress = (TextView) findViewById(R.id.tv_BusinessTripAddress);
        tv_BusinessTripReasons = (TextView) findViewById(R.id.tv_BusinessTripReasons);
        tv_BusinessTripDistanceType = (TextView) findViewById(R.id.tv_BusinessTripDistanceType);
        tv_TripMode = (TextView) findViewById(R.id.tv_TripMode);
        tv_BusinessTripStartTime = (TextView) findViewById(R.id.tv_BusinessTripStartTime);
        tv_BusinessTripStartTimeDay = (TextView) findViewById(R.id.tv_BusinessTripStartTimeDay);
        tv_ExpectTime = (TextView) findViewById(R.id.tv_ExpectTime);
        tv_ExpectTimeDay = (TextView) findViewById(R.id.tv_ExpectTimeDay);
        tv_ApplySumDay = (TextView) findViewById(R.id.tv_ApplySumDay);
        // Looks up the same view as the field assigned above, so the click listener set there
        // stays attached.
        rl_browselocation = (RelativeLayout) findViewById(R.id.rl_browselocation);
        tv_locationBottom = (TextView) findViewById(R.id.tv_locationBottom);

        rl_ApprovalNameGroup = (RelativeLayout) findViewById(R.id.rl_ApprovalNameGroup);
        tv_ApprovalNameGroup = (TextView) findViewById(R.id.tv_ApprovalNameGroup);
        tv_boottomApprovalNameGroup = (TextView) findViewById(R.id.tv_boottomApprovalNameGroup);
        ll_process = (LinearLayout) findViewById(R.id.ll_process);
        et_Refuse = (EditText) findViewById(R.id.et_Refuse);
        // The cursor stays hidden until the reason box is first touched, which keeps the form from
        // looking active on open.
        et_Refuse.setCursorVisible(false);// 设置输入框中的光标不可见
        tv_submitTime = (TextView) findViewById(R.id.tv_submitTime);
        tv_ApplyMessage = (TextView) findViewById(R.id.tv_ApplyMessage);
        rl_ShowProcess = (LinearLayout) findViewById(R.id.ll_process);
        img_Show = (ImageView) findViewById(R.id.img_Show);
        rl_choose = (RelativeLayout) findViewById(R.id.rl_choose);
        rl_Reason = (RelativeLayout) findViewById(R.id.rl_Reason);
        tv_overTime = (TextView) findViewById(R.id.tv_overTime);
        tv_overMessage = (TextView) findViewById(R.id.tv_overMessage);
        rl_ShowOver = (RelativeLayout) findViewById(R.id.rl_ShowOver);
        tv_overHead = (TextView) findViewById(R.id.tv_overHead);
        et_Refuse.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                et_Refuse.setCursorVisible(true);
                // Returning false lets the EditText still handle the touch normally, including
                // focus and keyboard.
                return false;
            }
        });
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);//同意/拒绝按钮
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rb = (RadioButton) findViewById(checkedId);
                // The choice is decided by the button's visible text, so the layout's button text
                // must match this literal exactly.
                if (rb.getText().equals("审批通过")) {
                    isPass = true;
                    et_Refuse.setHint("可输入通过理由");
                    // Prefills a reason so an approval can be sent without typing; a rejection
                    // clears the box so the blank check in SubmitAppAuditClick forces a real
                    // reason.
                    et_Refuse.setText("审批通过");
                } else {
                    isPass = false;
                    et_Refuse.setHint("请输入拒绝理由");
                    et_Refuse.setText("");
                }
            }
        });
        // Network work must stay off the main thread; the result comes back as message 1 or
        // messages 0 and 3.
        MainActivity.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                initMyBusinessTripAuditList();
            }
        });
        // initData uses only the intent item, so it can fill the form while the fetch is still
        // running.
        initData();
    }

    //    获取审批列表
    private void initAuditList() {
        // Appends the audit timeline to ll_process: a hairline divider, two rows per recorded
        // decision (time with verdict, then opinion), each followed by a divider, and a final box
        // naming the pending approvers. It appends rather than replaces, so it must run once per
        // screen.
        float lineheight_float = 0.5f;

        //这是在使用代码来定义布局
        TextView lineView = new TextView(this);  //水平的线
        // A single params object is reused for every divider; the 35dp left margin starts each
        // line to the right of the icon column.
        RelativeLayout.LayoutParams line_param =
                new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ToolHelper.dp2px(this, lineheight_float));//dp--适应屏幕大小
        line_param.setMargins(ToolHelper.dp2px(this, 35), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));
        lineView.setId(1111);
        lineView.setBackgroundColor(Color.parseColor("#dddddd"));
        ll_process.addView(lineView, line_param);

        // The loop trusts AuditCount as a count of AuditList entries; a smaller list would make
        // get(i) throw IndexOutOfBoundsException.
        if (AuditCount > 0) {
            for (int i = 0; i < AuditCount; i++) {
                RelativeLayout rl = new RelativeLayout(this);
                rl.setBackgroundColor(this.getResources().getColor(R.color.a_oa_bag));
                RelativeLayout.LayoutParams layoutParams_process = new RelativeLayout.LayoutParams
                        (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                AuditListItem AuditListItem = AuditList.get(i);

                //竖的线，时间的图标
                ImageView iv_timeIcon = new ImageView(this);
                iv_timeIcon.setId(1 * i);
                RelativeLayout.LayoutParams LogLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, ToolHelper.dp2px(this, 30));
                LogLayoutParams.setMargins(ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 0));
                iv_timeIcon.setLayoutParams(LogLayoutParams);
                iv_timeIcon.setImageDrawable(getResources().getDrawable(R.drawable.time));//时间的图标
                rl.addView(iv_timeIcon);

                //时间
                TextView tvTime = new TextView(this);
                RelativeLayout.LayoutParams layoutParams_timeZone1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams_timeZone1.setMargins(ToolHelper.dp2px(this, 30), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));
                tvTime.setId(10 * i);
                tvTime.setText(formatDateText(AuditListItem.ApprovalTime));
                tvTime.setPadding(ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5));
                tvTime.setTextColor(Color.parseColor("#999999"));
                rl.addView(tvTime, layoutParams_timeZone1);

                //审批通过或者拒绝
                TextView tvPassReason = new TextView(this);
                RelativeLayout.LayoutParams layoutParams_timeZone2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams_timeZone2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                // IsPass 0 reads as approved and any other value as rejected, matching the 0 =
                // pass convention noted on IsAuditPass.
                tvPassReason.setText(AuditListItem.ApprovalName + ((AuditListItem.IsPass == 0) ? "审批通过" : "驳回") + "了该申请。");
                tvPassReason.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                tvPassReason.setId(100 * i);
                tvPassReason.setPadding(ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5));
                // The colour follows the same test as the verdict text, so approved and rejected
                // rows stay visually distinct.
                if (AuditListItem.IsPass == 0) {
                    tvPassReason.setTextColor(this.getResources().getColor(R.color.a_oa_round_color_punctual));

                } else {
                    tvPassReason.setTextColor(this.getResources().getColor(R.color.a_oa_round_color_leaveearly));


                }
                rl.addView(tvPassReason, layoutParams_timeZone2);

                // The time-and-verdict row goes in before its divider and the opinion row, giving
                // the order row, line, row, line per decision.
                ll_process.addView(rl, layoutParams_process);
                //审批意见部分
                TextView line2 = new TextView(this);  //水平的线
                // Sets the shared divider margins again to the same 35dp indent used above.
                line_param.setMargins(ToolHelper.dp2px(this, 35), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));
                line2.setId(1000 * i);
                line2.setBackgroundColor(Color.parseColor("#dddddd"));
                ll_process.addView(line2, line_param);

                //人名审批意见这一行
                RelativeLayout rl1 = new RelativeLayout(this);
                rl1.setBackgroundColor(this.getResources().getColor(R.color.a_oa_bag));
                RelativeLayout.LayoutParams layoutParams_process1 = new RelativeLayout.LayoutParams
                        (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams_process1.addRule(RelativeLayout.CENTER_VERTICAL);

                //时间的图标
                ImageView iv_timeIcon1 = new ImageView(this);
                iv_timeIcon1.setId(10 * i + i);
                // Reuses the first row's icon params, so both rows keep the same 30dp-high icon
                // column.
                iv_timeIcon1.setLayoutParams(LogLayoutParams);
                iv_timeIcon1.setImageDrawable(getResources().getDrawable(R.drawable.time));//时间的图标
                rl1.addView(iv_timeIcon1);
                //人名审批图标
                ImageView ivUserIcon = new ImageView(this);
                ivUserIcon.setId(100 * i + i);
                RelativeLayout.LayoutParams LogLayoutParams1 =
                        new RelativeLayout.LayoutParams(ToolHelper.dp2px(this, 20), ToolHelper.dp2px(this, 20));
                LogLayoutParams1.setMargins
                        (ToolHelper.dp2px(this, 35), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 0));
                LogLayoutParams1.addRule(RelativeLayout.CENTER_VERTICAL);
                ivUserIcon.setLayoutParams(LogLayoutParams1);
                ivUserIcon.setImageDrawable(getResources().getDrawable(R.drawable.user));
                rl1.addView(ivUserIcon);
                //意见几个字
                TextView tvReason = new TextView(this);
                RelativeLayout.LayoutParams layoutParams_timeZone3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The 58dp offset sits past the user icon, which starts at 35dp and is 20dp wide,
                // plus a small gap.
                layoutParams_timeZone3.setMargins(ToolHelper.dp2px(this, 58), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));
                layoutParams_timeZone3.addRule(RelativeLayout.CENTER_VERTICAL);
                tvReason.setId(100 * i + 10 * i);
                tvReason.setText("意见：");
                tvReason.setPadding(ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2));
                tvReason.setTextColor(this.getResources().getColor(R.color.a_oa_bag_font));
                rl1.addView(tvReason, layoutParams_timeZone3);
                //审批意见
                TextView tvReason1 = new TextView(this);
                RelativeLayout.LayoutParams layoutParams_timeZone4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The 100dp offset leaves room for the label before the opinion text.
                layoutParams_timeZone4.setMargins(ToolHelper.dp2px(this, 100), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));
                layoutParams_timeZone4.addRule(RelativeLayout.CENTER_VERTICAL);
                tvReason1.setId(1000 * i + i);

                tvReason1.setPadding(ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2));
                tvReason1.setText(AuditListItem.Opinion);
                tvReason1.setTextColor(this.getResources().getColor(R.color.a_oa_attendance_title_gr));
                rl1.addView(tvReason1, layoutParams_timeZone4);
                ll_process.addView(rl1, layoutParams_process1);
                TextView line3 = new TextView(this);  //水平的线
                line3.setId(1000 * i + 10 * i);
                line3.setBackgroundColor(Color.parseColor("#dddddd"));
                ll_process.addView(line3, line_param);
            }
        }

        RelativeLayout.LayoutParams layoutParams_process = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout rl = new RelativeLayout(this);
        rl.setPadding(ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2));
        TextView tvInfo = new TextView(this);
        RelativeLayout.LayoutParams layoutParams_TextInfo = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, ToolHelper.dp2px(this, 30));
        layoutParams_TextInfo.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        tvInfo.setId(1100);
        String noAuditTxt = "";
        // An empty NoAudit means every approver has acted, and the box shows "无".
        if (NoAudit.equals("")) {
            noAuditTxt = "无";
        } else {
            // Stripping the pipes turns, for example, "|12|,|34|" into "12,34", the comma list
            // that getUserName passes to the database query.
            noAuditTxt = getUserName(NoAudit.replace("|", ""));
            noAuditTxt = noAuditTxt + "还未进行审批。";
        }
        tvInfo.setText(noAuditTxt);
        tvInfo.setPadding(ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5));
        tvInfo.setTextColor(Color.parseColor("#ffffff"));
        tvInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        tvInfo.setBackgroundResource(R.drawable.voice_rcd_btn_disable);
        rl.addView(tvInfo, layoutParams_TextInfo);
        ll_process.addView(rl, layoutParams_process);
    }

    // 将字符串转为时间格式
    public String formatDateText(String time) {
        // Parses the leading "yyyy-MM-dd HH:mm" part of the string and formats it back, so
        // anything after the minutes, such as seconds, is dropped. The input must begin with a
        // value in this pattern.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        ParsePosition pos = new ParsePosition(0);
        Date strtodate = sdf.parse(time, pos);
        return sdf.format(strtodate);
    }

    private void initData() {
        // Fills the header fields straight from the intent item; none of them needs the server.
        tv_UserName.setText(currentApplyItem.UserName);
        tv_UserPosition.setText(currentApplyItem.UserPosition);
        tv_UserGroup.setText(currentApplyItem.UserGroup);
        tv_BusinessTripAddress.setText(currentApplyItem.BusinessTripAddress);
        tv_BusinessTripReasons.setText(currentApplyItem.BusinessTripReasons);
        tv_BusinessTripDistanceType.setText(currentApplyItem.BusinessTripDistanceType);
        tv_TripMode.setText(currentApplyItem.TripMode);
        tv_BusinessTripStartTime.setText(currentApplyItem.BusinessTripStartTime + " " + currentApplyItem.BusinessTripStartTimeWeekDay);
        tv_BusinessTripStartTimeDay.setText(currentApplyItem.BusinessTripStartTimeDay);
        // An empty expected end time falls back to the start time and weekday, which shows a
        // single-day trip.
        tv_ExpectTime.setText(currentApplyItem.ExpectEndTime.equals("") ? currentApplyItem.BusinessTripStartTime + " " + currentApplyItem.BusinessTripStartTimeWeekDay : currentApplyItem.ExpectEndTime + " " + currentApplyItem.ExpectEndTimeWeekDay);
        // With no end half-day given, the end of the working day is shown.
        tv_ExpectTimeDay.setText(currentApplyItem.ExpectEndTimeDay.equals("") ? "下午(下班)" : currentApplyItem.ExpectEndTimeDay);
        tv_ApplySumDay.setText(currentApplyItem.BusinessTripTime);

        String approvalIDGroup = currentApplyItem.approvalIDGroup;
        // A comma means the group lists more than one approver, and only then is the
        // shared-approver row shown.
        if (approvalIDGroup.contains(",")) {
            rl_ApprovalNameGroup.setVisibility(View.VISIBLE);
            tv_boottomApprovalNameGroup.setVisibility(View.VISIBLE);
            tv_ApprovalNameGroup.setText(approvalIDGroup.equals("") ? "无" : getUserName(approvalIDGroup.replace("|", "")));
        }
    }

    //点击提交
    public void SubmitAppAuditClick(View view) {

        // A rejection needs a non-blank reason, while an approval can go through with any text,
        // including the prefilled default.
        if (!isPass && et_Refuse.getText().toString().trim().equals("")) {
            Toast.makeText(BusinessTripAudit.this, "请输入拒绝理由", Toast.LENGTH_LONG).show();
            et_Refuse.requestFocus();
            et_Refuse.setCursorVisible(true);// 设置输入框中的光标可见
            // Toggles the soft keyboard so the user can type the missing reason at once.
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS); // 切换软键盘
        } else {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setIcon(R.drawable.question);
            builder1.setTitle("询问");
            // Confirms the choice, naming the applicant and the action, before anything is sent.
            builder1.setMessage("是否确定" + (isPass ? "同意" : "拒绝") + " " + currentApplyItem.UserName + " 提交的外出申请？");
            builder1.setPositiveButton("是", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    // The POST runs on the shared pool; the dialog callback only queues it.
                    MainActivity.cachedThreadPool.execute(new Runnable() {

                        public void run() {
                            // The spinner is shown through the handler because this code is on a
                            // worker thread.
                            submitHandler.sendEmptyMessage(0);//进度框
                            try {
                                JSONObject propertiesObj = new JSONObject();
                                propertiesObj.put("ID", currentApplyItem.ID);
                                propertiesObj.put("userId", currentApplyItem.userId);
                                // The payload carries the application ID, the applicant, the
                                // boolean decision, the trimmed reason and the approver's ID.
                                propertiesObj.put("isPass", isPass);
                                propertiesObj.put("reason", et_Refuse.getText().toString().trim());
                                propertiesObj.put("approveUserId", CurrentUser.getUserId());
                                submitToServer(propertiesObj.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                                android.os.Message errMsg = submitHandler
                                        .obtainMessage();
                                Bundle errorBundle = new Bundle();
                                errMsg.what = 1;
                                errorBundle.putString("BusinessTripInfo", e.getMessage());
                                errMsg.setData(errorBundle);
                                errMsg.sendToTarget();
                            }
                        }
                    });
                }
            });
            // The negative button only closes the dialog, and nothing is sent.
            builder1.setNegativeButton("否", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                }
            });
            builder1.show();
        }
    }

    /**
     * 提交出差申请审批到服务器
     *
     * @param properties
     */
    private void submitToServer(String properties) {
        // Runs on the worker thread. Each path ends by sending exactly one message: 1 when the
        // network is unusable or the request or response fails, and 2 on success.
        android.os.Message errMsg = submitHandler.obtainMessage();
        Bundle errorBundle = new Bundle();
        NetworkInfo mNetworkInfo = sockMan.getActiveNetworkInfo();
        if (mNetworkInfo == null) {
            errMsg.what = 1;
            errorBundle.putString("BusinessTripInfo",
                    "网络连接不可用，请稍后再试");
            errMsg.setData(errorBundle);
            errMsg.sendToTarget();
            return;
        }

        final String networkType = mNetworkInfo.getTypeName();

        // The request goes ahead only when connected and the network type name, ignoring case, is
        // wifi, mobile or cellular; any other type is treated as no network.
        if (!mNetworkInfo.isConnected()
                || !(networkType.toLowerCase().equals("wifi")
                || networkType.toLowerCase().equals("mobile") || networkType
                .toLowerCase().equals("cellular"))) {
            errMsg.what = 1;
            errorBundle.putString("BusinessTripInfo",
                    "网络连接不可用，请稍后再试");
            errMsg.setData(errorBundle);
            errMsg.sendToTarget();
            return;
        }

        Boolean success = false;
        try {
            // The target is the server root plus the audit handler path, with the client key and
            // the current user's ID in the query string.
            URL url = new URL(ConfigHelper.getServerWebRoot(BusinessTripAudit.this)
                    + getResources().getString(
                    R.string.server_mybusinesstrip_audit_handler) + "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId());

            HttpURLConnection con;
            if (ConfigHelper.getUseHttps(this)) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    //don't verify cert if it's not real https
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection httpsCon = (HttpsURLConnection) url.openConnection();
                con = (HttpURLConnection) httpsCon;
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    //don't verify cert if it's not real https
                    ((HttpsURLConnection) con).setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
            } else {
                con = (HttpURLConnection) url.openConnection();
            }
            // The resource values are seconds, and multiplying by 1000 gives the milliseconds the
            // connection expects.
            con.setConnectTimeout(1000 * Integer.parseInt
                    (getString(R.string.chat_upload_connection_timeout)));
            con.setReadTimeout(1000 * Integer.parseInt
                    (getString(R.string.chat_upload_read_timeout)));
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            // The body is one multipart part: "--+++++", a Content-Disposition line naming
            // applicationParam, a blank line, the JSON text, then "\r\n--+++++--\r\n".
            String BOUNDARY = "+++++";

            con.setRequestProperty("Content-Type", "multipart/form-data; " +
                    "boundary=" + BOUNDARY);

            // the header of the multipart/form-data, followed by the content.
            String paramPropertieBegin = "--" + BOUNDARY + "\r\n";
            paramPropertieBegin += "Content-Disposition: form-data; name=\"applicationParam\";" +
                    "\r\n\r\n";
            paramPropertieBegin += properties;


            // the end of the multipart/form-data.
            byte[] end_data = ("\r\n--" + BOUNDARY + "--\r\n")
                    .getBytes("UTF-8");

            //headers
            byte[] headBegins = paramPropertieBegin.getBytes("UTF-8");

            con.connect();

            OutputStream out = null;
            try {
                out = con.getOutputStream();
                out.write(headBegins);
                out.write(end_data);
                out.flush();
            } finally {
                // The output stream is closed before the response is read, which ends the request
                // body.
                DownloadHelper.safeClose(out);
            }

            // read the response
            int status = con.getResponseCode();
            Log.d(TAG, "response code: " + status);
            Log.d(TAG, "response headers: " + con.getHeaderFields());

            InputStream is = null;
            String response = "";
            try {
                is = con.getInputStream();
                // getContentLength returns -1 when the length is unknown, so the buffer then
                // starts at 1024 bytes.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(1024, con.getContentLength()));
                byte[] buffer = new byte[1024];

                int read;
                // Reads until read returns -1 at end of stream, copying only the bytes filled in
                // each pass.
                while ((read = is.read(buffer)) > 0) {
                    baos.write(buffer, 0, read);
                }
                response = baos.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(is);
            }

            Log.d(TAG, "got response from server");
            // Logs at most the first 256 characters so a long reply does not flood the log.
            Log.d(TAG, response.substring(0, Math.min(256, response.length())));

            JSONObject json = new JSONObject(response);
            // Success needs both HTTP 200 and a true "Result"; a missing key or non-JSON body
            // throws, is caught below and counts as failure.
            if (status != 200 || json.getBoolean("Result") == false) {
                success = false;
            } else {
                // Stored in the field because handler case 2 reads it later on the UI thread to
                // decide whether to broadcast.
                AuditProcessState = json.getInt("AuditProcessState");
                success = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!success) {
            errMsg.what = 1;
            errorBundle.putString("BusinessTripInfo", "审批失败，请重试");
        } else {
            errMsg.what = 2;
            // State 0 means this decision was recorded; any other value means another approver had
            // already decided, and the screen still closes as a success.
            if (AuditProcessState == 0) {
                errorBundle.putString("BusinessTripInfo", "审批成功");
            } else {
                errorBundle.putString("BusinessTripInfo", "该信息已被其他审核人审批");
            }
        }
        errMsg.setData(errorBundle);
        errMsg.sendToTarget();
    }

    // 地址 经纬坐标
    public void browseLocationClick(View view) {
        // Opens the location screen in mode "1" with the coordinates and address captured when the
        // application was submitted.
        Intent intent = new Intent();
        intent.setClass(this, AppOverseasLocationNew.class);
        intent.putExtra("type", "1");

        intent.putExtra("SubmitInLat", currentApplyItem.SubmitInLat);
        intent.putExtra("SubmitInLng", currentApplyItem.SubmitInLng);
        intent.putExtra("SubmitCoordinate", currentApplyItem.SubmitCoordinate);
        intent.putExtra("Address", currentApplyItem.BusinessTripAddress);
        intent.putExtra("ApplySubmitTime", currentApplyItem.ApplySubmitTime);

        startActivity(intent);
    }

    //通过分享的审核人ID查询名字
    private String getUserName(String ApprovalIDGroup) {
        // Takes a comma-separated ID list with the pipes already stripped and looks up the
        // matching colleagues in the local database.
        List<ColleagueInfo> selectColleagueByUserId = DBManager.getInstance(BusinessTripAudit.this).queryColleagueByUserIds(ApprovalIDGroup);
        String result = "";
        for (ColleagueInfo colleagueInfo : selectColleagueByUserId) {
            result += colleagueInfo.realName + "、";
        }

        // Joins names with "、" and drops the trailing separator; for example, two matches A and B
        // give "A、B、", then "A、B". No matches give an empty string.
        return result.isEmpty() ? result : result.substring(0, result.length() - 1);
    }


    /**
     * Fetches the application's audit state from the server on a worker thread and stores it in
     * fields; it reports failure as message 1, or success as message 0 followed by message 3.
     */
    private void initMyBusinessTripAuditList() {
        Boolean success = false;
        try {
            // Unlike submission, this request identifies the application by its ID in the query
            // string rather than by the user's ID.
            URL url = new URL(ConfigHelper.getServerWebRoot(BusinessTripAudit.this)
                    + getResources().getString(
                    R.string.server_mybusinesstrip_info_handler) + "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&id=" + currentApplyItem.ID);

            HttpURLConnection con;
            if (ConfigHelper.getUseHttps(this)) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    //don't verify cert if it's not real https
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection httpsCon = (HttpsURLConnection) url.openConnection();
                con = (HttpURLConnection) httpsCon;
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    //don't verify cert if it's not real https
                    ((HttpsURLConnection) con).setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
            } else {
                con = (HttpURLConnection) url.openConnection();
            }
            con.setConnectTimeout(1000 * Integer.parseInt
                    (getString(R.string.chat_upload_connection_timeout)));
            con.setReadTimeout(1000 * Integer.parseInt
                    (getString(R.string.chat_upload_read_timeout)));
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            String BOUNDARY = "+++++";

            con.setRequestProperty("Content-Type", "multipart/form-data; " +
                    "boundary=" + BOUNDARY);

            // the header of the multipart/form-data.
            String contentBody = "IWantToGetBusinessTripInfo";
            String contentDispaly = "getBusinessTripInfo";

            String paramPropertieBegin = "--" + BOUNDARY + "\r\n";
            paramPropertieBegin += "Content-Disposition: form-data; name=\"" + contentDispaly + "\";" + "\r\n";
            paramPropertieBegin += "\r\n" + contentBody;

            // the end of the multipart/form-data.
            byte[] end_data = ("\r\n--" + BOUNDARY + "--\r\n")
                    .getBytes("UTF-8");

            //headers
            byte[] headBegins = paramPropertieBegin.getBytes("UTF-8");

            con.connect();

            OutputStream out = null;
            try {
                out = con.getOutputStream();
                out.write(headBegins);
                out.write(end_data);
                out.flush();
            } finally {
                DownloadHelper.safeClose(out);
            }

            // read the response
            int status = con.getResponseCode();
            Log.d(TAG, "response code: " + status);
            Log.d(TAG, "response headers: " + con.getHeaderFields());

            InputStream is = null;
            String response = "";
            try {
                is = con.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(1024, con.getContentLength()));
                byte[] buffer = new byte[1024];

                int read;
                while ((read = is.read(buffer)) > 0) {
                    baos.write(buffer, 0, read);
                }
                response = baos.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(is);
            }

            Log.d(TAG, "got response from server");
            Log.d(TAG, response.substring(0, Math.min(256, response.length())));

            JSONObject json = new JSONObject(response);
            if (status != 200 || json.getBoolean("Result") == false) {
                success = false;
            } else {
                //审批情况回填
                IsAuditPass = json.getInt("IsAuditPass");
                AuditCount = json.getInt("AuditCount");
                NeedAuditCount = json.getInt("NeedAuditCount");
                NoAudit = json.getString("NoAudit");
                if (AuditCount > 0) {
                    // AuditList arrives as a JSON-encoded string inside the response, so it is
                    // read as a string and parsed again as an array.
                    JSONArray array1 = new JSONArray(json.getString("AuditList"));
                    for (int i = 0; i < array1.length(); i++) {
                        JSONObject jsl = array1.getJSONObject(i);
                        AuditListItem aslItem = new AuditListItem();
                        aslItem.ApprovalID = jsl.getInt("APPROVALID");
                        aslItem.ApprovalName = jsl.getString("APPROVALNAME");
                        aslItem.ApprovalTime = jsl.getString("APPROVALTIME");
                        aslItem.IsPass = jsl.getInt("ISPASS");
                        aslItem.Opinion = jsl.getString("OPINION");
                        // Entries are appended, so the list is correct only because this method
                        // runs once, from onCreate.
                        AuditList.add(aslItem);
                    }
                }
                success = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failed fetch reuses the error path of message 1, which dismisses the spinner and
        // toasts the load error.
        if (!success) {
            android.os.Message loadErrMsg = submitHandler.obtainMessage();
            Bundle loadErrBundle = new Bundle();
            loadErrMsg.what = 1;
            loadErrBundle.putString("BusinessTripInfo", "获取出差信息失败，请重试");
            loadErrMsg.setData(loadErrBundle);
            loadErrMsg.sendToTarget();
        } else {
            // Both messages go to the same handler in order, so the spinner shows first and case 3
            // dismisses it after building the timeline.
            submitHandler.sendEmptyMessage(0);//进度框
            android.os.Message failedMsg = submitHandler.obtainMessage();
            failedMsg.what = 3;
            failedMsg.sendToTarget();
        }
    }

    /**
     * rl_ShowProcess and ll_process are the same view, so this toggles the whole timeline and
     * swaps the arrow icon to match.
     */
    public void showProcessClick(View view) {
        if (rl_ShowProcess.getVisibility() == View.GONE) {
            rl_ShowProcess.setVisibility(View.VISIBLE);
            img_Show.setImageDrawable(this.getResources().getDrawable(R.drawable.mm_submenu_up_normal));
        } else {
            rl_ShowProcess.setVisibility(View.GONE);
            img_Show.setImageDrawable(this.getResources().getDrawable(R.drawable.mm_submenu_down_normal));
        }
    }
}
