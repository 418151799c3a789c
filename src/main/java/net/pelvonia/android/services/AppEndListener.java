package net.pelvonia.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Local service that lives as long as the app.
 */
public class AppEndListener extends Service {
	private final IBinder binder = new LocalBinder();

	public class LocalBinder extends Binder {
		public AppEndListener getService() {
			return AppEndListener.this;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

}
