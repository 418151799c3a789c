package net.pelvonia.android.services;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class AppEndListenerServiceConnection {
    public static boolean _isBound;
    private static AppEndListener _boundService;
    public static ServiceConnection _connection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service runs in our own process, so its IBinder can be
            // cast to the concrete binder class to reach the service directly.
            _boundService = ((AppEndListener.LocalBinder)service).getService();

            AppEndListenerServiceConnection._isBound = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            _boundService = null;
        }
    };

}
