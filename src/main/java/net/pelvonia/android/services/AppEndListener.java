package net.pelvonia.android.services;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import net.pelvonia.android.broadcast.receiver.TimeTickerReceiver;

/**
 * Local service that lives as long as the app: it keeps the minute tick (TimeTickerReceiver)
 * registered, which restores the current user and restarts this service when it is gone.
 */
public class AppEndListener extends Service {
	private final IBinder binder = new LocalBinder();
	private TimeTickerReceiver timeTickerReceiver;

	public class LocalBinder extends Binder {
		public AppEndListener getService() {
			return AppEndListener.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// ACTION_TIME_TICK is only delivered to receivers registered at runtime
		timeTickerReceiver = new TimeTickerReceiver();
		registerReceiver(timeTickerReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(timeTickerReceiver);
		super.onDestroy();
	}
}
