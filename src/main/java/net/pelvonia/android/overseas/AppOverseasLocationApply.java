/*
 * Shows a map with two recorded locations taken from the launching intent's extras: the overseas
 * (外派) point and the point where the application was submitted. onCreate reads the extras, falls
 * back to the company coordinates from string resources when either point's latitude or longitude
 * is empty, centres the map on the overseas point and calls renderOverlay to draw both points. The
 * coordinate, end time, address and date strings fill the text views. A spinner dialog covers the
 * setup and is dismissed through searchOverSeasListHandler. The two click handlers re-centre the
 * map on one point or the other.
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

public class AppOverseasLocationApply extends Activity {
	private static final String TAG = AppOverseasLocationApply.class.getSimpleName();

    private MapView mMapView;
    private BaiduMap mBaiduMap;
    private ProgressDialog pdg;

    private String applySubmitDate;
    private String overSeasInLat;
    private String overSeasInLng;
    /**
     * The "无" defaults are replaced unconditionally in onCreate by whatever the extras hold under
     * the matching keys.
     */
    private String overSeasCoordinate="无";
    private String overSeasSubmitInLat;
    private String overSeasSubmitInLng;
    private String overSeasSubmitCoordinate="无";
    private String overSeasEndTime="无";
    private String overSeasAddress="无";
    private TextView tv_overSeasCoordinate;
    private TextView tv_overSeasSubmitCoordinate;
    private TextView tv_overSeasEndTime;
    private TextView tv_overSeasAddress;
    private TextView tv_ApplySubmitDate;

    /**
     * Collects every point drawn by addOverlayValidPoint, in drawing order: the overseas point
     * first, then the submit point.
     */
    private ArrayList<LatLng> mPtArray = new ArrayList<LatLng>();
    /**
     * One marker bitmap shared by both markers; it is released in onDestroy after the map view is
     * destroyed.
     */
    BitmapDescriptor bdA = BitmapDescriptorFactory.fromResource(R.drawable.icon_mark_boy);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_overseas_location);
        tv_overSeasCoordinate = (TextView) findViewById(R.id.tv_overSeasCoordinate);
        tv_overSeasSubmitCoordinate = (TextView) findViewById(R.id.tv_overSeasSubmitCoordinate);
        tv_overSeasEndTime = (TextView) findViewById(R.id.tv_overSeasEndTime);
        tv_overSeasAddress = (TextView) findViewById(R.id.tv_overSeasAddress);
        tv_ApplySubmitDate = (TextView) findViewById(R.id.tv_ApplySubmitDate);
        // The dialog is not cancelable, so it stays up until the handler gets message 1 at the end
        // of onCreate.
        pdg = new ProgressDialog(this);
        pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pdg.setMessage("正在获取数据，请稍候...");
        pdg.setCancelable(false);
        pdg.show();

        Bundle b = getIntent().getExtras(); //得到传过来的bundle
        overSeasInLat = b.getString("overSeasInLat");
        overSeasInLng = b.getString("overSeasInLng");
        overSeasCoordinate = b.getString("overSeasCoordinate");

        overSeasSubmitInLat = b.getString("overSeasSubmitInLat");
        overSeasSubmitInLng = b.getString("overSeasSubmitInLng");
        overSeasSubmitCoordinate = b.getString("overSeasSubmitCoordinate");

        overSeasEndTime = b.getString("overSeasEndTime");
        overSeasAddress = b.getString("overSeasAddress");
        applySubmitDate = b.getString("applySubmitDate");

        // The lat and lng strings must later parse as floats; if either half is empty, both halves
        // are replaced with the company coordinates so the point stays a consistent pair.
        if (overSeasInLat.isEmpty() || overSeasInLng.isEmpty()){
            overSeasInLat = getString(R.string.app_company_lat);
            overSeasInLng = getString(R.string.app_company_lng);
        }
        if (overSeasSubmitInLat.isEmpty() || overSeasSubmitInLng.isEmpty()){
            overSeasSubmitInLat = getString(R.string.app_company_lat);
            overSeasSubmitInLng = getString(R.string.app_company_lng);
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
        LatLng cenpt = new LatLng(Float.parseFloat(overSeasInLat), Float.parseFloat(overSeasInLng));
        // 定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(cenpt));
        // Zoom 18 lies inside the 10 to 20 bounds set above, so the animation is not clamped; the
        // centre jumps at once while only the zoom animates.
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

        // The overlays are drawn before the text views are filled; both steps depend only on
        // fields set above.
        renderOverlay();

        tv_overSeasCoordinate.setText(overSeasCoordinate);
        tv_overSeasSubmitCoordinate.setText(overSeasSubmitCoordinate);
        tv_overSeasEndTime.setText(overSeasEndTime);
        tv_overSeasAddress.setText(overSeasAddress);
        tv_ApplySubmitDate.setText(applySubmitDate);
        // The message goes through the main looper and is handled only after onCreate returns,
        // which dismisses the dialog once setup is complete.
        searchOverSeasListHandler.sendEmptyMessage(1);//执行成功后发送给handle信息，隐藏查询对话框
    }

    @Override
    protected void onPause() {
        // The map view gets each lifecycle call forwarded here so it can pause and resume
        // rendering with the activity.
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
        // The bitmap is recycled only after the map view is destroyed, so no live marker still
        // draws from it.
        bdA.recycle();
        super.onDestroy();
    }

    // 用图片生成覆盖物
    private void addOverlayValidPoint(Float inLat, Float inLng, int type) {
        // Type 1 is labelled 外派位置 and type 0 is labelled 提交位置; the type also picks the label's
        // font colour further down.
        String str = "外派位置";
        if (type == 0) {
            str = "提交位置";
        }
        LatLng tempPoint1 = new LatLng(inLat.floatValue(), inLng.floatValue());// 新建第一个点
        mPtArray.add(tempPoint1);
        Bundle bundle = new Bundle();
        // The marker carries an empty extras Bundle and a high z-index, so it draws above the
        // circle and dot added after it.
        OverlayOptions eixPalyOption = new MarkerOptions().position(tempPoint1)
                .icon(bdA).extraInfo(bundle).zIndex(10000);
        mBaiduMap.addOverlay(eixPalyOption);

        //画圈
        CircleOptions ooCircle = new CircleOptions();
        // 设置圆心坐标
        ooCircle.center(tempPoint1);
        // 设置圆的填充颜色
        ooCircle.fillColor(0x99DEEBEF);
        // The circle's radius comes from the current user's sign-in radius, so it marks the area
        // around the point for that radius.
        ooCircle.radius(CurrentUser.getUserSignInRadius());
        // 设置圆形边框
        ooCircle.stroke(new Stroke(2, 0xAA6BA6F7));
        mBaiduMap.addOverlay(ooCircle);

        // A small fixed dot marks the exact centre inside the circle.
        DotOptions ooDot = new DotOptions().center(tempPoint1).radius(6)
                .color(0x996BA6F7);
        mBaiduMap.addOverlay(ooDot);

        // The label sits 0.0002 degrees of latitude south of the point, so it appears just under
        // the marker; for example, a point at 31.2300 gets its label at 31.2298.
        tempPoint1 = new LatLng(inLat.floatValue() - 0.0002, inLng.floatValue());// 文字标注位置，略低于该点
        // The two label branches differ only in font colour, so the submit label and the overseas
        // label can be told apart.
        if (type == 0) {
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
     * The overseas point is drawn first, with type 1, and the submit point second, with type 0;
     * where the two overlap, the submit overlays are added later.
     */
    private void renderOverlay() {
        //画外派地点
        addOverlayValidPoint(Float.parseFloat(overSeasInLat), Float.parseFloat(overSeasInLng), 1);
        //画提交地点
        addOverlayValidPoint(Float.parseFloat(overSeasSubmitInLat), Float.parseFloat(overSeasSubmitInLng), 0);
    }

    /**
     * Re-centres on the submit point with the same jump-then-animate-to-18 steps as onCreate.
     */
    public void onSubmitCoordinatelick(View v){
        LatLng cenpt = new LatLng(Float.parseFloat(overSeasSubmitInLat), Float.parseFloat(overSeasSubmitInLng));
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(cenpt));
        MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(18);
        mBaiduMap.animateMapStatus(u);

    }

    /**
     * Returns the view to the overseas point, which is also the centre chosen in onCreate.
     */
    public void onCoordinatelick(View v){
        LatLng cenpt = new LatLng(Float.parseFloat(overSeasInLat), Float.parseFloat(overSeasInLng));
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(cenpt));
        MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(18);
        mBaiduMap.animateMapStatus(u);

    }

    /**
     * The handler is created while the activity is being constructed, so it binds to the main
     * looper and can touch the dialog; message 0 shows the dialog, and messages 1 and 2 both
     * dismiss it.
     */
    private Handler searchOverSeasListHandler = new Handler() {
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
