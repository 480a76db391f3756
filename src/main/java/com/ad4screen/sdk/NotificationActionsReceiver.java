/*
 * Handles the broadcast sent when a user taps a push notification or one of its buttons. It reads
 * the push payload embedded in the intent, opens the target supplied by an optional client creator
 * or built by the SDK, and then cancels the notification unless the payload says to keep it. The
 * client creator is held in a static field shared by every receiver instance. A back stack of
 * intents from that creator takes priority over a single intent, and the single intent, possibly
 * null, is handed to the SDK's default intent builder.
 */
package com.ad4screen.sdk;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;

import com.ad4screen.sdk.common.annotations.API;
import com.ad4screen.sdk.tracking.EventTracker;
import com.ad4screen.sdk.service.modules.push.NotificationClientCreator;
import com.ad4screen.sdk.service.modules.push.NotificationIntents;
import com.ad4screen.sdk.service.modules.push.model.PushMessage;

@API
public class NotificationActionsReceiver extends BroadcastReceiver
{
    /**
     * Stays null when loadClientCreator returns nothing; in that case every click falls through to
     * the SDK-built intent.
     */
    private static NotificationClientCreator notificationClientCreator ;

    /**
     * Loading happens only while the field is null, so a null result leads to another load attempt
     * on the next broadcast.
     */
    private static void initClientCreator( Context context ) {
        if( notificationClientCreator == null){
            notificationClientCreator = NotificationIntents.loadClientCreator(context);
            if(notificationClientCreator!=null) {
                com.ad4screen.sdk.Log.info("NotificationActionsReceiver|Use client notification creator class");
            }
        }
    }

    public void onReceive(final Context context, Intent intent)
    {
        initClientCreator(context);
        // The status bar is closed before the payload checks, so it is closed even for broadcasts
        // that are then ignored.
        closeSystemDialogs(context);
        Bundle mainBundle = intent.getExtras();
        // Broadcasts whose extras lack the payload bundle are dropped without further work.
        if (mainBundle == null || !mainBundle.containsKey("com.ad4screen.sdk.extra.GCM_PAYLOAD"))
        {
            return;
        }
        mainBundle = mainBundle.getBundle("com.ad4screen.sdk.extra.GCM_PAYLOAD");
    	String action = intent.getAction();
    	try
		{
			// A payload that cannot be parsed throws PushMessageException, which is logged below.
			// In that case no activity is opened and the notification stays in place.
			PushMessage pushMessage = new PushMessage(context, mainBundle);
			if ("com.ad4screen.sdk.notification.action.CLICK".equals(action))
			{
				// Click on notification or button
                openNotificationTarget(context, pushMessage);

				// Removal comes after the launch, and it is skipped only when the payload sets
				// a4sdestructive to false.
				if (isDestructive(pushMessage))
				{
				   removeNotification(context, pushMessage);
				} else {
                    com.ad4screen.sdk.Log.info("NotificationActionsReceiver|notification is not destructive, keep it");
                }
			}
			else
			{
				com.ad4screen.sdk.Log.warn("NotificationActionsReceiver|Action for notification unknown, click ignored");
			}
		}
		catch (PushMessage.PushMessageException e)
		{
			com.ad4screen.sdk.Log.internal("NotificationActionsReceiver|Error during notification parsing", e);
		}
    }


    /**
     * Opens the activities targeted by the clicked notification or button and tracks the click
     */
    private void openNotificationTarget(Context context, PushMessage pushMessage)
    {
        String notificationTarget = pushMessage.getNotificationTarget();
        Intent intentNotif = null;
        Intent[] intentsNotif = null;

        if(notificationClientCreator!=null){
            if(pushMessage.isButtonAction()){
                // For a button click, the field after the first '#' is the button index; for
                // example, a target "x#2" gives index 2.
                String[] targets = notificationTarget.split("#");
                int buttonIndex = Integer.parseInt(targets[1]);
                // A task stack builder from the client creator wins; a single button intent is
                // requested only when it returns null.
                TaskStackBuilder taskStackBuilder = notificationClientCreator.getTaskStackBuilderForButton(context, buttonIndex, pushMessage.getCustomPayload() );
                if(taskStackBuilder==null){
                    intentNotif = notificationClientCreator.getIntentForButton(context, buttonIndex, pushMessage.getCustomPayload());
                }
                else {
                    intentsNotif = taskStackBuilder.getIntents();
                }
            }
            else{
                // Same precedence as for buttons: first the task stack, then the main intent.
                TaskStackBuilder taskStackBuilder = notificationClientCreator.getTaskStackBuilder(context, pushMessage.getCustomPayload() );
                if(taskStackBuilder == null){
                    intentNotif = notificationClientCreator.getMainIntent(context, pushMessage.getCustomPayload());
                }
                else {
                    intentsNotif = taskStackBuilder.getIntents();
                }
            }
        }


        // A non-null intent array exists only when a client creator supplied a task stack builder.
        if(intentsNotif != null){
            com.ad4screen.sdk.Log.debug("NotificationActionsReceiver|start back stack activities");
            try {
                context.startActivities(intentsNotif);
            }
            catch (RuntimeException e) {
                // A failure to start the stack is logged instead of propagated, so onReceive still
                // goes on to the destructive check.
                com.ad4screen.sdk.Log.error("NotificationActionsReceiver||exception: " + e.getMessage());
            }

        } else {
            // intentNotif is null here when there is no client creator or when it returned no
            // intent; launchIntent then relies on buildTargetIntent to choose the target.
            launchIntent(context,pushMessage,intentNotif);
        }
	}

	private boolean isDestructive(PushMessage pushMessage)
	{
		// A missing flag defaults to true, so notifications are removed unless the custom payload
		// explicitly sets it to false.
		return pushMessage.getCustomPayload().getBoolean("a4sdestructive", true);
	}

	private void removeNotification(Context context, PushMessage pushMessage)
	{
	    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        com.ad4screen.sdk.Log.debug("NotificationActionsReceiver|removeNotification systemId: " + pushMessage.getSystemId());
        // The cancel uses the system id stored in the message, which must match the id the
        // notification was posted with.
        manager.cancel(pushMessage.getSystemId());
	}

    /**
     * Close the status bar
     */
    private void closeSystemDialogs(Context context)
    {
       Intent i = new Intent( Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
       context.sendBroadcast(i);
    }

    private void launchIntent( Context context, PushMessage pushMessage, Intent notificationTarget){
        // The click is tracked before the intent is built, so it is recorded even when no intent
        // results.
        EventTracker.getInstance(context).trackNotificationClick( pushMessage.getTrackingParams() );
        Intent intent = NotificationIntents.buildTargetIntent(context, pushMessage,notificationTarget);
        // buildTargetIntent may return null, in which case no activity is started.
        if( intent!=null){
            context.startActivity(intent);
        }
    }
}
