// Stand-in for the Baidu location SDK class: the options of a LocationClient; only the scan span changes what the stand-in does.
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode { Hight_Accuracy }

    LocationMode locationMode;
    String coorType, addrType, prodName;
    int scanSpan;
    boolean openGps, isNeedAddress, needDeviceDirect, isNeedLocationDescribe, isNeedLocationPoiList,
            ignoreKillProcess, ignoreCacheException, enableSimulateGps;

    public void setLocationMode(LocationMode mode) { locationMode = mode; }
    public void setCoorType(String type) { coorType = type; }
    public void setAddrType(String type) { addrType = type; }
    public void setProdName(String name) { prodName = name; }
    /** Milliseconds between fixes; below 1000 only one fix is delivered. */
    public void setScanSpan(int span) { scanSpan = span; }
    public void setOpenGps(boolean b) { openGps = b; }
    public void setIsNeedAddress(boolean b) { isNeedAddress = b; }
    public void setNeedDeviceDirect(boolean b) { needDeviceDirect = b; }
    public void setIsNeedLocationDescribe(boolean b) { isNeedLocationDescribe = b; }
    public void setIsNeedLocationPoiList(boolean b) { isNeedLocationPoiList = b; }
    public void setIgnoreKillProcess(boolean b) { ignoreKillProcess = b; }
    public void SetIgnoreCacheException(boolean b) { ignoreCacheException = b; }
    public void setEnableSimulateGps(boolean b) { enableSimulateGps = b; }
}
