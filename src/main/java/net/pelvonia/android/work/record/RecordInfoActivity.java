/*
 * Shows one outing report read-only when a RecordModel arrives as the "RecordDetail" extra, or
 * offers a blank form for a new one when that extra is absent. In the new-report path, the start
 * and end fields open a date-time picker, and the approver field starts ChoosePersonOrGroup with
 * request 1001; onActivityResult then stores the picked IDs in checkedPersons and
 * checkedPersonsIntStr. submit checks the required fields, builds JSON in getAddRecordParam and
 * hands it to AddRecordTask. On success, that task's onPostExecute returns RESULT_OK to the caller
 * and closes the page.
 */
package net.pelvonia.android.work.record;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import gov.melvono.dx.oa.demo.R;

import java.util.Calendar;
import java.util.TimeZone;

import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DateTimePickDialogUtil;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.work.plan.ChoosePersonOrGroup;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 外出报备详情和新建页
 */
public class RecordInfoActivity extends Activity {

    private Button btnRight;
    private ImageView startTimeImage, endTimeImage, personsImage;
    private EditText infoText, otherText;
    private TextView startTimeText, endTimeText, nameText, depText, personsText, titleText;
    private LinearLayout personsLayout;

    private String checkedPersons = "", checkedPersonsIntStr = "";//选择的人员映射ID串与整型ID串，以逗号分隔
    /*报备初始类*/
    private RecordModel record;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_record_new);
        initView();
    }

    private void initView() {
        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setOnTouchListener(ToolHelper.TouchDark);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordInfoActivity.this.finish();
            }
        });

        titleText = (TextView) findViewById(R.id.tv_title);

        nameText = (TextView) findViewById(R.id.tv_name);
        depText = (TextView) findViewById(R.id.tv_dep);
        startTimeText = (TextView) findViewById(R.id.tv_starttime);
        endTimeText = (TextView) findViewById(R.id.tv_endtime);
        personsText = (TextView) findViewById(R.id.tv_persons);
        infoText = (EditText) findViewById(R.id.tv_info);
        otherText = (EditText) findViewById(R.id.tv_other);

        startTimeImage = (ImageView) findViewById(R.id.iv_startTime);
        endTimeImage = (ImageView) findViewById(R.id.iv_endTime);
        personsImage = (ImageView) findViewById(R.id.iv_persons);

        btnRight = (Button) findViewById(R.id.right_btn);

        personsLayout = (LinearLayout) findViewById(R.id.ll_persons);

        Intent intent = getIntent();
        // The extra is null when the list's add button opened this page, so null selects the
        // new-report branch and non-null the read-only branch.
        record = (RecordModel) intent.getSerializableExtra("RecordDetail");

        if (record == null) {//新建
            nameText.setText(CurrentUser.getUserRealName());
            depText.setText(CurrentUser.getUserDepFullName());

            // Built once with a fixed GMT+8 offset, so both default times use the day the form was
            // opened in that zone, not the device's own zone.
            final Calendar nowTime = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));

            View.OnClickListener startTimeListener = new View.OnClickListener() {
                private String initStartDate;

                @Override
                public void onClick(View v) {
                    // Reopening the picker starts from the value already shown, so a second edit
                    // keeps the earlier choice; only an empty field falls back to the default.
                    if (!startTimeText.getText().toString().isEmpty()) {
                        initStartDate = startTimeText.getText().toString();
                    } else {
                        // Calendar.MONTH is zero-based, hence the +1; nothing is zero-padded, so
                        // the third month and day give "-3-" and "-3 09:00" rather than "03".
                        initStartDate = nowTime.get(Calendar.YEAR) + "-" + (nowTime.get(Calendar.MONTH) + 1) + "-" + nowTime.get(Calendar.DAY_OF_MONTH) + " 09:00";
                    }
                    DateTimePickDialogUtil startDateTimePicKDialog = new DateTimePickDialogUtil(RecordInfoActivity.this, initStartDate);
                    startDateTimePicKDialog.dateTimePicKDialog(startTimeText);
                }
            };

            startTimeText.setOnClickListener(startTimeListener);
            startTimeImage.setOnClickListener(startTimeListener);


            View.OnClickListener endTimeListener = new View.OnClickListener() {
                private String initEndDate;

                @Override
                public void onClick(View v) {
                    if (!endTimeText.getText().toString().isEmpty()) {
                        initEndDate = endTimeText.getText().toString();
                    } else {
                        // Same default as the start picker, but at 17:30, so an untouched pair
                        // suggests one working day.
                        initEndDate = nowTime.get(Calendar.YEAR) + "-" + (nowTime.get(Calendar.MONTH) + 1) + "-" + nowTime.get(Calendar.DAY_OF_MONTH) + " 17:30";
                    }
                    DateTimePickDialogUtil endDateTimePicKDialog = new DateTimePickDialogUtil(RecordInfoActivity.this, initEndDate);
                    endDateTimePicKDialog.dateTimePicKDialog(endTimeText);
                }
            };

            endTimeText.setOnClickListener(endTimeListener);
            endTimeImage.setOnClickListener(endTimeListener);

            View.OnClickListener personsListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {//选择领导
                    Intent intent = new Intent(RecordInfoActivity.this, ChoosePersonOrGroup.class);
                    ConfigHelper.setCurrentUserChoosePersonRenderMethod(RecordInfoActivity.this);//设置用户通讯录的朋友列表样式
                    intent.putExtra("checkPerson", checkedPersonsIntStr);
                    // Sends the integer IDs of the current picks so the chooser gets the existing
                    // selection; 1001 is matched again in onActivityResult.
                    startActivityForResult(intent, 1001);
                }
            };

            personsText.setOnClickListener(personsListener);
            personsImage.setOnClickListener(personsListener);

            btnRight.setOnTouchListener(ToolHelper.TouchDark);
            btnRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the new-report branch wires this button; lockView hides it in detail
                    // mode.
                    submit();
                }
            });
        } else {
            /*查看详情初始化*/
            titleText.setText("报备详情");
            nameText.setText(record.userName);
            depText.setText(record.userDepName);
            startTimeText.setText(record.startTime);
            endTimeText.setText(record.endTime);
            // Only type 1 has an approver row; for every other type the whole row is hidden, not
            // just left empty.
            if (record.type == 1) {
                if (record.auditors != null && !record.auditors.equals("")) {
                    personsText.setText(record.auditors);
                } else {
                    personsText.setText("未选择");
                }
            } else {
                personsLayout.setVisibility(View.GONE);
            }
            infoText.setText(record.reasons);
            // An empty remark is shown as "无" so the read-only field never looks blank.
            if (record.remark.equals("")) {
                otherText.setText("无");
            } else {
                otherText.setText(record.remark);
            }
            // Must run after the fields are filled: it disables them and hides the pickers and the
            // submit button, which is why this branch attaches no listeners.
            lockView();
        }
    }

    /*查看详情时锁住文本框*/
    private void lockView() {
        startTimeText.setEnabled(false);
        endTimeText.setEnabled(false);
        personsText.setEnabled(false);

        infoText.setEnabled(false);
        otherText.setEnabled(false);

        startTimeImage.setVisibility(View.GONE);
        endTimeImage.setVisibility(View.GONE);
        personsImage.setVisibility(View.GONE);
        btnRight.setVisibility(View.GONE);
    }

    /**
     * 提交
     */
    private void submit() {
        // Checks run in form order and stop at the first empty field, so only one toast appears
        // per tap and no request is built.
        if (startTimeText.getText().toString().equals("")) {
            Toast.makeText(RecordInfoActivity.this, "请填写外出时间！", Toast.LENGTH_SHORT).show();
            return;
        }
        if (endTimeText.getText().toString().equals("")) {
            Toast.makeText(RecordInfoActivity.this, "请填写归来时间！", Toast.LENGTH_SHORT).show();
            return;
        }
        if (infoText.getText().toString().equals("")) {
            Toast.makeText(RecordInfoActivity.this, "请填写外出事由！", Toast.LENGTH_SHORT).show();
            return;
        }

        // The 3 passed here is the same code AddRecordTask treats as success in onPostExecute.
        new AddRecordTask(RecordInfoActivity.this, 3, getAddRecordParam());
    }


    /**
     * 新增报备请求JSon串<br>
     * {"ReportSection","Reasons","StartTime","EndTime","Auditor","Remark"}
     */
    private String getAddRecordParam() {
        // Stays "" if building the JSON throws, and that empty string is then what AddRecordTask
        // receives.
        String result = "";
        try {
            JSONObject root = new JSONObject();
            root.put("ReportSection", CurrentUser.getMapDepId());
            root.put("Reasons", infoText.getText().toString());
            root.put("StartTime", startTimeText.getText().toString());
            root.put("EndTime", endTimeText.getText().toString());
            // The picked map IDs are stored with a trailing comma, which is cut here: "a,b," is
            // sent as "a,b", and "" (no approver picked) is sent unchanged.
            root.put("Auditor", checkedPersons.endsWith(",") ? checkedPersons.substring(0, checkedPersons.length() - 1) : checkedPersons);
            root.put("Remark", otherText.getText().toString());

            result = root.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser fails this check and leaves the previous selection and its label as
        // they were.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            Object[] ob = (Object[]) data.getSerializableExtra("chooseList");
            StringBuilder str = new StringBuilder();
            StringBuilder chooseUserMapIds = new StringBuilder();
            StringBuilder chooseIntUserIds = new StringBuilder();

            // Each pick appends a separator after itself: picking A then B yields "A、B、" for the
            // label and "idA,idB," for both ID strings.
            for (Object anOb : ob) {
                ColleagueListItem cli = (ColleagueListItem) anOb;
                str.append(cli.getName()).append("、");
                chooseUserMapIds.append(cli.getMapUserId()).append(",");
                chooseIntUserIds.append(cli.getUserId()).append(",");
            }
            checkedPersons = chooseUserMapIds.toString();
            checkedPersonsIntStr = chooseIntUserIds.toString();
            // Drops the final "、" so the label reads "A、B"; the ID strings keep their trailing
            // comma until getAddRecordParam trims it.
            personsText.setText(str.toString().substring(0, str.length() - 1));
        }
    }

    /**
     * Inner class so the result handler can show toasts, set this activity's result and finish it.
     */
    class AddRecordTask extends RecordDownTask {

        public AddRecordTask(Context mContext, int recordType, String recordParam) {
            super(mContext, recordType, recordParam);
        }

        @Override
        protected void onPostExecute(RecordResultSet result) {
            int code = result.resultCode;
            // On -1 or 0 the form stays open with its input intact so the user can submit again;
            // any other code shows nothing and also leaves the page open.
            switch (code) {
                case -1:
                    Toast.makeText(RecordInfoActivity.this, "网络连接不可用，请稍后再试！", Toast.LENGTH_SHORT).show();
                    break;
                case 0:
                    Toast.makeText(RecordInfoActivity.this, "服务器异常，操作失败！", Toast.LENGTH_SHORT).show();
                    break;
                case 3://操作成功
                    Toast.makeText(RecordInfoActivity.this, "操作成功！", Toast.LENGTH_SHORT).show();
                    // RESULT_OK makes RecordListActivity's onActivityResult for request 1001
                    // reload from page 1, so the new report appears in the list.
                    RecordInfoActivity.this.setResult(RESULT_OK);
                    RecordInfoActivity.this.finish();
                    break;
            }
        }
    }

}
