/*
 * Lets the user pick the next workflow step, the people who will handle it and any pass-through
 * copy nodes, then posts that choice to the server. onCreate reads a JSON parameter string from
 * ConfigHelper and splits its comma lists of steps and per-node settings. From these it builds one
 * radio button per main step and one checkbox per pass-through node. Person pickers
 * (ChooseSendWorkPerson, request codes 1002 and 1003) and the long-press menu (GroupDetailPopMenu,
 * 1001) return through onActivityResult, which rewrites the shared selection lists. Worker threads
 * from MainActivity.cachedThreadPool do the database and network work and report back through
 * processHandler message codes 0 to 4. A successful send notifies recipients through
 * OfflineMsgHelper and finishes with a JSON result.
 */
package net.pelvonia.android.main;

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
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garvetec.filechooser.util.StringUtils;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.ListGroupPersonViewAdapter;
import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.GroupPersonItem;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONObject;

/// <summary>
/// 发送工作窗口
/// </summary>
public class WorkFlowFormSend extends Activity {

    /**
     * Log tag used by the request and response logging in sendWorkToServer.
     */
    private static String TAG = "WorkFlowFormSend";
    /**
     * Spinner shown by handler message 0. It is dismissed by messages 1 to 4 and by
     * CloseAndReturn.
     */
    protected ProgressDialog pd;
    //流转状态，all全流程，dep部门流转，person人员流转，ext扩展配置自定义人员
    private String chooseState,chooseData,chooseDep;
    /**
     * Comma-split copies of chooseState, chooseData and chooseDep. Each entry is "nodeId&value";
     * chooseData entries can also carry a third '&' field, which currentNodeChooseDataForExt
     * reads.
     */
    private String currentChooseState[];
    private String currentChooseData[];
    private String currentChooseDep[];
    /**
     * Raw defaultUsers text. Its entries are "nodeId&ids", with '|' between user ids.
     */
    private String defaultUsers;//默认选择人员，多个用逗号隔开
    /**
     * Stays null when defaultUsers is absent or empty. The radio handler then falls back to
     * currentNodeChooseData.
     */
    private String defaultUser[];
    private String workId,workName,flowId,flowName,flowNotifyId,currentSignId,currentNodeId,canPass,steps;
    /**
     * Entries are "nodeId&true" or "nodeId&false"; currentNodeCanPass reads them.
     */
    private String currentCanPass[];//流程信息
    /**
     * Entries are "nodeId&name&flag". A flag of "1" marks a step that ends the workflow.
     */
    private String nextSteps[];//下一步骤
    /**
     * Node id of the checked radio button, or "" while none is checked. The long-press check and
     * the person picker read it.
     */
    private String selectedStep;//选中的步骤
    /**
     * Node id of the copy step whose person picker is open. The 1003 branch of onActivityResult
     * needs it to know which node the result belongs to.
     */
    private String currentChoosePersonCopyStepTag;//当前选择抄送人员的步骤唯一标示
    /**
     * passNodes and nextStepsMain hold raw step strings. originCopyStepPerson and
     * selectedCopyStepPerson hold "nodeId#mapUserId#userId". choosedPerson (mapUserIds) and
     * choosedPersonIntId (userIds) are filled in the same order. passNodesOriginText holds
     * "nodeId#name+label", without the copy names.
     */
    private ArrayList<String> passNodes,originCopyStepPerson,selectedCopySteps,selectedCopyStepPerson,choosedPerson,nextStepsMain,choosedPersonIntId,passNodesOriginText;
    private Button btnChoosePerson,btnOk;
    /**
     * Holds one row per pass-through node. Each checkbox is tagged with its node id so
     * findViewWithTag can locate it later.
     */
    private LinearLayout llCopySteps;
    /**
     * Path prefix for avatar files; a file path is prefix + userId + the user_head_extension
     * string.
     */
    private String userHeadPicCache;

    /**
     * Backing list of the grid. It is filled on worker threads, and the adapter is refreshed
     * afterwards through handler message 4.
     */
    private ArrayList<GroupPersonItem> mDataArrays;
    // Adapter
    private ListGroupPersonViewAdapter mAdapter;

    /**
     * Read in sendWork to decide whether a send is attempted at all.
     */
    private ConnectivityManager sockMan;

    private InputMethodManager imm;
    /**
     * Written by a copy checkbox listener and read by its Select button right after
     * setChecked(true) has run that listener synchronously.
     */
    private boolean checkCopyNodeHasPerson;
    /**
     * Set when the current user is among the recipients. When true, the to-do count broadcasts in
     * message 1 are skipped.
     */
    private boolean isBackNodeContainSelf = false;//是否在退回节点中包含自己
    /**
     * Filled from the fourth '#' field of the server response. An empty value means no separate
     * message goes to the starter.
     */
    private String workStartUserId = "";//工作发起人userId
    /**
     * The grid item that was long-pressed. The delete option of request 1001 removes it.
     */
    private GroupPersonItem longClickEntity;

