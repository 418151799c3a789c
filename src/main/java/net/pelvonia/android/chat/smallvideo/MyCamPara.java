/*
 * Picks a camera preview size the device supports for both preview and video recording, and grabs
 * a thumbnail frame from a video file. getPreviewSize opens the default camera into the static
 * mCamera when none is held, reads both supported size lists, then releases the camera through
 * freeCameraResource before choosing. The order of preference is the fixed bestSize entries, then
 * the requested size, then the smallest larger preview size that is also a video size, and finally
 * the requested size unchanged.
 */
package net.pelvonia.android.chat.smallvideo;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MyCamPara {
    private static Camera mCamera;
    private static MyCamPara myCamPara = null;
    private CameraSizeComparator sizeComparator = new CameraSizeComparator();
    private MyCamPara() {
    }

    public static MyCamPara getInstance() {
        if (myCamPara == null) {
            myCamPara = new MyCamPara();
        }
        return myCamPara;
    }

    /**
     * Tried in order; the first pair found in both the preview and video lists wins.
     */
    private int[][] bestSize ={{352, 288},{320,240}};
    public static Bitmap getVideoThumbnail(String videoPath) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            bitmap = retriever.getFrameAtTime((long) 1);// 取得视频的第1µs帧图片
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        }catch(RuntimeException e){
            e.printStackTrace();
        } finally {
            try {
                // Release is attempted even after a failure, and its own errors are only logged.
                retriever.release();
            }catch (Exception e){
                e.printStackTrace();
            }

        }
        return bitmap;
    }


    public Camera.Size getPreviewSize(int width, int height){
        Camera.Size size = null;
        try {

            // The camera is released at the end of every call, so each call opens it again;
            // Camera.open returns null on devices without a back-facing camera.
            if (mCamera == null) {
                mCamera = Camera.open();
                if (mCamera == null) {
                    return null;
                }
            }
            // Camera.Size equality compares width and height, so the contains checks below match
            // newly built Size objects against the supported lists.
            size = mCamera.new Size(width, height);
            List<Camera.Size> listPreviewSize = mCamera.getParameters().getSupportedPreviewSizes();
            List<Camera.Size> listVideoSize = mCamera.getParameters().getSupportedVideoSizes();
            // getSupportedVideoSizes returns null when the camera has no separate video sizes; the
            // preview sizes then stand in for video.
            if(listVideoSize==null){
                listVideoSize = listPreviewSize;
            }
            Camera.Size bestSuitSize = null;
            Camera.Size supportPreviewSize = null;
            for (int[] betterSize : bestSize) {
                bestSuitSize = mCamera.new Size(betterSize[0], betterSize[1]);
                if (listPreviewSize.contains(bestSuitSize)
                        && listVideoSize.contains(bestSuitSize)) {
                    supportPreviewSize = bestSuitSize;
                    size = supportPreviewSize;
                    break;
                }
            }
            // The camera is freed before the fallback search, which uses only the lists already
            // fetched.
            freeCameraResource();
            // 取不到最佳的
            if (supportPreviewSize == null) {
                // 寻找符合要求的预览尺寸
                if (listPreviewSize.contains(size)
                        && listVideoSize.contains(size)) {
                    // 符合要求
                    supportPreviewSize = size;
                } else {
                    // 不符合要求,找兼容的,这里选出比传进来的实际大的中的最小预览分辨率,或是遍历完也找不到,保留传进来的尺寸.
                    int supportSize = 0;
                    // Sorted by ascending area, so the first video-capable size with a larger area
                    // is the smallest such size. Example: a request of 800x480 (area 384000) over
                    // 640x480, 1280x720, 1920x1080 skips 640x480 and picks 1280x720 if video
                    // supports it.
                    Collections.sort(listPreviewSize,sizeComparator);
                    for (Camera.Size supportSizeX : listPreviewSize) {
                        int fixArea = supportSizeX.width * supportSizeX.height;
                        if (fixArea > size.width * size.height) {
                            if (listVideoSize.contains(supportSizeX)) {
                                // supportSize counts every iteration, so it equals the current
                                // index and this returns supportSizeX itself.
                                supportPreviewSize = listPreviewSize.get(supportSize);
                                break;
                            }
                        }
                        supportSize++;

                    }
                }
                // If nothing larger qualifies, size keeps the requested dimensions even though the
                // camera may not support them.
                if (supportPreviewSize != null) {
                    size = supportPreviewSize;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            freeCameraResource();
        }
        return size;
    }

    private void freeCameraResource() {
        if(mCamera != null){
            // Clearing the callback and stopping the preview precede release; nulling mCamera
            // makes the next getPreviewSize reopen the camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.lock();
            mCamera.release();
            mCamera = null;
        }
    }
    /**
     * Orders sizes by ascending area, and among equal areas puts the wider size first: 400x300
     * sorts before 300x400.
     */
    public class CameraSizeComparator implements Comparator<Camera.Size>{
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            if(lhs.width*lhs.height ==rhs.width*rhs.height){
                if(lhs.width>rhs.width){
                    return -1;
                }else if(lhs.width<rhs.width){
                    return 1;
                }else{
                    return 0;
                }
            }else if(lhs.width*lhs.height>rhs.width*rhs.height){
                return 1;
            }else{
                return -1;
            }
        }
    }


}
