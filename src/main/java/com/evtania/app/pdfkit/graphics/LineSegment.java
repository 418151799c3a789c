/*
 * Models a segment from a start point to a stop point and computes where two segments cross. The
 * two-float constructor leaves the stop point null until moveTo sets it. intersectionOf reads both
 * endpoints of both segments, so each must have a stop point before it is called.
 */
package com.evtania.app.pdfkit.graphics;

import android.graphics.PointF;

public class LineSegment {
    private PointF startPoint;
    private PointF stopPoint;

    public LineSegment(float x0, float y0, float x1, float y1) {
        this(new PointF(x0, y0), new PointF(x1, y1));
    }

    public LineSegment(float x, float y) {
        this(new PointF(x, y), null);
    }

    public LineSegment(PointF p0, PointF p1) {
        this.startPoint = p0;
        this.stopPoint = p1;
    }

    public PointF getStartPoint() {
        return startPoint;
    }

    public PointF getStopPoint() {
        return stopPoint;
    }

    public void moveTo(PointF p) {
        this.stopPoint = p;
    }

    public PointF intersectionOf(LineSegment other) {
        float x0 = startPoint.x;
        float y0 = startPoint.y;
        float x1 = stopPoint.x;
        float y1 = stopPoint.y;
        float x2 = other.startPoint.x;
        float y2 = other.startPoint.y;
        float x3 = other.stopPoint.x;
        float y3 = other.stopPoint.y;
        float deltaX0 = x0 - x1;
        float deltaY1 = y0 - y1;
        float deltaX2 = x2 - x3;
        float deltaY3 = y2 - y3;
        // d is the cross product of the two direction vectors; zero means the segments are
        // parallel or collinear, and null is returned even when collinear segments overlap.
        float d = deltaX0 * deltaY3 - deltaY1 * deltaX2;
        if (d == 0) return null;
        float f1 = x0 * y1 - y0 * x1;
        float f2 = x2 * y3 - y2 * x3;
        // x and y are where the two infinite lines meet; e.g. (0,0)-(2,2) against (0,2)-(2,0)
        // gives d = -8, f1 = 0, f2 = -4, so x = (0 - 8) / -8 = 1 and y = 1, the point (1,1).
        float x = (deltaX2 * f1 - deltaX0 * f2) / d;
        float y = (deltaY3 * f1 - deltaY1 * f2) / d;

        // A vertical segment has a single x value, so both segments' y ranges are checked as
        // well.
        if (y < Math.min(y0, y1) || y > Math.max(y0, y1) || y < Math.min(y2, y3) || y > Math.max(y2, y3)) {
            return null;
        }
        // The point must also fall inside both segments' x ranges; the comparisons are strict, so
        // a crossing exactly at an endpoint still counts.
        if (x < Math.min(x0, x1) || x > Math.max(x0, x1) || x < Math.min(x2, x3) || x > Math.max(x2, x3)) {
            return null;
        }
        return new PointF(x, y);
    }
}
