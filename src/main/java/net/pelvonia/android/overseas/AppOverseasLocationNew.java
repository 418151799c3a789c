/*
 * Shows one submitted location on a map, using coordinates, address and submit time passed in the
 * intent's extras together with a type code. onCreate reads the extras and substitutes the company
 * coordinates from string resources when either coordinate is null or empty. It then centres and
 * zooms the map on that point and calls renderOverlay to draw the point's marker, circle, dot and
 * label. It fills the three text views and posts message 1 so searchListHandler dismisses the
 * loading dialog shown at the start.
 */
package net.pelvonia.android.overseas;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.DotOptions;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.map.TextOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;

import gov.melvono.dx.oa.demo.R;

import java.util.ArrayList;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.utilities.ToolHelper;

public class AppOverseasLocationNew extends Activity {
    private static final String TAG = AppOverseasLocationNew.class.getSimpleName();

    private MapView mMapView;
    private BaiduMap mBaiduMap;
    private ProgressDialog pdg;

    private String ApplySubmitTime;
    private String SubmitInLat="";
    private String SubmitInLng="";
    private String SubmitCoordinate="无";
    private String Address="无";
    /**
     * Read from the extras; addOverlayValidPoint consults it only for a non-zero index type.
     */
    private String type;//0外派，1出差
    private TextView tv_SubmitCoordinate;
    private TextView tv_Address;
    private TextView tv_ApplySubmitDate;

