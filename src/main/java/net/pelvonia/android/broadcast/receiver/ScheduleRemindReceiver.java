/*
 * Does the same for ScheduleRemindService: it sets the static isFromReceiver flag first, then
 * calls restartRemindService with the receiving context.
 */
package net.pelvonia.android.broadcast.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.pelvonia.android.services.ScheduleRemindService;

public class ScheduleRemindReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		ScheduleRemindService.isFromReceiver = true;
		ScheduleRemindService.restartRemindService(context);
	}
}
