/*
 * Wraps one MediaRecorder that is non-null only while recording; both stop and a failed start
 * release it, so start can be called again afterwards.
 */
package net.pelvonia.android.chat;

import android.media.MediaRecorder;

/**
 * 录音并读取当前音量：start开始录制到指定文件，getAmplitude返回0到约13的音量级别。
 */
public class ChatSoundMeter {
	/**
	 * Weight of the newest reading; earlier readings keep 0.4 of their weight on each call.
	 */
	private static final double EMA_FILTER = 0.6;
	private MediaRecorder mRecorder = null;
	private double mEMA = 0.0;

	public void start(String name) {
		if (mRecorder != null)
			return;
		mRecorder = new MediaRecorder();
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.OGG);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.OPUS);
			mRecorder.setOutputFile(name);
			mRecorder.prepare();
			mRecorder.start();
			mEMA = 0.0;
		} catch (Exception e) {
			e.printStackTrace();
			// After a failed prepare or start, mRecorder is null again, so getAmplitude returns 0.
			mRecorder.release();
			mRecorder = null;
		}
	}

	public void stop() {
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			mRecorder.release();
			mRecorder = null;
		}
	}

	public double getAmplitude() {
		if (mRecorder == null)
			return 0;
		// Example: a peak of 27000 since the last call gives 10, and with a previous average of 5
		// the result is 0.6*10 + 0.4*5 = 8.
		double amp = mRecorder.getMaxAmplitude() / 2700.0;
		mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA;
		return mEMA;
	}
}