    /**
     * Holds the "chooseList" extra returned by the picker; its elements are cast to
     * ColleagueListItem.
     */
    private Object[] cobjs;
    /**
     * Set by the radio handler when the checked step's flag is "1". It changes the OK button text,
     * the validation, the confirm text and the notification branch.
     */
    private boolean currentSelectedStepIsFinishNode = false;
    /**
     * Codes: 0 shows the spinner, 1 means the send succeeded, 2 means no usable network, 3 means
     * the send failed (optional errorInfo in the data Bundle), 4 refreshes the grid. The Handler
     * is created during Activity construction, so it runs on the main thread.
     */
    private Handler processHandler = new Handler(){
        @Override
        public void handleMessage(android.os.Message msg) {
            // Messages are acted on only while the handling thread is not interrupted;
            // super.handleMessage runs in either case.
            if (!Thread.currentThread().isInterrupted()){
                switch (msg.what)
                {
                    case 0:
                        pd.show();
                        break;
                    case 1:
                        // Normal send: collect the user ids to notify as a comma list, leaving out
                        // the current user.
                        if (!currentSelectedStepIsFinishNode){
                            StringBuilder userIdsToSend = new StringBuilder();
                            for(String userId : choosedPersonIntId){
                                // Skipping the current user also raises isBackNodeContainSelf,
                                // which later suppresses the to-do count updates.
                                if (userId.equals(CurrentUser.getUserId())){
                                    //如果包含自己则不发送离线消息
                                    isBackNodeContainSelf = true;
                                    continue;
                                }
                                userIdsToSend.append(userId).append(",");
                            }
                            //抄送人员
                            if (selectedCopySteps.size() > 0){
                                for (String copyStepNodeTag : selectedCopySteps){
                                    for (String copyStepPerson : selectedCopyStepPerson){
                                        // Fields: [0] node id, [1] mapUserId, [2] userId.
                                        String[] nodePeople = copyStepPerson.split("#");
                                        if (nodePeople[0].equals(copyStepNodeTag)){
                                            if (!userIdsToSend.toString().contains(nodePeople[2])){
                                                //如果包含自己则不发送离线消息
                                                if (nodePeople[2].equals(CurrentUser.getUserId())){
                                                    isBackNodeContainSelf = true;
                                                    continue;
                                                }
                                                userIdsToSend.append(nodePeople[2]).append(",");
                                            }
                                        }
                                    }
                                }
                            }
                            String chatTxt = "现有工作“"+workName+"”需要您办理。";
                            //仅有自己时没有需要通知的人员
                            if (userIdsToSend.length() > 0){
                                // The command text is '#'-joined: a ReceiveWorkFlowTask prefix,
                                // the flow and work ids, a literal field, the notify id, the
                                // sender's name and id, the chat text and the flow name.
                                OfflineMsgHelper.sendCmdBroadCast(WorkFlowFormSend.this, userIdsToSend.toString().substring(0,userIdsToSend.length()-1),
                                        "ReceiveWorkFlowTask#"+flowId+"#"+workId+"#currentNodeId#"+flowNotifyId+"#"+CurrentUser.getUserRealName()+"#"+CurrentUser.getUserId()+"#"+chatTxt+"#"+flowName);
                            }
                            //发送给工作发起人
                            if (!workStartUserId.equals("")){
                                if ((!workStartUserId.equals(CurrentUser.getUserId())) && !userIdsToSend.toString().contains(workStartUserId)){
                                    String chatTxt2 = "["+CurrentUser.getUserRealName()+"]审批了您的工作。";
                                    OfflineMsgHelper.sendCmdBroadCast(WorkFlowFormSend.this, workStartUserId,
                                            "ReceiveWorkFlowTask#"+flowId+"#"+workId+"#currentNodeId#"+flowNotifyId+"#"+CurrentUser.getUserRealName()+"#"+CurrentUser.getUserId()+"#"+chatTxt2+"#"+flowName);
                                }
                            }
                        }else{
                            //结束流程给发起人消息
                            if (!workStartUserId.equals("")){
                                if (!workStartUserId.equals(CurrentUser.getUserId())){
                                    String chatTxt2 = "["+CurrentUser.getUserRealName()+"]办结您发起的工作。";
                                    OfflineMsgHelper.sendCmdBroadCast(WorkFlowFormSend.this, workStartUserId,
                                            "ReceiveWorkFlowTask#"+flowId+"#"+workId+"#currentNodeId#"+flowNotifyId+"#"+CurrentUser.getUserRealName()+"#"+CurrentUser.getUserId()+"#"+chatTxt2+"#"+flowName);
                                }
                            }
                        }

                        // Tells the home page and the workflow window to refresh their to-do
                        // counts for this flow.
                        if (!isBackNodeContainSelf){
                            //更新首页代办数量，发送【领取工作任务】用于更新待办事宜工作数量
                            Intent intentUpdateWorkFlowUnReadedMsgNumUi = new Intent(ChatMsgEntity.RECEIVE_WORKFLOW_TASK_ONMAINFRAME_ACTION);
                            intentUpdateWorkFlowUnReadedMsgNumUi.putExtra("flowId",flowId);
                            sendBroadcast(intentUpdateWorkFlowUnReadedMsgNumUi);

                            //更新流程窗口待办中的该任务也样式
                            Intent intentUpdateWorkFlowUnReadedMsgNumUi2 = new Intent(ChatMsgEntity.RECEIVE_WORKFLOW_TASK_ONWORKFLOWWINDOW_ACTION);
                            intentUpdateWorkFlowUnReadedMsgNumUi2.putExtra("flowId",flowId);
                            intentUpdateWorkFlowUnReadedMsgNumUi2.putExtra("doWork",true);
                            sendBroadcast(intentUpdateWorkFlowUnReadedMsgNumUi2);

                            //更新首页待办数量
                            OfflineMsgHelper.updateHomePageNum(WorkFlowFormSend.this, 4, 3);
                        }
                        // The caller receives {"Result": true}. CloseAndReturn sends false, so the
                        // caller can tell a send from a cancel.
                        Intent intent = new Intent();
                        intent.putExtra("returnValue", "{\"Result\": true}");
                        setResult(RESULT_OK,intent);
                        pd.dismiss();
                        String successMsg;
                        if (currentSelectedStepIsFinishNode)
                            successMsg = "工作已成功结束";
                        else
                            successMsg = "工作发送成功";
                        Toast.makeText(WorkFlowFormSend.this, successMsg, Toast.LENGTH_LONG).show();
                        finish();
                        break;
                    case 2:
                        // Reached from sendWork when no network is active or its type is not wifi,
                        // mobile or cellular.
                        Toast.makeText(WorkFlowFormSend.this, "网络连接不可用，请稍后再试", Toast.LENGTH_LONG).show();
                        pd.dismiss();
                        break;
                    case 3:
                        // An empty errorInfo, e.g. after an exception in sendWorkToServer, falls
                        // back to a generic failure text.
                        String errorInfo = msg.getData().getString("errorInfo");
                        if(StringUtils.isEmpty(errorInfo)){
                            errorInfo = "工作发送失败，请稍后再试";
                        }
                        Toast.makeText(WorkFlowFormSend.this, errorInfo, Toast.LENGTH_LONG).show();
                        pd.dismiss();
                        break;
                    case 4:
                        // Sent after the worker thread has refilled mDataArrays, so the grid
                        // redraws on the main thread.
                        mAdapter.notifyDataSetChanged();
                        pd.dismiss();
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu3_workflow_data_form_send);
        imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Avatar folder inside the app cache directory; renderChoosePerson and the 1002 result
        // append user id and extension to it.
        userHeadPicCache = ToolHelper.getAppCacheDirectoryPath(this) + ConfigHelper.LOCAL_HEAD_CACHE_FOLDER_NAME;
        mDataArrays = new ArrayList<GroupPersonItem>();
        // Create ListViewAdatper
        mAdapter = new ListGroupPersonViewAdapter(this, mDataArrays);
        // Keeps the soft keyboard hidden on entry and pans the window instead of resizing it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        sockMan = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage("正在处理，请稍候...");
        pd.setIndeterminate(false);
        // The spinner cannot be cancelled by the user; only handler codes or CloseAndReturn close
        // it.
        pd.setCancelable(false);

        //初始化界面操作
        TextView tvTitle = findViewById(R.id.tv_title);
        TextView tvCurrentNodeName = findViewById(R.id.tv_currentNodeName);
        RadioGroup radioGroup = findViewById(R.id.rio_steps);
        llCopySteps = findViewById(R.id.ll_copyStep);
        btnChoosePerson = findViewById(R.id.btnChoosePerson);
        // Hidden until a radio step is checked that is neither person-limited nor the finishing
        // step.
        btnChoosePerson.setVisibility(View.GONE);
        GridView gvUser = findViewById(R.id.gv_senduser);
        gvUser.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                GroupPersonItem entity = mDataArrays.get(position);

                viewPersonDetails(entity);
            }
        });
        gvUser.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                //获取当前选择的步骤
                String chooseState = currentNodeChooseState(selectedStep);
                //判断选择的步骤的导航是否有限定人员，如果有此节点将不允许修改
                if (chooseState.equals("（已限定到人）")){
                    // Returning true consumes the long press so no click follows; people preset on
                    // a person-limited step cannot be removed.
                    return true;
                }

