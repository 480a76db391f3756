package com.ad4screen.sdk.service.modules.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;

/** Implemented and named in its meta-data by the embedding app, to choose what a tap opens. */
public interface NotificationClientCreator {

    /**
     * Each method receives the notification's payload; the button variants also take the tapped
     * button's index.
     */
    TaskStackBuilder getTaskStackBuilder(Context context, Bundle payload);

    Intent getMainIntent(Context context, Bundle payload);

    TaskStackBuilder getTaskStackBuilderForButton(Context context, int buttonIndex, Bundle payload);

    Intent getIntentForButton(Context context, int buttonIndex, Bundle payload);
}
