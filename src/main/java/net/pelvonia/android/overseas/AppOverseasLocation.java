/*
 * Shows on a Baidu map where an overseas or business-trip assignment is located and where the
 * application was submitted, together with the text details passed in the intent extras. onCreate
 * reads the extras and replaces a missing latitude or longitude with the company position from
 * string resources. It then centres the map on the assignment point and calls renderOverlay, which
 * draws a marker, a circle, a dot and a label for each of the two points through
 * addOverlayValidPoint. The spinner shown at the start is dismissed by message 1, which is posted
 * at the end of onCreate and handled after onCreate returns. The MapView follows the activity
 * lifecycle, and the shared marker bitmap bdA is recycled in onDestroy.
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

public class AppOverseasLocation extends Activity {
    private static final String TAG = "AppOverseasLocation";
    private TextView tv_Coordinate, tv_SubmitCoordinate, tv_EndTime,
            tv_Address, tv_ApplySubmitDate;
    /**
     * The 无 defaults are overwritten in onCreate by the matching extras.
     */
    private String Coordinate = "无";
    private String SubmitCoordinate = "无";
    private String EndTime = "无";
    private String Address = "无";
    private String applySubmitDate;
    /**
     * Latitude and longitude of the assignment point as strings; each use parses them with
     * Float.parseFloat.
     */
    private String InLat;
    private String InLng;
    private String SubmitInLat;
    private String SubmitInLng;
    /**
     * Assignment kind from the type extra: 0 labels the point 外派位置, 1 labels it 出差位置, anything
     * else labels it 未明确位置.
     */
    private String type;
    // 定位相关
    private ArrayList<LatLng> mPtArray = new ArrayList<LatLng>();//保存标注点经纬度
    private MapView mMapView;
    private BaiduMap mBaiduMap;
    private ProgressDialog pdg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_overseas_location);
        tv_Coordinate = (TextView) findViewById(R.id.tv_overSeasCoordinate);
        tv_SubmitCoordinate = (TextView) findViewById(R.id.tv_overSeasSubmitCoordinate);
        tv_EndTime = (TextView) findViewById(R.id.tv_overSeasEndTime);
        tv_Address = (TextView) findViewById(R.id.tv_overSeasAddress);
        tv_ApplySubmitDate = (TextView) findViewById(R.id.tv_ApplySubmitDate);
        pdg = new ProgressDialog(AppOverseasLocation.this);
        pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pdg.setMessage("正在获取数据，请稍候...");
        pdg.setCancelable(false);
        pdg.show();
        Bundle extras = getIntent().getExtras();
        type = extras.getString("type");
        InLat = extras.getString("InLat");
        InLng = extras.getString("InLng");
        Coordinate = extras.getString("Coordinate");
        SubmitInLat = extras.getString("SubmitInLat");
        SubmitInLng = extras.getString("SubmitInLng");
        SubmitCoordinate = extras.getString("SubmitCoordinate");
        EndTime = extras.getString("EndTime");
        Address = extras.getString("Address");
        applySubmitDate = extras.getString("applySubmitDate");
        // Both values are replaced together if either is empty, so a point never mixes a given
        // latitude with the company longitude.
        if (InLat.isEmpty() || InLng.isEmpty()) {
            InLat = getString(R.string.app_company_lat);
            InLng = getString(R.string.app_company_lng);
        }
        if (SubmitInLat.isEmpty() || SubmitInLng.isEmpty()) {
            SubmitInLat = getString(R.string.app_company_lat);
            SubmitInLng = getString(R.string.app_company_lng);
        } //如果经纬度为空则使用公司位置
        ImageButton btn = (ImageButton) findViewById(R.id.btn_back);
        btn.setOnTouchListener(ToolHelper.TouchDark);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setMapType(1); //普通地图
        // Users can zoom between level 10 and level 20; the later zoomTo(18) lies inside that
        // range.
        mBaiduMap.setMaxAndMinZoomLevel(20, 10);
        // Coordinates are parsed as float, which keeps about seven significant digits, so a
        // longitude like 116.404123 is held as roughly 116.40412 before widening to double.
        LatLng myLatLng = new LatLng(Float.parseFloat(InLat),
                Float.parseFloat(InLng));
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(myLatLng));
        MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(18);
        mBaiduMap.animateMapStatus(msu);
        UiSettings settings = mBaiduMap.getUiSettings();
        //设置地图的交互效果
        settings.setCompassEnabled(true);//指南针
        settings.setOverlookingGesturesEnabled(false);//俯视手势
        settings.setRotateGesturesEnabled(true);//旋转手势
        settings.setScrollGesturesEnabled(true);//平移手势
        settings.setZoomGesturesEnabled(true);//缩放手势
        // renderOverlay needs mBaiduMap and bdA, and both are ready here: the field initializer of
        // bdA runs during construction, before onCreate.
        renderOverlay();//地图描点
        tv_Coordinate.setText(Coordinate);
        tv_SubmitCoordinate.setText(SubmitCoordinate);
        tv_EndTime.setText(EndTime);
        tv_Address.setText(Address);
        tv_ApplySubmitDate.setText(applySubmitDate);
        // Posted from the main thread, so the dismiss runs only after onCreate returns and the map
        // setup is done.
        searchListHandler.sendEmptyMessage(1);
    }

    @Override
    protected void onPause() {
        // The MapView's pause, resume and destroy are forwarded from the matching activity
        // callbacks.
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
        // bdA is shared by both markers, so it is recycled only once the map is destroyed.
        bdA.recycle();
        super.onDestroy();
    }

    /**
     * Bound to the main looper; message 0 shows the spinner and message 1 or 2 dismisses it.
     */
    private Handler searchListHandler = new Handler() {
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

    /**
     * 添加地图图层元素 type = 0代表提交点 type = 1 代表外派位置或出差位置
     */
    private void addOverlayValidPoint(Float in_lat, Float in_lng, int type) {
        // The int parameter type shadows the field this.type; parameter 0 marks the submit point,
        // and any other value takes its label from the field.
        String targetstring;
        if (type == 0) {
            //0----提交位置
            targetstring = "提交位置";
        } else {
            if (this.type.equals("0")) {
                //0外派 1 出差
                targetstring = "外派位置";
            } else if (this.type.equals("1")) {
                targetstring = "出差位置";
            } else {
                targetstring = "未明确位置";
            }
        }
        // Widening float to double keeps the float's already rounded value.
        double lat_double = in_lat.floatValue();
        double lng_double = in_lng.floatValue();
        //确定位置经纬度
        LatLng Alatlng = new LatLng(lat_double, lng_double);
        // mPtArray gains one entry per call, so after renderOverlay index 0 is the assignment
        // point and index 1 is the submit point.
        mPtArray.add(Alatlng);
        //构建Marker图标
        Bundle bundle = new Bundle();
        OverlayOptions option = new MarkerOptions().position(Alatlng)
                .icon(bdA).extraInfo(bundle).zIndex(10000);//zIndex 标注显示Z轴高度
        //在地图上添加Marker，并显示
        mBaiduMap.addOverlay(option);//显示点标注
        CircleOptions CO = new CircleOptions();
        CO.center(Alatlng);
        // Colours are ARGB, so the leading 0x99 or 0xAA byte makes the fill and the stroke partly
        // transparent.
        CO.fillColor(0x99DEEBEF);
        // The circle radius comes from CurrentUser.getUserSignInRadius at draw time.
        CO.radius(CurrentUser.getUserSignInRadius());
        Stroke strock = new Stroke(2, 0xAA6BA6F7); // 边线
        CO.stroke(strock);
        mBaiduMap.addOverlay(CO);
        DotOptions DO = new DotOptions().center(Alatlng).radius(6).color(0x996BA6F7);
        mBaiduMap.addOverlay(DO);
        //显示说明文字
        double AlatUp = in_lat.floatValue();
        Double AlatUp2 = (double) AlatUp;
        // The label sits 0.0002 degrees of latitude below the point so it does not cover the
        // marker: latitude 30.0000 puts the text at 29.9998.
        double Alatitudeup = AlatUp2 - 0.0002;
        double Alongtitude = lng_double;
        LatLng ll = new LatLng(Alatitudeup, Alongtitude);//ll指的是文字所在的坐标
        OverlayOptions option2 = null;
        // The submit label is drawn in green (0xFF00FF00) and the assignment label in red
        // (0xFFFF0000); both use the same background and font size 24.
        if (type == 0) {
            option2 = new TextOptions().bgColor(0x99DEEBEF)
                    .fontSize(24).fontColor(0xFF00FF00).text(targetstring)
                    .position(ll);
            mBaiduMap.addOverlay(option2);
        } else {
            option2 = new TextOptions().bgColor(0x99DEEBEF)
                    .fontSize(24).fontColor(0xFFFF0000).text(targetstring)
                    .position(ll);
            mBaiduMap.addOverlay(option2);
        }
    }

    //绘制标注图层
    private void renderOverlay() {
        // The assignment point is drawn first and the submit point second, which fixes their order
        // in mPtArray.
        addOverlayValidPoint(Float.parseFloat(InLat), Float.parseFloat(InLng), 1);
        addOverlayValidPoint(Float.parseFloat(SubmitInLat), Float.parseFloat(SubmitInLng), 0);
    }

    /**
     * Recentres on the submit point and animates to zoom 18, the same view that onCreate uses for
     * the assignment point.
     */
    public void onSubmitCoordinatelick(View v) {
        LatLng myLatLng = new LatLng(Float.parseFloat(SubmitInLat),
                Float.parseFloat(SubmitInLng));
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(myLatLng));
        MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(18);
        mBaiduMap.animateMapStatus(msu);
    }

    /**
     * Recentres on the assignment point at zoom 18, matching the initial view.
     */
    public void onCoordinatelick(View v) {
        LatLng myLatLng = new LatLng(Float.parseFloat(InLat),
                Float.parseFloat(InLng));
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(myLatLng));
        MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(18);
        mBaiduMap.animateMapStatus(msu);
    }

    /**
     * Loaded once per activity instance during construction and reused by every marker this
     * activity adds.
     */
    BitmapDescriptor bdA = BitmapDescriptorFactory
            .fromResource(R.drawable.icon_mark_boy);
}
