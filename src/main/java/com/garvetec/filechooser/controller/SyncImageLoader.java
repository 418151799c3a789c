/*
 * Requests either run at once or, while locked, queue in waiting until unlock replays them
 * filtered by the load limit. All decoding happens on one static single-thread executor shared by
 * every loader, so thumbnails are decoded one at a time in submission order, and results are
 * posted back through a main-looper handler. The public methods are synchronized so queueing,
 * limits and unlock see a consistent state.
 */
package com.garvetec.filechooser.controller;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads thumbnails of picture files off the main thread and hands them to the listener on it.
 * While locked (a list being scrolled) requests wait; unlock runs those waiting whose position is
 * within the load limit and drops the others.
 */
public class SyncImageLoader {
    private static final int THUMB_SIZE = 120;
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each entry is {position as Integer, file path, listener}, read back by index in unlock.
     */
    private final List<Object[]> waiting = new ArrayList<Object[]>();
    private boolean locked;
    private int startLoadLimit;
    /**
     * With start 0 and this maximum, every non-negative position passes until setLoadLimit narrows
     * the range.
     */
    private int stopLoadLimit = Integer.MAX_VALUE;

    public interface OnImageLoadListener {
        void onImageLoad(Integer t, Drawable drawable);

        void onError(Integer t);
    }

    public synchronized void loadDiskImage(int t, String path, OnImageLoadListener listener) {
        if (locked) {
            waiting.add(new Object[]{t, path, listener});
        } else {
            load(t, path, listener);
        }
    }

    public synchronized void setLoadLimit(int start, int end) {
        startLoadLimit = start;
        stopLoadLimit = end;
    }

    public synchronized void lock() {
        locked = true;
    }

    public synchronized void unlock() {
        locked = false;
        for (Object[] w : waiting) {
            int t = (Integer) w[0];
            // Both ends are inclusive: with limits 10 to 20, queued positions 5 and 12 give one
            // load, for 12, and 5 is dropped.
            if (t >= startLoadLimit && t <= stopLoadLimit) {
                load(t, (String) w[1], (OnImageLoadListener) w[2]);
            }
        }
        waiting.clear();
    }

    private void load(final int t, final String path, final OnImageLoadListener listener) {
        executor.execute(new Runnable() {
            public void run() {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                // The first pass reads only the dimensions; the sample size divides the longer
                // side by 120, e.g. 4000 px gives 33, while anything under 240 px, or a size that
                // could not be read, clamps to 1.
                options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / THUMB_SIZE);
                options.inJustDecodeBounds = false;
                final Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                handler.post(new Runnable() {
                    public void run() {
                        if (bitmap == null) {
                            listener.onError(t);
                        } else {
                            listener.onImageLoad(t, new BitmapDrawable(Resources.getSystem(), bitmap));
                        }
                    }
                });
            }
        });
    }
}
