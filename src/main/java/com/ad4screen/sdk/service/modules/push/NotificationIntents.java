/*
 * Decides what a notification tap opens. loadClientCreator instantiates the app-supplied
 * NotificationClientCreator named in the manifest meta-data. buildTargetIntent picks the intent to
 * start: an explicit target first, then the message URL, then the app's launch activity.
 */
package com.ad4screen.sdk.service.modules.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.ad4screen.sdk.Log;
import com.ad4screen.sdk.service.modules.push.model.PushMessage;

public final class NotificationIntents {

    public static NotificationClientCreator loadClientCreator(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // metaData is null when the app declares no meta-data, and that case also gives null.
            String className = metaData == null ? null : metaData.getString("com.ad4screen.sdk.notification.CLIENT_CREATOR");
            // The named class needs an accessible no-argument constructor. Any failure, from an
            // unknown class to one that does not implement the interface, is logged and returns
            // null, the same as having no entry.
            return className == null ? null : (NotificationClientCreator) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            Log.internal("NotificationIntents|Cannot load client notification creator", e);
            return null;
        }
    }

    /** The given target, else the message's URL, else the app's launch intent; null when there is none. */
    public static Intent buildTargetIntent(Context context, PushMessage pushMessage, Intent notificationTarget) {
        Intent intent = notificationTarget;
        if (intent == null && pushMessage.getUrl() != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pushMessage.getUrl()));
        }
        if (intent == null) {
            // This can still be null when the package has no launcher activity.
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        if (intent != null) {
            // NEW_TASK allows starting from a non-activity context such as a receiver. When a
            // target is given, the flag is added to that same Intent object.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
