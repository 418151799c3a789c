package net.pelvonia.android.overwork;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gov.melvono.dx.oa.demo.R;

import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ToolHelper;

//审核信息
public class AppOverWorkApprovalInfo extends Activity {

    // Log tag
    private static final String TAG = "AppOverWorkApprovalInfo";

    private EditText et_owexplain,et_owrefusereason;//说明|拒绝理由
    private TextView tv_owsapprovestate,tv_owsapprovename,tv_boottom,tv_boottoma,tv_boottomb;//审核状态|审批人|审核建议|为拒绝建议|可取消签到
    private RelativeLayout rl_owexplain,rl_owrefusereasonhaed,rl_owrefusereason;//说明|为拒绝|拒绝理由
    private ImageView img_owexplain,img_owrefusereason;//箭头：加班说明|拒绝理由

    private String ApproveState,ApproveName,RefuseReason,ApplyExplain;//审核状态，审核人，拒绝理由，加班说明

    // 启动进度等待圈
    private ProgressDialog pdg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置该Activity使用的XML
        setContentView(R.layout.app_overwork_approval_info);

        //关联
        et_owexplain = (EditText)findViewById(R.id.et_owexplain);
        et_owrefusereason = (EditText)findViewById(R.id.et_owrefusereason);

        tv_owsapprovestate = (TextView)findViewById(R.id.tv_owsapprovestate);
        tv_owsapprovename = (TextView)findViewById(R.id.tv_owsapprovename);
        tv_boottom = (TextView)findViewById(R.id.tv_boottom);
        tv_boottoma = (TextView)findViewById(R.id.tv_boottoma);
        tv_boottomb = (TextView)findViewById(R.id.tv_boottomb);

        rl_owexplain = (RelativeLayout)findViewById(R.id.rl_owexplain);
        rl_owrefusereasonhaed = (RelativeLayout)findViewById(R.id.rl_owrefusereasonhaed);
        rl_owrefusereason = (RelativeLayout)findViewById(R.id.rl_owrefusereason);

        img_owexplain = (ImageView)findViewById(R.id.img_owexplain);
        img_owrefusereason = (ImageView)findViewById(R.id.img_owrefusereason);

        // 初始化 ProgressDialog
        pdg = new ProgressDialog(AppOverWorkApprovalInfo.this);
        pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pdg.setMessage("正在加载详细加班数据，请稍候...");
        pdg.setCancelable(false);
        pdg.show();

        // 返回按钮
        ImageButton back = (ImageButton) this.findViewById(R.id.btn_back);
        // 监听Touch事件
        back.setOnTouchListener(ToolHelper.TouchDark);
        // 监听Click事件
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //获取参数设置控件
        Bundle bundle = this.getIntent().getExtras();
        ApproveState = bundle.getString("ApproveState");
        ApproveName = bundle.getString("ApproveName");
        RefuseReason = bundle.getString("RefuseReason");
        ApplyExplain = bundle.getString("ApplyExplain");

        if (!ApproveState.isEmpty() || !ApproveName.isEmpty()) {
            //制定控件的值
            MainActivity.cachedThreadPool.execute(new Runnable()
            {
                public void run()
                {
                    //获取数据
                    initMyOverWorkApproveInfo();
                }
            });
        }
    }

    //初始化我的加班数据
    private void initMyOverWorkApproveInfo(){

        Message msg = searchOverWorkListHandler.obtainMessage();
        msg.what = 1;
        msg.sendToTarget();
    }

    //处理加班审核数据的显示
    private Handler searchOverWorkListHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 0: {
                        pdg.show();
                        break;
                    }
                    case 1: {
                        //填充数据
                        tv_owsapprovestate.setText(ApproveState);//审核状态
                        tv_owsapprovename.setText(ApproveName);//审批人
                        et_owrefusereason.setText(RefuseReason);//拒绝理由
                        et_owexplain.setText(ApplyExplain);//加班说明

                        if(ApproveState.equals("审批中")){
                            tv_owsapprovestate.setTextColor(getResources().getColor(R.color.a_oa_attendance_title_late));
                            tv_boottom.setVisibility(View.VISIBLE);
                        }else if(ApproveState.equals("审批不通过")){
                            rl_owrefusereasonhaed.setVisibility(View.VISIBLE);
                            rl_owrefusereason.setVisibility(View.VISIBLE);
                            tv_boottomb.setVisibility(View.VISIBLE);
                            tv_owsapprovestate.setTextColor(getResources().getColor(R.color.a_oa_light_red_ui_title));
                        }else if(ApproveState.equals("审批通过")){
                            tv_owsapprovestate.setTextColor(getResources().getColor(R.color.a_oa_overwork_title_success));
                            tv_boottom.setVisibility(View.VISIBLE);
                        }

                        pdg.dismiss();
                        break;
                    }
                    default:
                        break;
                }
            }

            super.handleMessage(msg);
        }
    };

    //显示、隐藏 加班说明
    public void showExplainClick(View view){
        if(rl_owexplain.getVisibility() == View.GONE){
            img_owexplain.setImageDrawable(getResources().getDrawable(R.drawable.mm_submenu_up_normal));
            rl_owexplain.setVisibility(View.VISIBLE);
            tv_boottoma.setVisibility(View.GONE);
        }else{
            img_owexplain.setImageDrawable(getResources().getDrawable(R.drawable.mm_submenu_down_normal));
            rl_owexplain.setVisibility(View.GONE);
            tv_boottoma.setVisibility(View.VISIBLE);
        }
    }

    //显示、隐藏 拒绝理由
    public void showRefuseReasonClick(View view){
        if(rl_owrefusereason.getVisibility() == View.GONE){
            img_owrefusereason.setImageDrawable(getResources().getDrawable(R.drawable.mm_submenu_up_normal));
            rl_owrefusereason.setVisibility(View.VISIBLE);
            tv_boottom.setVisibility(View.GONE);
        }else{
            img_owrefusereason.setImageDrawable(getResources().getDrawable(R.drawable.mm_submenu_down_normal));
            rl_owrefusereason.setVisibility(View.GONE);
            tv_boottom.setVisibility(View.VISIBLE);
        }
    }
}