                longClickEntity = mDataArrays.get(position);

                Intent intent = new Intent(WorkFlowFormSend.this, GroupDetailPopMenu.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("popMenuEntity", longClickEntity);
                intent.putExtras(bundle);
                // The menu returns menuIndex and the entity; onActivityResult case 1001 handles
                // them.
                startActivityForResult(intent,1001);
                return true;
            }
        });
        gvUser.setAdapter(mAdapter);

        try{
            // Keys are read in order. A missing required key throws and leaves the later fields
            // unassigned; the catch only prints the trace. currentNodeName is applied last.
            JSONObject params = new JSONObject(ConfigHelper.getWorkAuditParam(this));
            workId = params.getString("workId");
            workName = params.getString("workName");
            flowId = params.getString("flowId");
            flowName = params.getString("flowName");
            flowNotifyId = params.getString("flowNotifyId");
            currentSignId = params.getString("currentSignId");
            currentNodeId = params.getString("currentNodeId");
            chooseState = params.getString("chooseState");
            chooseData = params.getString("chooseData");
            chooseDep = params.getString("chooseDep");
            canPass = params.getString("canPass");
            steps = params.getString("steps");
            // defaultUsers is optional; without it defaultUser stays null.
            if (params.has("defaultUsers"))
                defaultUsers = params.getString("defaultUsers");

            tvCurrentNodeName.setText(params.getString("currentNodeName"));
        }catch (Exception ex){
            ex.printStackTrace();
        }

        // Every list is created fresh here, before any listener can add to it.
        selectedStep = "";
        choosedPerson = new ArrayList<String>();
        choosedPersonIntId = new ArrayList<String>();
        selectedCopySteps = new ArrayList<String>();
        selectedCopyStepPerson = new ArrayList<String>();
        originCopyStepPerson = new ArrayList<String>();
        passNodes = new ArrayList<String>();
        nextStepsMain = new ArrayList<String>();
        passNodesOriginText = new ArrayList<String>();
        // Example: "n2&Review&0,n3&End&1" gives two steps; n3 carries finish flag 1.
        nextSteps = steps.split(",");
        currentChooseState = chooseState.split(",");
        currentChooseData = chooseData.split(",");
        currentChooseDep = chooseDep.split(",");
        currentCanPass = canPass.split(",");
        // Only non-empty text is split, so defaultUser is either null or holds at least one entry.
        if (defaultUsers != null && !defaultUsers.isEmpty()){
            defaultUser = defaultUsers.split(",");
        }
        //对步骤进行分类，分为可过会签和必经点
        for (String nextStep : nextSteps){
            // Example: with canPass "n2&false,n4&true", step n2 becomes a radio button and n4
            // becomes a copy checkbox. A node missing from canPass counts as false.
            String[] detailParams = nextStep.split("&");
            if (currentNodeCanPass(detailParams[0])){
                //允许过会签
                passNodes.add(nextStep);
            }else{
                nextStepsMain.add(nextStep);
                RadioButton rb = new RadioButton(this);
                rb.setTextColor(getResources().getColor(R.color.flowStepTextColor));
                // The visible text is the step name plus the restriction label. The hint holds the
                // node id, read back into selectedStep; the tag holds the finish flag, compared
                // with "1".
                rb.setText(detailParams[1]+currentNodeChooseState(detailParams[0]));
                rb.setHint(detailParams[0]);
                rb.setTag(detailParams[2]);
                radioGroup.addView(rb, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }
        }
        //抄送环节
        if (passNodes.size() > 0){
            for (String passNode : passNodes){
                String[] detailParams = passNode.split("&");
                RelativeLayout rl = new RelativeLayout(this);
                rl.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                final CheckBox checkBox = new CheckBox(this);
                checkBox.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                checkBox.setTextColor(getResources().getColor(R.color.flowStepTextColor));
                // This local chooseData shadows the field of the same name for the rest of the
                // loop body.
                String chooseData = "";
                String choosePer = currentNodeChooseState(detailParams[0]);
                String choosePerText = choosePer;
                // The 45dp right padding keeps the label clear of the Select button. It drops to
                // zero for person-limited nodes, which get no button.
                int rightAlign = ToolHelper.dp2px(this,45);
                if (!choosePer.equals("")){
                    chooseData = currentNodeChooseData(detailParams[0]);
                    if (!chooseData.equals("")){
                        //存在预选人员时显示抄送人员
                        choosePerText = choosePer + "（抄送："+getSelectedPersonName(detailParams[0], chooseData) + "）";
                    }
                    if (choosePer.equals("（已限定到人）")){
                        rightAlign = 0;
                    }
                }
                // The text is stored without the copy names so case 1003 can rebuild it with newly
                // picked people.
                passNodesOriginText.add(detailParams[0]+"#"+detailParams[1]+choosePer);
                checkBox.setText(detailParams[1] + choosePerText);
                // Hint and tag both hold the node id. The listener reads the hint;
                // onActivityResult finds the checkbox by its tag.
                checkBox.setHint(detailParams[0]);
                checkBox.setTag(detailParams[0]);
                checkBox.setPadding(ToolHelper.dp2px(this, 35), 0, rightAlign, 0);
                //选择节点时加载可预选人员信息
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        //隐藏软键盘
                        imm.hideSoftInputFromWindow(buttonView.getRootView().getWindowToken(), 0);
                        if (isChecked) {
                            // Checking the box copies the node's preset people into the selection.
                            // A node with none opens the picker immediately.
                            selectedCopySteps.add(buttonView.getHint().toString());
                            //预选人员存储格式：tag#mapUserId#userId
                            checkCopyNodeHasPerson = false;
                            for (String copyStepPerson : originCopyStepPerson){
                                String[] nodePeople = copyStepPerson.split("#");
                                if (nodePeople[0].equals(buttonView.getHint().toString())){
                                    selectedCopyStepPerson.add(buttonView.getHint().toString()+"#"+nodePeople[1]+"#"+nodePeople[2]);
                                    checkCopyNodeHasPerson = true;
                                }
                            }
                            //如果节点无预选人员/节点未设置预选人员（临时也未）则调用弹出框仅选择人员
                            if (!checkCopyNodeHasPerson){
                                //获取当前选择的步骤
                                currentChoosePersonCopyStepTag = buttonView.getHint().toString();

                                //获取步骤人员选择的方式
                                startChoosePersonDialog();
                            }
                        }else{
                            // Unchecking removes the node and every originCopyStepPerson entry for
                            // it from the selection. Case 1003 writes the same entries to both
                            // lists, so picked people are removed as well.
                            selectedCopySteps.remove(buttonView.getHint().toString());
                            for (String copyStepPerson : originCopyStepPerson){
                                String[] nodePeople = copyStepPerson.split("#");
                                if (nodePeople[0].equals(buttonView.getHint().toString())){
                                    selectedCopyStepPerson.remove(buttonView.getHint().toString()+"#"+nodePeople[1]+"#"+nodePeople[2]);
                                }
                            }
                        }
                    }
                });
                rl.addView(checkBox);
                // Person-limited nodes get no Select button, so their preset people cannot be
                // changed.
                if (!choosePer.equals("（已限定到人）")){
                    //添加选择人员按钮
                    final Button btnSelect = new Button(this);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,ToolHelper.dp2px(this,35));
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    btnSelect.setLayoutParams(layoutParams);
                    btnSelect.setBackgroundResource(R.drawable.corner_btnsend_background);
                    btnSelect.setText("选择");
                    btnSelect.setTextColor(Color.WHITE);
                    btnSelect.setPadding(ToolHelper.dp2px(this,8),0,ToolHelper.dp2px(this,8),0);
                    btnSelect.setOnTouchListener(ToolHelper.TouchDark);
                    btnSelect.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //隐藏软键盘
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                            // setChecked(true) runs the listener above at once. If the node had
                            // preset people the flag ends up true and the picker opens here; if
                            // not, the listener already opened it and the flag stays false, so it
                            // is not opened twice. An already checked box forces the flag true.
                            if (!checkBox.isChecked()){
                                checkBox.setChecked(true);
                            }else{
                                checkCopyNodeHasPerson = true;
                            }

                            if (checkCopyNodeHasPerson){
                                //获取当前选择的步骤
                                currentChoosePersonCopyStepTag = checkBox.getTag().toString();

                                //获取步骤人员选择的方式
                                startChoosePersonDialog();
                            }
                        }
                    });
                    rl.addView(btnSelect);
                }
                // Each row is added in step order below the copy-step heading.
                llCopySteps.addView(rl,LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }
        }else{
            //不存在可抄送人员
            TextView tvTip = new TextView(this);
            tvTip.setTextColor(getResources().getColor(R.color.flowStepTextColor));
            tvTip.setText("没有可选抄送节点");
            llCopySteps.addView(tvTip);
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                //隐藏软键盘
                imm.hideSoftInputFromWindow(radioGroup.getRootView().getWindowToken(), 0);
                // Finds the checked button by the id the group reports.
                final RadioButton tempButton = findViewById(i);
                selectedStep = tempButton.getHint().toString();

                // Changing the step discards every person chosen for the previous step.
                choosedPerson.clear();
                choosedPersonIntId.clear();
                //清空人员选择Grid内容
                if (mDataArrays.size() > 0){
                    mDataArrays.clear();
                    mAdapter.notifyDataSetChanged();
                }
                //限定到人或结束节点时不允许选择人员
                if (tempButton.getText().toString().contains("（已限定到人）") || tempButton.getTag().toString().equals("1")){
                    btnChoosePerson.setVisibility(View.GONE);
                }else{
                    btnChoosePerson.setVisibility(View.VISIBLE);
                }

                //结束节点
                if (tempButton.getTag().toString().equals("1")){
                    currentSelectedStepIsFinishNode = true;
                    btnOk.setText("结束");
                    return;
                }else{
                    currentSelectedStepIsFinishNode = false;
                    btnOk.setText("完成");
                }

                // Runs off the main thread because renderChoosePerson queries the database.
                // Message 0 shows the spinner first.
                MainActivity.cachedThreadPool.execute(new Runnable() {

                    @Override
                    public void run() {
                        processHandler.sendEmptyMessage(0);

                        //默认选择
                        String chooseData = "";
                        // defaultUsers takes priority whenever it was given, even for a node it
                        // lists nothing for. In that case chooseData stays "" and only message 4
                        // is sent.
                        if (defaultUser != null && defaultUser.length > 0)
                            chooseData = getDefaultUser(tempButton.getHint().toString());
                        else
                            chooseData = currentNodeChooseData(tempButton.getHint().toString());

                        if (!chooseData.equals("")){
                            //按照配置好的人员id列表，找到对应的人员姓名等信息
                            renderChoosePerson(chooseData);
                        }else{
                            processHandler.sendEmptyMessage(4);
                        }
                    }
                });
            }
        });

        // The title shows the work name read from the parameters.
        tvTitle.setText(workName);

        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnTouchListener(ToolHelper.TouchDark);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The on-screen back button and the hardware back key share CloseAndReturn.
                CloseAndReturn();
            }
        });

        //选择人员
        btnChoosePerson.setOnClickListener(new View.OnClickListener() {            @Override
        public void onClick(View v) {
            // The picker call depends on the step's restriction. Department-limited and "all"
            // steps pass currentNodeChooseDep, which returns "" for "all" and "ext". Extended
            // steps pass their third chooseData field as extendPerson.
            String chooseState = currentNodeChooseState(selectedStep); //获取当前选择的步骤
            Intent intent = new Intent(WorkFlowFormSend.this, ChooseSendWorkPerson.class);

            //从服务器获取人员选择的方式
            ConfigHelper.setCurrentUserChoosePersonRenderMethod(WorkFlowFormSend.this);

            // checkPerson lists the current choice as quoted mapUserIds so the picker can
            // pre-check them.
            intent.putExtra("checkPerson", getChoosePersonCondition());
            intent.putExtra("limitPerson", ""); //排除的人员id
            if (chooseState.equals("（已限定到部门）")){
                intent.putExtra("limitGroupId", currentNodeChooseDep(selectedStep));
                intent.putExtra("extendPerson", "");
            }else if (chooseState.equals("（已限定到人）")) {
                intent.putExtra("limitGroupId", "");
                intent.putExtra("extendPerson", "");
            }else if (chooseState.equals("（扩展配置节点）")) {
                intent.putExtra("limitGroupId", "");
                intent.putExtra("extendPerson", currentNodeChooseDataForExt(selectedStep));
            }else{
                intent.putExtra("limitGroupId", currentNodeChooseDep(selectedStep));
                intent.putExtra("extendPerson", "");
            }
            // Case 1002 of onActivityResult replaces the handler list with what the picker
            // returns.
            startActivityForResult(intent, 1002);
        }
        });
        //完成
        btnOk = findViewById(R.id.btn_ok);
        btnOk.setOnTouchListener(ToolHelper.TouchDark);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //获取当前选中的步骤
                if (nextStepsMain.size() > 0){
                    if (selectedStep.equals("")){
                        Toast.makeText(WorkFlowFormSend.this,"请选择要发送的步骤", Toast.LENGTH_LONG).show();
                        return;
                    }else{
                        //获取是否需要处理人员
                        if (choosedPerson.size() == 0 && !currentSelectedStepIsFinishNode){
                            Toast.makeText(WorkFlowFormSend.this,"请选择处理人员", Toast.LENGTH_LONG).show();
                            return;
                        }

                    }
                }else{
                    //验证是否有选择抄送节点
                    if (selectedCopySteps.size() == 0){
                        Toast.makeText(WorkFlowFormSend.this,"请选择要抄送的节点", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                AlertDialog.Builder ab=new AlertDialog.Builder(WorkFlowFormSend.this);
                ab.setIcon(R.drawable.question);
                ab.setTitle("问题");
                // The wording shows what will happen: end the work, send it to a step, or only
                // circulate it to copy nodes.
                String msg = "";
                if (currentSelectedStepIsFinishNode)
                    msg = "是否确定结束此工作？";
                else
                    msg = nextStepsMain.size() > 0?"是否确定发送此工作？":"是否确定传阅此工作？";
                ab.setMessage(msg);
                ab.setPositiveButton("是", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton){
                        // Only the positive button starts the send; the negative one just closes
                        // the dialog.
                        sendWork();
                    }
                });
                ab.setNegativeButton("否", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton){
                    }
                });
                ab.show();
            }
        });
    }
    /// <summary>
    /// 启动线程进行发送操作
    /// </summary>
    private void sendWork(){
        // Network work runs on the pool thread; the outcome reaches processHandler as message 1, 2
        // or 3.
        MainActivity.cachedThreadPool.execute(new Runnable() {

            @Override
            public void run() {
                processHandler.sendEmptyMessage(0);

                NetworkInfo networkInfo = sockMan.getActiveNetworkInfo();

                // The message is prepared as code 2 (no network). It is sent only on the failure
                // paths; otherwise sendWorkToServer posts its own result.
                Message msg = processHandler.obtainMessage();
                msg.what = 2;
                if(networkInfo == null){
                    msg.sendToTarget();
                }else{
                    String type = networkInfo.getTypeName();

                    // A send needs a connected network whose lower-case type name is "wifi",
                    // "mobile" or "cellular".
                    if((!networkInfo.isConnected()) || (!(type.toLowerCase().equals("wifi") || (type.toLowerCase().equals("mobile") || (type.toLowerCase().equals("cellular")))))){
                        msg.sendToTarget();
                    }else {
                        // The upload runs on the same worker thread, so no second thread is
                        // started.
                        sendWorkToServer();
                    }
                }
            }
        });
    }
    /// <summary>
    /// 发送工作向服务器发送数据
    /// </summary>
    private void sendWorkToServer(){
        // errorInfo stays "" unless the server reports a failure text, and the handler then shows
        // its default message.
        boolean isSuccess = false;
        String errorInfo = "";
        try {

            // The endpoint is the configured web root plus the send-work handler path, with the
            // client key and the user's mapUserId in the query.
            URL url = new URL(ConfigHelper.getServerWebRoot(WorkFlowFormSend.this) + getResources().getString(R.string.server_oa_send_work_handler)+"?key="+ConfigHelper.getAppClientAccessServerKey()+"&uid="+CurrentUser.getMapUserId());

            HttpURLConnection conn = null;
            // The HTTPS setting picks the connection type. Both branches leave conn ready for the
            // shared setup that follows.
            if(ConfigHelper.getUseHttps(WorkFlowFormSend.this)){
                if(!Boolean.parseBoolean(getString(R.string.server_real_https))){
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection https = (HttpsURLConnection)url.openConnection();
                if(!Boolean.parseBoolean(getString(R.string.server_real_https))){
                    https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
                conn = https;
            }else{
                conn = (HttpURLConnection)url.openConnection();
            }
            // The timeout resources are in seconds; e.g. a value of 30 gives 30000 ms.
            conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000); // 连接超时
            conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            conn.setDoInput(true);// 允许输入
            conn.setDoOutput(true);// 允许输出
            conn.setUseCaches(false); // 不允许使用缓存
            conn.setRequestMethod("POST");
            // The body is a multipart form with a single text field, sendWorkParam, whose value is
            // a JSON object.
            String BOUNDARY = "+++++";
            conn.setRequestProperty("Content-Type","multipart/form-data; boundary=" + BOUNDARY);

            // 首先组拼文本类型的参数
            StringBuilder textEntity = new StringBuilder();

            // The part header reads: "--" + boundary, CRLF, the Content-Disposition line, then a
            // blank line before the value.
            textEntity.append("--");
            textEntity.append(BOUNDARY);
            textEntity.append("\r\n");
            textEntity.append("Content-Disposition: form-data; name=\"");
            textEntity.append("sendWorkParam"); // 服务端获取KEY
            textEntity.append("\";");
            textEntity.append("\r\n");
            textEntity.append("\r\n");
            //处理发送过来的数据
            JSONObject sendData = new JSONObject();
            sendData.put("workId", workId);
            sendData.put("flowId", flowId);
            sendData.put("currentSignId", currentSignId);//当前签名id
            sendData.put("currentNodeId", currentNodeId);//当前步骤Id
            // Without main steps the server gets selectedStep "none" and isPass "yes", meaning the
            // work only goes to copy nodes.
            sendData.put("selectedStep", (nextStepsMain.size() > 0?selectedStep:"none"));//选中的步骤id，无必经步骤时为none
            sendData.put("isPass", (nextStepsMain.size() > 0?"no":"yes"));//是否预过会签步骤（yes/no）

            StringBuilder choosedPersonStr = new StringBuilder();//选中的人员
            for (String tempStr : choosedPerson){
                choosedPersonStr.append(tempStr).append(",");
            }
            // Joined with commas, e.g. ["a","b"] gives "a,b"; an empty selection gives "none".
            sendData.put("choosedPerson", (choosedPerson.size() > 0?choosedPersonStr.toString().substring(0,choosedPersonStr.length()-1):"none"));
            StringBuilder selectedCopyStepArray = new StringBuilder();
            // Copy steps and their people are joined the same way. The people field is "none" when
            // no copy step is checked or no people were recorded.
            if (selectedCopySteps.size() > 0){
                for (String tempStr : selectedCopySteps){
                    selectedCopyStepArray.append(tempStr).append(",");
                }
                sendData.put("selectedCopySteps", selectedCopyStepArray.toString().substring(0,selectedCopyStepArray.length()-1));

                StringBuilder selectedCopyStepArrayPerson = new StringBuilder();
                if (selectedCopyStepPerson.size() > 0){
                    for (String tempStr : selectedCopyStepPerson){
                        selectedCopyStepArrayPerson.append(tempStr).append(",");
                    }
                    sendData.put("selectedCopyStepsPerson", selectedCopyStepArrayPerson.toString().substring(0,selectedCopyStepArrayPerson.length()-1));
                }else{
                    sendData.put("selectedCopyStepsPerson", "none");
                }
            }else{
                sendData.put("selectedCopySteps", "none");
                sendData.put("selectedCopyStepsPerson", "none");
            }
            textEntity.append(sendData.toString());
            // The header and JSON are encoded together as UTF-8 so Chinese names keep their bytes.
            byte[] postData = textEntity.toString().getBytes("UTF-8");

            // 最后将数据的尾部写入字符串
            StringBuilder fileEntity = new StringBuilder();
            // The closing delimiter is CRLF, "--", the boundary and "--", which ends the multipart
            // body.
            fileEntity.append("\r\n");
            fileEntity.append("--");
            fileEntity.append(BOUNDARY);
            fileEntity.append("--");
            fileEntity.append("\r\n");
            byte[] endData = fileEntity.toString().getBytes("UTF-8");

            conn.connect();

            OutputStream out = null;

            // The body is written in two parts, then flushed and closed through
            // DownloadHelper.safeClose even if a write fails.
            try {
                // 输出数据
                out = conn.getOutputStream();
                out.write(postData);
                // 将数据尾部写入包
                out.write(endData);
                out.flush();
            } finally {
                DownloadHelper.safeClose(out);
            }
            // getResponseCode completes the request. For error statuses, getInputStream below
            // throws, so those failures reach the catch with errorInfo still "".
            final int responseCode = conn.getResponseCode();
            Log.d(TAG, "response code: " + responseCode);
            Log.d(TAG, "response headers: " + conn.getHeaderFields());
            InputStream in = null;
            final String responseText ;
            try{
                in = conn.getInputStream();
                // getContentLength returns -1 when the length is unknown; the capacity then falls
                // back to 1024.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
                byte[] buffer = new byte[1024];
                int read;
                // read returns -1 at end of stream, which ends the loop.
                while ((read = in.read(buffer)) > 0){
                    bytes.write(buffer, 0, read);
                }
                responseText = bytes.toString("UTF-8");
            }finally {
                DownloadHelper.safeClose(in);
            }
            Log.d(TAG, "got response from server");
            // At most 256 characters of the reply are logged.
            Log.d(TAG, responseText.substring(0, Math.min(256, responseText.length())));
            // The reply is '#'-separated: [0] a success boolean, [1] the error text, [3] the
            // starter's id. E.g. "true#ok#x#42" succeeds and sets workStartUserId to "42".
            String[] txts = responseText.split("#");

            if (responseCode == 200 && Boolean.parseBoolean(txts[0])){
                isSuccess = true;
                if (txts.length > 3)
                    workStartUserId = txts[3];//处理返回的发起人Id
            }else{
                // A reply without a '#' has no [1], so the index exception is caught and errorInfo
                // stays "".
                errorInfo = txts[1];
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }
        // Failures go to message 3 with errorInfo in a Bundle; success goes to message 1, which
        // reads workStartUserId set above.
        if (!isSuccess){
            Message msg = processHandler.obtainMessage();
            Bundle data = new Bundle();
            msg.what = 3;
            data.putString("errorInfo",errorInfo);
            msg.setData(data);
            msg.sendToTarget();
        }else{
            processHandler.sendEmptyMessage(1);
        }
    }
    /// <summary>
    /// 启动选择人员对话框
    /// </summary>
    private void startChoosePersonDialog(){
        // Works like the main picker but keyed on the copy node whose checkbox or button started
        // it. Here the unrestricted case passes an empty limitGroupId.
        String chooseState = currentNodeChooseState(currentChoosePersonCopyStepTag); //获取当前选择的步骤

        Intent intent = new Intent(WorkFlowFormSend.this, ChooseSendWorkPerson.class);

        //从服务器获取人员选择的方式
        ConfigHelper.setCurrentUserChoosePersonRenderMethod(WorkFlowFormSend.this);

        intent.putExtra("limitPerson", ""); //排除的人员id
        // Pre-checks the people already chosen for this copy node only.
        intent.putExtra("checkPerson", getChooseCopyStepPersonCondition(currentChoosePersonCopyStepTag));

        if (chooseState.equals("（已限定到部门）")){
            intent.putExtra("limitGroupId", currentNodeChooseDep(currentChoosePersonCopyStepTag));
            intent.putExtra("extendPerson", "");
        }else if (chooseState.equals("（已限定到人）")) {
            intent.putExtra("limitGroupId", "");
            intent.putExtra("extendPerson", "");
        }else if (chooseState.equals("（扩展配置节点）")) {
            intent.putExtra("limitGroupId", "");
            intent.putExtra("extendPerson", currentNodeChooseDataForExt(currentChoosePersonCopyStepTag));
        }else{
            intent.putExtra("limitGroupId", "");
            intent.putExtra("extendPerson", "");
        }

        // Case 1003 of onActivityResult stores the result against currentChoosePersonCopyStepTag.
        startActivityForResult(intent, 1003);
    }
    /// <summary>
    /// 获取已选人员条件
    /// </summary>
    /// <returns></returns>
    private String getChoosePersonCondition(){
        // Returns "" for an empty selection. Otherwise each mapUserId is quoted and comma-joined,
        // e.g. ["a","b"] gives "'a','b'".
        if (choosedPerson.size() == 0)
            return "";

        StringBuilder conditionSb = new StringBuilder();
        for (String tempStr : choosedPerson){
            conditionSb.append("'").append(tempStr).append("'").append(",");
        }

        return conditionSb.toString().substring(0, conditionSb.length()-1);
    }
    /// <summary>
    /// 获取当前节点已选人员条件
    /// </summary>
    /// <returns></returns>
    private String getChooseCopyStepPersonCondition(String nodeTag){
        // Only entries whose node field equals nodeTag are used; their mapUserId is quoted. It
        // returns "" when none match.
        if (selectedCopyStepPerson.size() == 0)
            return "";

        StringBuilder conditionSb = new StringBuilder();
        for (String tempStr : selectedCopyStepPerson){
            String[] nodeTexts = tempStr.split("#");
            if (nodeTexts[0].equals(nodeTag)){
                conditionSb.append("'").append(nodeTexts[1]).append("'").append(",");
            }
        }
        return conditionSb.length()>0?conditionSb.toString().substring(0, conditionSb.length()-1):"";
    }
    /// <summary>
    /// 启动个人详细信息
    /// </summary>
    private void viewPersonDetails(GroupPersonItem entity){
        //跳转到个人详细信息
        Intent intent = new Intent(WorkFlowFormSend.this, UserDetails.class);
        // The extras open the profile screen in its group-detail form, with the send-message
        // finish flag off.
        intent.putExtra("userId", entity.getUserId());
        intent.putExtra("isSendMsgFinish", false);
        intent.putExtra("isFromGroup", true);
        intent.putExtra("isFromGroupDetails", true);
        startActivity(intent);
    }
    /// <summary>
    /// 判断当前节点是否允许过会签
    /// </summary>
    /// <param name="nodeId"></param>
    /// <returns></returns>
    private boolean currentNodeCanPass(String nodeId){
        // Uses the first entry for nodeId. Boolean.parseBoolean accepts "true" in any case; any
        // other value, or a node that is not listed, gives false.
        boolean returnVal = false;
        for (String nodeStr : currentCanPass){
            String[] nodeArr = nodeStr.split("&");
            if (nodeArr[0].equals(nodeId)){
                returnVal = Boolean.parseBoolean(nodeArr[1]);
                break;
            }
        }
        return returnVal;
    }
    /// <summary>
    /// 判断当前节点是否进入下一步骤时直接选择人员了，全流程限定不提供处理人员
    /// </summary>
    /// <param name="nodeId"></param>
    /// <returns></returns>
    private String currentNodeChooseState(String nodeId){
        // Maps "dep", "person" and "ext" to the three labels that other code compares with equals.
        // "all", an unknown value or an unlisted node gives "".
        String returnVal = "";
        for (String nodeStr : currentChooseState){
            String[] nodeArr = nodeStr.split("&");
            if (nodeArr[0].equals(nodeId)){
                if (!nodeArr[1].equals("all")){
                    if (nodeArr[1].equals("dep")){
                        returnVal = "（已限定到部门）";
                    }else if (nodeArr[1].equals("person")) {
                        returnVal = "（已限定到人）";
                    }else if (nodeArr[1].equals("ext")) {
                        returnVal = "（扩展配置节点）";
                    }
                }
                break;
            }
        }
        return returnVal;
    }
    /// <summary>
    /// 获取节点指定的默认选择人员
    /// </summary>
    /// <param name="nodeId">节点唯一id</param>
    /// <returns></returns>
    private String getDefaultUser(String nodeId){
        // Example: "n3&u1|u2" for node n3 returns "u1,u2"; an unlisted node returns "".
        String returnVal = "";
        for (String nodeStr : defaultUser){
            //格式：nodeId&userIds
            String[] nodeArr = nodeStr.split("&");
            if (nodeArr[0].equals(nodeId)){
                //处理多用户id，由一个|改为多个逗号
                returnVal = nodeArr[1].replace("|",",");
                break;
            }
        }
        return returnVal;
    }
    /// <summary>
    /// 获取节点已选人员
    /// </summary>
    /// <param name="nodeId"></param>
    /// <returns></returns>
    private String currentNodeChooseData(String nodeId){
        // Returns the node's preset ids with '|' turned into ',', or "" for "all", "ext" or an
        // unlisted node.
        String returnVal = "";
        for (String nodeStr : currentChooseData){
            String[] nodeArr = nodeStr.split("&");
            if (nodeArr[0].equals(nodeId)){
                if (!nodeArr[1].equals("all") && !nodeArr[1].equals("ext")){
                    //处理多用户id，由一个|改为多个逗号
                    returnVal = nodeArr[1].replace("|",",");
                }
                break;
            }
        }
        return returnVal;
    }
    /// <summary>
    /// 获取节点已配置后台扩展
    /// </summary>
    /// <param name="nodeId"></param>
    /// <returns></returns>
    private String currentNodeChooseDataForExt(String nodeId){
        // Reads the third field, e.g. "n5&ext&e1|e2" gives "e1,e2" for node n5.
        String returnVal = "";
        for (String nodeStr : currentChooseData){
            String[] nodeArr = nodeStr.split("&");
            if (nodeArr[0].equals(nodeId)){
                returnVal = nodeArr[2].replace("|",",");
                break;
            }
        }
        return returnVal;
    }
    /// <summary>
    /// 判断当前节点是否进入下一步骤时直接选择部门了，全流程限定不提供处理人员
    /// </summary>
    /// <param name="nodeId"></param>
    /// <returns></returns>
    private String currentNodeChooseDep(String nodeId){
        // Any exception during the lookup is swallowed, and the value found so far (usually "") is
        // returned.
        String returnVal = "";
        try{
            for (String nodeStr : currentChooseDep){
                String[] nodeArr = nodeStr.split("&");
                if (nodeArr[0].equals(nodeId)){
                    if (!nodeArr[1].equals("all") && ! nodeArr[1].equals("ext")){
                        //处理多用户id，由一个|改为多个逗号
                        returnVal = nodeArr[1].replace("|",",");
                    }
                    break;
                }
            }
        }catch (Exception ex){}
        return returnVal;
    }
    //按照配置好的人员id列表，找到对应的人员姓名等信息
    private void renderChoosePerson(String chooseData){
        // Called on a worker thread after the radio handler has cleared the lists. Each colleague
        // found is added to both id lists and to the grid, and message 4 then refreshes the grid.
        ArrayList<ColleagueInfo> colleagues = DBManager.getInstance(this).queryColleagueByMapUserIds(chooseData);
        for (ColleagueInfo colleague : colleagues){
            choosedPerson.add(colleague.mapUserId);

            choosedPersonIntId.add(String.valueOf(colleague.userId));

            GroupPersonItem groupPerson = new GroupPersonItem();
            groupPerson.setUserId(colleague.userId);
            groupPerson.setName(colleague.realName);

            // The avatar path follows the same prefix + userId + extension rule as the 1002
            // result.
            groupPerson.setLocalHeadFile(userHeadPicCache + colleague.userId + getString(R.string.user_head_extension));//本地头像文件
            groupPerson.setMapUserId(colleague.mapUserId);
            mDataArrays.add(groupPerson);
        }
        processHandler.sendEmptyMessage(4);
    }
    /// <summary>
    /// 获取节点预选人员姓名列表
    /// </summary>
    /// <param name="chooseData"></param>
    /// <returns></returns>
    private String getSelectedPersonName(String nodeTag, String chooseData){
        // Also records each found person in originCopyStepPerson as "nodeTag#mapUserId#userId".
        // Names are joined with "、" and the last separator is cut, e.g. A and B give "A、B".
        ArrayList<ColleagueInfo> colleagues = DBManager.getInstance(this).queryColleagueByMapUserIds(chooseData);
        StringBuilder sb = new StringBuilder();
        for (ColleagueInfo colleague : colleagues){
            //保存信息格式：唯一标示#mapUserId#userId
            originCopyStepPerson.add(nodeTag+"#"+colleague.mapUserId + "#" + colleague.userId);
            sb.append(colleague.realName).append("、");
        }
        return colleagues.size()>0?sb.toString().substring(0, sb.length()-1):"";
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 is the long-press menu, 1002 the handler picker and 1003 a copy-node picker.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case 1001:
                if (resultCode == RESULT_OK)
                {
                    //更新组成员信息
                    int menuIndex = data.getIntExtra("menuIndex",1);
                    GroupPersonItem menuItem = (GroupPersonItem)data.getSerializableExtra("popMenuEntity");
                    switch(menuIndex){
                        case 1:
                            //查看个人信息
                            viewPersonDetails(menuItem);
                            break;
                        case 2:
                            //删除
                            mDataArrays.remove(longClickEntity);
                            mAdapter.notifyDataSetChanged();

                            choosedPerson.remove(longClickEntity.getMapUserId());
                            choosedPersonIntId.remove(String.valueOf(longClickEntity.getUserId()));
                            break;
                    }
                }
                break;
            case 1002:
                //选择部门的【全部配置人员】
                if (resultCode == RESULT_OK)
                {
                    // Handled on a worker thread with the spinner shown. The picker's list
                    // replaces the handlers completely rather than adding to them.
                    MainActivity.cachedThreadPool.execute(new Runnable() {

                        @Override
                        public void run() {
                            processHandler.sendEmptyMessage(0);

                            //保存相关人员的id与头像，头像用于显示
                            cobjs=(Object[])data.getSerializableExtra("chooseList");

                            mDataArrays.clear();
                            choosedPerson.clear();
                            choosedPersonIntId.clear();
                            for(Object obj:cobjs){
                                ColleagueListItem o=(ColleagueListItem)obj;

                                GroupPersonItem groupPerson = new GroupPersonItem();
                                // The picker gives user ids as strings, so they are parsed to int
                                // for the grid item.
                                groupPerson.setUserId(Integer.parseInt(o.getUserId()));
                                groupPerson.setName(o.getName());

                                groupPerson.setLocalHeadFile(userHeadPicCache + o.getUserId() + getString(R.string.user_head_extension));//本地头像文件
                                groupPerson.setMapUserId(o.getMapUserId());

                                choosedPerson.add(o.getMapUserId());
                                choosedPersonIntId.add(o.getUserId());
                                mDataArrays.add(groupPerson);

                            }
                            processHandler.sendEmptyMessage(4);
                        }
                    });

                }
                break;
            case 1003:
                if (resultCode == RESULT_OK)
                {
                    // Entries for this node that start with its tag are removed from both person
                    // lists before the picked people are written.
                    cobjs=(Object[])data.getSerializableExtra("chooseList");

                    //把原抄送人员数据的集合和选择数据的集合从集合中删除
                    ArrayList<String> removeItem = new ArrayList<String>();
                    for (String selectedItem: originCopyStepPerson){
                        if (selectedItem.startsWith(currentChoosePersonCopyStepTag))
                            removeItem.add(selectedItem);
                    }
                    if (removeItem.size() > 0){
                        for (String removeStr : removeItem){
                            originCopyStepPerson.remove(removeStr);
                        }
                    }
                    removeItem.clear();
                    for (String selectedItem: selectedCopyStepPerson){
                        if (selectedItem.startsWith(currentChoosePersonCopyStepTag))
                            removeItem.add(selectedItem);
                    }
                    if (removeItem.size() > 0){
                        for (String removeStr : removeItem){
                            selectedCopyStepPerson.remove(removeStr);
                        }
                    }
                    //添加现在的数据并修改节点名称
                    StringBuilder choosePerson = new StringBuilder();
                    // Builds the label suffix, e.g. picks A and B give "（抄送：A、B、", and the
                    // trailing "、" is then replaced by "）".
                    choosePerson.append("（抄送：");
                    for(Object obj:cobjs){
                        ColleagueListItem o=(ColleagueListItem)obj;
                        //保存信息格式：唯一标示#mapUserId#userId
                        originCopyStepPerson.add(currentChoosePersonCopyStepTag+"#"+o.getMapUserId() + "#" + o.getUserId());

                        //保存已选节点人员信息
                        selectedCopyStepPerson.add(currentChoosePersonCopyStepTag+"#"+o.getMapUserId() + "#" + o.getUserId());
                        choosePerson.append(o.getName()).append("、");
                    }
                    //修改节点上显示的文字
                    String oldNodeText = "";
                    // Uses the stored name+label text so repeated picks do not stack copy
                    // suffixes.
                    for (String nodeText : passNodesOriginText){
                        String[] nodeElement = nodeText.split("#");
                        if (nodeElement[0].equals(currentChoosePersonCopyStepTag)){
                            oldNodeText = nodeElement[1];
                            break;
                        }
                    }
                    final CheckBox checkBoxItem = llCopySteps.findViewWithTag(currentChoosePersonCopyStepTag);
                    if (checkBoxItem != null){
                        // findViewWithTag can return null when no row carries the tag, so the text
                        // is set only when a checkbox is found.
                        checkBoxItem.setText(oldNodeText+choosePerson.toString().substring(0, choosePerson.length()-1) + "）");
                    }
                }else{

                    //按照用户取消选择的正常逻辑，即取消选择人员则取消对此节点抄送的选择
                    CheckBox checkBoxItem = llCopySteps.findViewWithTag(currentChoosePersonCopyStepTag);
                    //按照是否存在已选择人员来确定是否保持选择状态
                    if (checkBoxItem != null){
                        // On cancel the checkbox stays checked only if this node still has people.
                        // Otherwise setChecked(false) runs its listener, which removes the node
                        // from selectedCopySteps.
                        boolean hasSelectPerson = false;
                        for (String item : originCopyStepPerson){
                            String[] itemSupport = item.split("#");
                            if (itemSupport[0].equals(currentChoosePersonCopyStepTag)){
                                hasSelectPerson = true;
                                break;
                            }
                        }
                        if (!hasSelectPerson){
                            checkBoxItem.setChecked(false);
                        }
                    }
                }
            // Case 1003 falls through into this empty default, which does nothing.
            default:
        }
    }
    //监听手机返回按钮
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key returns the same false result as the on-screen back button and
        // consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            CloseAndReturn();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * 页面关闭结束返回信息
     */
    private void CloseAndReturn(){
        // Sets {"Result": false} as an OK result so the caller knows nothing was sent, dismisses
        // the spinner if it exists, then closes.
        Intent intent = new Intent();
        intent.putExtra("returnValue", "{\"Result\": false}");
        setResult(RESULT_OK,intent);
        if (pd != null)
            pd.dismiss();
        finish();
    }
}
