// Stand-in for the Baidu map SDK my-location point shown on the map: coordinates and heading.
package com.baidu.mapapi.map;

public class MyLocationData {
    public final double latitude, longitude;
    public final float direction;

    private MyLocationData(Builder b) {
        latitude = b.latitude;
        longitude = b.longitude;
        direction = b.direction;
    }

    /**
     * This Builder has no accuracy setter, unlike the SDK Builder, which has accuracy(float).
     */
    public static class Builder {
        private double latitude, longitude;
        private float direction;

        public Builder direction(float direction) { this.direction = direction; return this; }
        public Builder latitude(double latitude) { this.latitude = latitude; return this; }
        public Builder longitude(double longitude) { this.longitude = longitude; return this; }

        public MyLocationData build() {
            return new MyLocationData(this);
        }
    }
}
