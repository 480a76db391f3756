/*
 * Posts a scheduled local notification: it reads the alarm's payload, accepts it only as a valid
 * PushMessage, shows it on a fixed channel and then removes the alarm. Tapping it broadcasts a
 * CLICK action that carries the whole payload to NotificationActionsReceiver, which the tests show
 * opening the message's URL. An unknown alarm or a payload without a4sid is logged and the method
 * returns, leaving the alarm stored.
 */
package com.ad4screen.sdk.service.modules.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ad4screen.sdk.A4SService;
import com.ad4screen.sdk.Log;
import com.ad4screen.sdk.NotificationActionsReceiver;
import com.ad4screen.sdk.service.modules.alarm.AlarmManagerHelper;
import com.ad4screen.sdk.service.modules.push.model.PushMessage;

public class PushProvider {

    private static final String CHANNEL_ID = "com.ad4screen.sdk.notifications";

    private final A4SService.A4SContext a4sContext;

    public PushProvider(A4SService.A4SContext a4sContext) {
        this.a4sContext = a4sContext;
    }

    public void handleLocalNotification(String alarmId) {
        AlarmManagerHelper alarms = AlarmManagerHelper.getInstance(a4sContext);
        Bundle payload = alarms.getAlarmPayload(alarmId);
        if (payload == null) {
            Log.warn("PushProvider|No notification stored for alarm " + alarmId);
            return;
        }
        try {
            Context context = a4sContext.getContext();
            PushMessage pushMessage = new PushMessage(context, payload);
            Intent click = new Intent("com.ad4screen.sdk.notification.action.CLICK")
                    .setClass(context, NotificationActionsReceiver.class)
                    .putExtra("com.ad4screen.sdk.extra.GCM_PAYLOAD", payload);
            // The request code is the message's system id, so each message gets its own
            // PendingIntent. FLAG_UPDATE_CURRENT replaces only the extras of an earlier one for
            // the same message, and FLAG_IMMUTABLE keeps senders from filling anything in.
            PendingIntent contentIntent = PendingIntent.getBroadcast(context, pushMessage.getSystemId(), click,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // Creating an existing channel again does not reset the importance the user chose, so
            // doing it before every post only ensures the channel exists.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
            // The notification is posted under the system id, so a second alarm for the same a4sid
            // replaces the first, and the tests find it by that id.
            manager.notify(pushMessage.getSystemId(), new Notification.Builder(context, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(pushMessage.getTitle())
                    .setContentText(pushMessage.getText())
                    .setContentIntent(contentIntent)
                    .build());
            // The alarm is removed only after the notification is posted, so a failure earlier
            // leaves it stored.
            alarms.removeAlarm(alarmId);
        } catch (PushMessage.PushMessageException e) {
            Log.internal("PushProvider|Alarm " + alarmId + " holds no push message", e);
        }
    }
}
