/*
 * Turns raw touch events into dragging of a view-like object and, on release, animates it to a
 * position worked out from the screen edges and margins. A host passes each MotionEvent to
 * onTouchEvent. ACTION_DOWN stores the offset between the item and the finger, and ACTION_MOVE
 * moves the item by that offset and reports whether it is outside the safe area. ACTION_UP springs
 * the item to the point returned by the current Restriction, or just ends the drag when the finger
 * moved less than 10 px on both axes. After a snapping drag, a flag makes the next performClick
 * call report the click as consumed.
 */
package com.evtania.app.pdfkit.viewer.internal.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;
import android.view.animation.OvershootInterpolator;

import com.evtania.app.utils.AppUtils;
import com.evtania.app.utils.ScreenMetrics;

import java.util.concurrent.atomic.AtomicBoolean;

public class PDFUIDraggableSupport {

    /**
     * Decides whether the item is inside the allowed area and where it should settle; resampleX
     * and resampleY let an implementation adjust a candidate coordinate for the edge it is being
     * moved toward.
     */
    public interface Restriction {
        boolean isXInSafeArea(MotionEvent event);

        boolean isYInSafeArea(MotionEvent event);

        PointF restrict(MotionEvent event);

        boolean alertEnabled();

        Draggable getDraggable();

        float resampleX(float rawX, Position edge);

        float resampleY(float rawY, Position edge);

        enum Position {
            LEFT, TOP, RIGHT, BOTTOM
        }
    }

    /**
     * The view operations the drag logic needs, plus callbacks for the start, moves and end of a
     * gesture; the margins are the distances the item should keep from the screen edges.
     */
    public interface Draggable {
        float getX();

        float getY();

        int getHeight();

        int getWidth();

        int getRightMargin();

        int getLeftMargin();

        int getTopMargin();

        int getBottomMargin();

        void setX(float x);

        void setY(float y);

        ViewPropertyAnimator animate();

        ViewParent getParent();

        Context getContext();

        void notifyDragStart();

        void notifyDragMove(boolean isDraggableInSafeArea);

        void notifyDragEnd();
    }

    /**
     * Chooses a horizontal side from the screen half the item's left edge is on, and keeps the
     * current Y while vertically safe; the resample methods return their input, so the target is
     * the item's own screen position unless a subclass changes it.
     */
    public static class DefaultRestriction implements Restriction {

        private final Draggable mDraggable;

        protected DefaultRestriction(Draggable draggable) {
            this.mDraggable = draggable;
        }

        /**
         * Vibrates for 50 ms each time restrict had to correct a coordinate; alertEnabled returns
         * true here, so subclasses override it to turn this off.
         */
        private void postRestriction() {
            if (alertEnabled()) {
                AppUtils.vibrator(mDraggable.getContext(), 50L);
            }
        }

        @Override
        public boolean isXInSafeArea(MotionEvent event) {
            // Raw minus local coordinate gives the screen x of the item's left edge, for example
            // rawX 500 and getX 40 give 460.
            int startX = (int) (event.getRawX() - event.getX());
            boolean nearLeft = startX > mDraggable.getLeftMargin();
            int rightMargin = mDraggable.getRightMargin();
            int screenWidth = ScreenMetrics.getScreenWidth();
            int itemWidth = mDraggable.getWidth();
            // Both bounds are strict: with screen 1080, rightMargin 20 and width 100 the left edge
            // must be below 960, and a left edge exactly equal to leftMargin counts as outside.
            boolean nearRight = startX < screenWidth - rightMargin - itemWidth;
            return nearLeft && nearRight;
        }

        @Override
        public boolean isYInSafeArea(MotionEvent event) {
            int startY = (int) (event.getRawY() - event.getY());
            // The top test uses the item's Y inside its parent, while the bottom test uses the
            // screen Y taken from the event.
            boolean nearTop = mDraggable.getY() > 0;
            boolean nearBottom = startY < ScreenMetrics.getScreenHeight()
                    - mDraggable.getBottomMargin() - mDraggable.getHeight();

            return nearTop && nearBottom;
        }

        /**
         * True when newX is past the last left-edge position at which the right edge still keeps
         * rightMargin.
         */
        private boolean willXOverflow(float newX) {
            return newX > ScreenMetrics.getScreenWidth() -
                    mDraggable.getWidth() -
                    mDraggable.getRightMargin();
        }

        private boolean isYOverflow(float bestY) {
            return bestY > ScreenMetrics.getScreenWidth()
                    - mDraggable.getHeight()
                    - mDraggable.getBottomMargin();
        }


