/*
 * Sets RemindService's static isFromReceiver flag before restarting the service, so the flag is
 * already true when the restart runs.
 */
package net.pelvonia.android.broadcast.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.pelvonia.android.services.RemindService;

public class RemindReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		RemindService.isFromReceiver = true;
		RemindService.restartRemindService(context);
	}
}
