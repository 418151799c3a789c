/*
 * One button drives recording: the first tap opens the camera, starts the preview on the surface
 * and starts a MediaRecorder writing to videoPath; the second tap stops and releases both and
 * finishes with a result. mRecorder being null marks the idle state. stopRecord also runs on the
 * start failure path and in onDestroy, so it checks each object before releasing it.
 */
package net.pelvonia.android.chat.smallvideo;

import android.app.Activity;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import gov.melvono.dx.oa.demo.R;

/**
 * 录制小视频：点一次开始录制，再点一次结束，视频存到调用方给出的"VideoPath"，返回RESULT_OK。
 */
public class SmallVideoActivity extends Activity {
	private Camera mCamera;
	private MediaRecorder mRecorder;
	private SurfaceView mSurface;
	private Button btnRecord;
	private String videoPath;
	/**
	 * Set when stop throws, so the second tap reports RESULT_CANCELED instead of RESULT_OK.
	 */
	private boolean stopFailed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.small_video);
		videoPath = getIntent().getStringExtra("VideoPath");
		mSurface = (SurfaceView) findViewById(R.id.small_video_surface);
		btnRecord = (Button) findViewById(R.id.btn_small_video_record);
		btnRecord.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A null recorder means nothing is being recorded, so this tap starts; otherwise
				// it stops, sets the result and closes.
				if (mRecorder == null)
					startRecord();
				else {
					stopRecord();
					setResult(stopFailed ? RESULT_CANCELED : RESULT_OK);
					finish();
				}
			}
		});
	}

	private void startRecord() {
		try {
			// MyCamPara picks a preview size for 320 by 240; when it returns null the recorder
			// keeps its own default video size.
			Camera.Size size = MyCamPara.getInstance().getPreviewSize(320, 240);
			mCamera = Camera.open();
			mCamera.setPreviewDisplay(mSurface.getHolder());
			mCamera.startPreview();
			// Unlocking hands the camera to MediaRecorder; the setters below keep the order
			// MediaRecorder needs: sources, output format, encoders, size and file, then prepare
			// and start.
			mCamera.unlock();
			mRecorder = new MediaRecorder();
			mRecorder.setCamera(mCamera);
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			if (size != null)
				mRecorder.setVideoSize(size.width, size.height);
			mRecorder.setOutputFile(videoPath);
			mRecorder.setPreviewDisplay(mSurface.getHolder().getSurface());
			mRecorder.prepare();
			mRecorder.start();
			btnRecord.setText("结束");
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "无法录制视频", Toast.LENGTH_SHORT).show();
			// Releases whatever was set up before the failure and closes without a result, which
			// the caller receives as RESULT_CANCELED.
			stopRecord();
			finish();
		}
	}

	private void stopRecord() {
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
				// The recorder is still released below even when stop fails.
				stopFailed = true;
			}
			mRecorder.release();
			mRecorder = null;
		}
		if (mCamera != null) {
			// The camera is locked back from MediaRecorder before the preview stops and it is
			// released; the null check covers a failure before Camera.open returned.
			mCamera.lock();
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	protected void onDestroy() {
		// Leaving the screen mid-recording still frees the camera and the recorder.
		stopRecord();
		super.onDestroy();
	}
}
