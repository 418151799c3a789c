/*
 * Makes a floating action button draggable by passing its touches and clicks through a
 * PDFUIDraggableSupport helper. The helper is given a restriction that keeps the button inside
 * margins measured from the screen edges. On every check the restriction reads the four margin
 * fields, the view's current position and size, and the ScreenMetrics screen size, so a margin set
 * through a setter takes effect on the next check.
 */
package com.evtania.app.pdfkit.viewer.internal.views.fab;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.evtania.app.pdfkit.viewer.internal.views.PDFUIDraggableSupport;
import com.evtania.app.utils.ScreenMetrics;

public class DraggableFloatingActionButton extends FloatingActionButton implements
        PDFUIDraggableSupport.Draggable {

    /**
     * These margins are compared directly with getX(), getWidth() and the screen size, so they
     * share those pixel units; the restriction reads them through the getters on each call.
     */
    private int mLeftMargin = 150;
    private int mRightMargin = 150;
    private int mTopMargin = 164;
    private int mBottomMargin = 164;

    private PDFUIDraggableSupport mDraggableSupport;

    public DraggableFloatingActionButton(Context context) {
        super(context);
        initDraggable();
    }

    public DraggableFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDraggable();
    }

    public DraggableFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDraggable();
    }

    /**
     * This runs after the field initializers, so mRestriction is already set when it is passed to
     * the helper, even though it is declared lower in the class.
     */
    private void initDraggable() {
        mDraggableSupport = new PDFUIDraggableSupport(this);
        mDraggableSupport.setRestriction(mRestriction);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each event goes to the drag helper first; the superclass still handles the event, and
        // its result is what this method returns.
        mDraggableSupport.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        // The normal click runs only when the drag helper's performClick returns false; this
        // method returns false either way.
        if (!mDraggableSupport.performClick()) {
            super.performClick();
        }
        return false;
    }

    @Override
    public int getLeftMargin() {
        return mLeftMargin;
    }

    public void setLeftMargin(int mLeftMargin) {
        this.mLeftMargin = mLeftMargin;
    }

    @Override
    public int getRightMargin() {
        return mRightMargin;
    }

    public void setRightMargin(int mRightMargin) {
        this.mRightMargin = mRightMargin;
    }

    @Override
    public int getTopMargin() {
        return mTopMargin;
    }

    public void setTopMargin(int mTopMargin) {
        this.mTopMargin = mTopMargin;
    }

    @Override
    public int getBottomMargin() {
        return mBottomMargin;
    }

    public void setBottomMargin(int mBottomMargin) {
        this.mBottomMargin = mBottomMargin;
    }

    private PDFUIDraggableSupport.Restriction mRestriction = new PDFUIDraggableSupport.DefaultRestriction(this) {

        @Override
        public boolean alertEnabled() {
            return false;
        }

        @Override
        public boolean isYInSafeArea(MotionEvent event) {
            // Y must lie between height plus top margin and screen height minus height minus
            // bottom margin. With height 56, the default margins and a screen 1920 high, that
            // range is 220 to 1700.
            boolean yAboveTopMargin = getY() >= (getHeight() + getTopMargin());
            boolean yBelowBottomMargin = getY() <= (ScreenMetrics.getScreenHeight() - getHeight() - getBottomMargin());
            return yAboveTopMargin && yBelowBottomMargin;
        }

        @Override
        public boolean isXInSafeArea(MotionEvent event) {
            // The left bound adds the width to the left margin, while the right bound subtracts
            // only the right margin. For width 56 on a screen 1080 wide, that gives 206 to 930.
            boolean xInLeft = getX() >= (getWidth() + getLeftMargin());
            boolean xInRight = getX() <= (ScreenMetrics.getScreenWidth() - getRightMargin());
            return xInLeft && xInRight;
        }

        @Override
        public float resampleX(final float x, Position position) {
            // The result starts from the current X, so positions other than LEFT and RIGHT leave X
            // unchanged. LEFT also keeps the current X unless x falls inside the left margin.
            float ret = getX();
            switch (position) {
                case LEFT:
                    ret = x < getLeftMargin() ? getLeftMargin() : ret;
                    break;

                case RIGHT:
                    int screenWidth = ScreenMetrics.getScreenWidth();
                    // A target at or past the right margin is pulled back so the button's right
                    // edge sits on the margin. On a screen 1080 wide with margin 150 and width 56,
                    // x 1000 becomes 874; any other x is used as given.
                    ret = x >= (screenWidth - getRightMargin()) ? (screenWidth - getRightMargin() - getWidth()) : x;
                    break;

            }
            // Clamping at 0 keeps every result from landing left of the screen edge.
            return Math.max(0, ret);
        }

        @Override
        public float resampleY(final float y, Position position) {
            int ret;
            switch (position) {
                case TOP:
                    // TOP and BOTTOM ignore y and snap to fixed rows, 220 and 1700 in the earlier
                    // example; any other position returns y unchanged.
                    ret = getTopMargin() + getHeight();
                    break;
                case BOTTOM:
                    ret = ScreenMetrics.getScreenHeight() - getBottomMargin() - getHeight();
                    break;
                default:
                    return y;
            }
            return ret;
        }
    };

    @Override
    public void notifyDragStart() {

    }

    @Override
    public void notifyDragMove(boolean dragged) {

    }

    @Override
    public void notifyDragEnd() {

    }
}
