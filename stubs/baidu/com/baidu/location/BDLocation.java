// Stand-in for the Baidu location SDK class: one position fix (coordinates, address, kind of fix) as LocationClient delivers it.
package com.baidu.location;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeNetWorkLocation = 161;

    private final double latitude;
    private final double longitude;
    private final String addrStr;
    private final String locationDescribe;
    private final int locType;

    /**
     * Values are set only here; the SDK class also has a no-argument constructor and setters.
     */
    public BDLocation(double latitude, double longitude, String addrStr, String locationDescribe, int locType) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.addrStr = addrStr;
        this.locationDescribe = locationDescribe;
        this.locType = locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public String getLocationDescribe() {
        return locationDescribe;
    }

    public int getLocType() {
        return locType;
    }
}
