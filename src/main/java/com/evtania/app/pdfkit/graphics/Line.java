/*
 * Holds an ordered list of line segments under an identifier and tests whether any of its segments
 * crosses any segment of another line. addSegment stores copies of each segment's endpoints, and
 * intersect checks every pair of segments with LineSegment.intersectionOf.
 */
package com.evtania.app.pdfkit.graphics;

import android.graphics.PointF;

import java.util.LinkedList;

/**
 * 线
 *
 * @param <ID> 线标识
 */
public class Line<ID> {
    private final ID id;
    private LinkedList<LineSegment> segments = new LinkedList<>();

    public Line(ID id) {
        this.id = id;
    }

    public ID getId() {
        return id;
    }

    public LinkedList<LineSegment> getSegments() {
        return segments;
    }

    public void clear() {
        if (segments == null || segments.isEmpty()) {
            return;
        }
        segments.clear();
    }

    /**
     * The endpoints are copied into fresh PointF objects, so later changes to the caller's points
     * don't alter the stored segment; returns this so calls can be chained.
     */
    public Line addSegment(LineSegment lineSegment) {
        if (lineSegment != null) {
            PointF p0 = new PointF();
            PointF p1 = new PointF();
            p0.set(lineSegment.getStartPoint());
            p1.set(lineSegment.getStopPoint());
            segments.add(new LineSegment(p0, p1));
        }
        return this;
    }

    /**
     * Compares every segment of this line with every segment of the other, n times m checks, and
     * returns true at the first pair that intersectionOf reports as crossing; a null or empty
     * other line gives false.
     */
    public <CID extends ID> boolean intersect(Line<CID> line) {
        if (line == null || line.getSegments().isEmpty()) {
            return false;
        }
        for (LineSegment segment0 : this.segments) {
            for (LineSegment segment1 : line.getSegments()) {
                PointF pointF = segment0.intersectionOf(segment1);
                if (pointF != null) {
                    return true;
                }
            }
        }
        return false;
    }

    public int size() {
        return segments != null ? segments.size() : -1;
    }
}