    /**
     * Records each drawn point; renderOverlay adds exactly one, the submit point.
     */
    private ArrayList<LatLng> mPtArray = new ArrayList<LatLng>();
    /**
     * The marker bitmap is created with the activity and recycled in onDestroy once the map view
     * has been destroyed.
     */
    BitmapDescriptor bdA = BitmapDescriptorFactory.fromResource(R.drawable.icon_mark_boy);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_overseas_location_new);
        tv_SubmitCoordinate = (TextView) findViewById(R.id.tv_overSeasSubmitCoordinate);
        tv_Address = (TextView) findViewById(R.id.tv_overSeasAddress);
        tv_ApplySubmitDate = (TextView) findViewById(R.id.tv_ApplySubmitDate);
        // The spinner is shown before the extras are read and cannot be cancelled by the user;
        // only the handler's message 1 or 2 removes it.
        pdg = new ProgressDialog(this);
        pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pdg.setMessage("正在获取数据，请稍候...");
        pdg.setCancelable(false);
        pdg.show();

        Bundle b = getIntent().getExtras(); //得到传过来的bundle
        type = b.getString("type");
        SubmitInLat = b.getString("SubmitInLat");
        SubmitInLng = b.getString("SubmitInLng");
        SubmitCoordinate = b.getString("SubmitCoordinate");

        Address = b.getString("Address");
        ApplySubmitTime = b.getString("ApplySubmitTime");

        // Null and empty are both treated as a missing value, and both halves are replaced
        // together, so a point with only a latitude still falls back to the full company pair.
        if (SubmitInLat==null || SubmitInLng==null || SubmitInLat.isEmpty() || SubmitInLng.isEmpty()){
            SubmitInLat = getString(R.string.app_company_lat);
            SubmitInLng = getString(R.string.app_company_lng);
        }
        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setOnTouchListener(ToolHelper.TouchDark);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();
        // 设置地图展示模式
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        // 设置缩放级别
        mBaiduMap.setMaxAndMinZoomLevel(20, 10);
        // 定义地图状态
        LatLng cenpt = new LatLng(Float.parseFloat(SubmitInLat), Float.parseFloat(SubmitInLng));
        // 定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(cenpt));
        // The 18 target sits inside the 10 to 20 zoom bounds above; setMapStatus moves the centre
        // at once, then the zoom animates.
        MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(18);
        mBaiduMap.animateMapStatus(u);
        UiSettings mUiSettings;
        mUiSettings = mBaiduMap.getUiSettings();
        // 设置可否指南针
        mUiSettings.setCompassEnabled(true);
        // 设置可否俯仰角
        mUiSettings.setOverlookingGesturesEnabled(false);
        // 设置可否支持地图的旋转手势
        mUiSettings.setRotateGesturesEnabled(true);
        // 设置可否平移地图
        mUiSettings.setScrollGesturesEnabled(true);
        // 设置可否支持地图的缩放
        mUiSettings.setZoomGesturesEnabled(true);

        // Draws the single submit point before the text views are filled.
        renderOverlay();

        tv_SubmitCoordinate.setText(SubmitCoordinate);
        tv_Address.setText(Address);
        tv_ApplySubmitDate.setText(ApplySubmitTime);
        // Handled by the main looper after onCreate returns, which dismisses the dialog once the
        // map and texts are set.
        searchListHandler.sendEmptyMessage(1);//执行成功后发送给handle信息，隐藏查询对话框
    }

    @Override
    protected void onPause() {
        // Forwarding these calls keeps the map view's rendering in step with the activity
        // lifecycle.
        mMapView.onPause();
        super.onPause();
    }
    @Override
    protected void onResume() {
        mMapView.onResume();
        super.onResume();
    }
    @Override
    protected void onDestroy() {
        mMapView.onDestroy();
        bdA.recycle();
        super.onDestroy();
    }

    // 用图片生成覆盖物
    private void addOverlayValidPoint(Float inLat, Float inLng, int indexType) {
        // With index type 0 the label is 提交位置; otherwise type "0" gives 外派位置, "1" gives 出差位置 and
        // any other value gives 未明确位置. renderOverlay passes only 0, so the label drawn here is
        // 提交位置.
        String str = "提交位置";
        if (indexType != 0){
            if(type.equals("0")){
                str = "外派位置";
            }else if(type.equals("1")){
                str = "出差位置";
            }else {
                str = "未明确位置";
            }
        }
        LatLng tempPoint1 = new LatLng(inLat.floatValue(), inLng.floatValue());// 新建第一个点
        mPtArray.add(tempPoint1);
        Bundle bundle = new Bundle();
        OverlayOptions eixPalyOption = new MarkerOptions().position(tempPoint1)
                .icon(bdA).extraInfo(bundle).zIndex(10000);
        mBaiduMap.addOverlay(eixPalyOption);

        //画圈
        CircleOptions ooCircle = new CircleOptions();
        // 设置圆心坐标
        ooCircle.center(tempPoint1);
        // 设置圆的填充颜色
        ooCircle.fillColor(0x99DEEBEF);
        // The circle's radius is the current user's sign-in radius, drawn around the point.
        ooCircle.radius(CurrentUser.getUserSignInRadius());
        // 设置圆形边框
        ooCircle.stroke(new Stroke(2, 0xAA6BA6F7));
        mBaiduMap.addOverlay(ooCircle);

        DotOptions ooDot = new DotOptions().center(tempPoint1).radius(6)
                .color(0x996BA6F7);
        mBaiduMap.addOverlay(ooDot);

        // Shifts the label 0.0002 degrees south so it sits just below the marker; for example,
        // latitude 39.9000 puts the text at 39.8998.
        tempPoint1 = new LatLng(inLat.floatValue() - 0.0002, inLng.floatValue());// 文字标注位置，略低于该点
        // The branches differ only in the font colour: index type 0 gets one colour, and every
        // other value gets the other.
        if (indexType == 0) {
            OverlayOptions textOption = new TextOptions().bgColor(0x99DEEBEF)
                    .fontSize(24).fontColor(0xFF00FF00).text(str).position(tempPoint1);
            mBaiduMap.addOverlay(textOption);
        } else {
            OverlayOptions textOption = new TextOptions().bgColor(0x99DEEBEF)
                    .fontSize(24).fontColor(0xFFFF0000).text(str).position(tempPoint1);
            mBaiduMap.addOverlay(textOption);
        }
    }
    /**
     * Draws only the submit location, with index type 0.
     */
    private void renderOverlay() {
        //画提交地点
        addOverlayValidPoint(Float.parseFloat(SubmitInLat), Float.parseFloat(SubmitInLng), 0);
    }

    /**
     * Re-centres on the submit point with the same zoom of 18 that onCreate uses.
     */
    public void onSubmitCoordinatelick(View v){
        LatLng cenpt = new LatLng(Float.parseFloat(SubmitInLat), Float.parseFloat(SubmitInLng));
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(cenpt));
        MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(18);
        mBaiduMap.animateMapStatus(u);

    }

    /**
     * Built during construction on the main thread, so it handles messages on the main looper;
     * message 0 shows the dialog, and messages 1 and 2 dismiss it.
     */
    private Handler searchListHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 0:
                        pdg.show();
                        break;
                    case 1:
                        pdg.dismiss();
                        break;
                    case 2:
                        pdg.dismiss();
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };
}