        /**
         * Computes the settle point from the item's current left/top edge, correcting each axis
         * only when it is outside the safe area.
         */
        @Override
        public PointF restrict(MotionEvent event) {
            float screenWidth = ScreenMetrics.getScreenWidth();


            int startX = (int) (event.getRawX() - event.getX());
            int startY = (int) (event.getRawY() - event.getY());
            PointF result = new PointF();

            // Largest left edge that keeps the right margin, for example 1080 - 20 - 100 = 960.
            int maxRightX = (int) screenWidth
                    - mDraggable.getRightMargin()
                    - mDraggable.getWidth();

            if (isXInSafeArea(event)) {
                // 在用户可用区域内, 确定就近原则, 以半屏为中线,
                // 在线左侧使用 leftMargin计算,
                // 在线右侧使用 rightMargin 计算
                // 保留重叠部分.
                boolean leftSide = startX <= screenWidth / 2.0f;
                // Example on a 1080 px screen: a left edge at 400 is at or before the 540 midline,
                // so the LEFT edge is used.
                if (leftSide) {
                    result.x = resampleX(startX, Restriction.Position.LEFT);
                } else {
                    if (willXOverflow(startX)) {
                        result.x = maxRightX;
                    } else {
                        result.x = resampleX(startX, Restriction.Position.RIGHT);

                    }
                }
            } else {
                // Outside the safe area, only a left edge below leftMargin picks LEFT; anything
                // else, including a value equal to leftMargin, picks RIGHT.
                if (startX < mDraggable.getLeftMargin()) {
                    result.x = resampleX(startX, Restriction.Position.LEFT);
                } else {
                    result.x = resampleX(startX, Restriction.Position.RIGHT);
                }
                postRestriction();
            }

            if (isYInSafeArea(event)) {
                // Inside the vertical safe area the item keeps its current Y unchanged.
                result.y = mDraggable.getY();
            } else {
                ViewParent parent = mDraggable.getParent();
                if (parent != null && (parent instanceof ViewGroup)) {
                    ViewGroup p = (ViewGroup) parent;
                    int parentH = p.getHeight();
                    // Example: parent height 1920, Y 1800, height 100, bottom margin 20 gives 1920
                    // ≤ 1920, so the BOTTOM edge is chosen.
                    boolean isYOverflow = parentH <= mDraggable.getY()
                            + mDraggable.getHeight()
                            + mDraggable.getBottomMargin();
                    if (isYOverflow) {
                        // 到达底部
                        result.y = resampleY(startY, Restriction.Position.BOTTOM);
                    } else {
                        // 到达顶部
                        result.y = resampleY(startY, Restriction.Position.TOP);
                    }

                    postRestriction();
                } else {
                    // Without a ViewGroup parent the side comes only from the sign of Y, and no
                    // vibration is triggered.
                    if (mDraggable.getY() < 0) {
                        result.y = resampleY(startY, Restriction.Position.TOP);
                    } else {
                        result.y = resampleY(startY, Restriction.Position.BOTTOM);
                    }
                }
            }

            return result;
        }

        @Override
        public boolean alertEnabled() {
            return true;
        }

        @Override
        public Draggable getDraggable() {
            return null;
        }

        /**
         * Identity here; override to return a coordinate snapped to the given edge.
         */
        @Override
        public float resampleX(float rawX, Restriction.Position edge) {
            return rawX;
        }

        @Override
        public float resampleY(float rawY, Restriction.Position edge) {
            return rawY;
        }
    }

    /**
     * Values for one gesture: startX and startY hold the item position minus the finger's raw
     * position, the raw fields hold the finger position at ACTION_DOWN, and the distances are
     * filled at ACTION_UP.
     */
    public static class DragState {
        public float distanceX = 0;
        public float distanceY = 0;
        public float startX = 0;
        public float startY = 0;
        public float startRawX = 0;
        public float startRawY = 0;
    }

    private Restriction mRestriction;
    private final Draggable mDraggable;

    // 内部状态数据
    private final DragState mDragState = new DragState();

    /**
     * Set when a drag ends with the snap animation and cleared by the next performClick.
     */
    private AtomicBoolean mIgnoreLastClick = new AtomicBoolean(false);

    public PDFUIDraggableSupport(Draggable draggable) {
        this.mDraggable = draggable;
        // The default restriction is used until setRestriction replaces it.
        mRestriction = new DefaultRestriction(this.mDraggable);
    }

    public void onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Example: item x 200 and finger raw x 250 give -50, so a move to raw x 400 places
                // the item at 350.
                mDragState.startX = mDraggable.getX() - event.getRawX();
                mDragState.startY = mDraggable.getY() - event.getRawY();
                // 记录绝对值
                mDragState.startRawX = event.getRawX();
                mDragState.startRawY = event.getRawY();
                mDraggable.notifyDragStart();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // 跳到指定位置, 模拟拖拽的感官效果
                boolean alertAble = !(mRestriction.isXInSafeArea(event) && mRestriction.isYInSafeArea(event));

                // The value passed is true when either axis is outside the safe area.
                mDraggable.notifyDragMove(alertAble);
                mDraggable.setX(event.getRawX() + mDragState.startX);
                mDraggable.setY(event.getRawY() + mDragState.startY);
                break;
            }
            case MotionEvent.ACTION_UP: {
                // 拖拽位移
                mDragState.distanceX = event.getRawX() - mDragState.startRawX;
                mDragState.distanceY = event.getRawY() - mDragState.startRawY;

                // 拖拽规约
                if ((mRestriction != null) &&
                        ((Math.abs(mDragState.distanceX) >= 10.0f)
                                || (Math.abs(mDragState.distanceY) >= 10.0f))) {
                    // notifyDragEnd comes from onAnimationEnd, so listeners see the end only after
                    // the 300 ms overshoot animation, started after a 100 ms delay, has finished.
                    ViewPropertyAnimator va = mDraggable.animate();
                    va.setInterpolator(new OvershootInterpolator());
                    PointF p = mRestriction.restrict(event);
                    va.x(p.x).y(p.y)
                            .setDuration(300)
                            .setStartDelay(100)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    mDraggable.notifyDragEnd();
                                }
                            }).start();
                    // Marks the click that can follow this release so that performClick consumes
                    // it.
                    mIgnoreLastClick.set(true);
                } else {
                    mDraggable.notifyDragEnd();
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                // A cancelled gesture ends without snapping, leaving the item where the last move
                // put it.
                mDraggable.notifyDragEnd();
                break;
            }
        }
    }

    /**
     * Returns true at most once per snapped drag and resets the flag, so the host can treat true
     * as a consumed click.
     */
    public boolean performClick() {
        if (mIgnoreLastClick.get()) {
            mIgnoreLastClick.set(false);
            return true;
        }

        return false;
    }

    public void setRestriction(Restriction restriction) {
        mRestriction = restriction;
    }
}
