/*
 * Registers a notification channel with the id easyListeningChannel and default importance when
 * the application object is created, which happens before any activity or service of the process
 * runs.
 */
package com.jalbevex.easylistening;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

@SuppressWarnings("ALL")

public class App extends Application {

    private void createNotificationChannel() {
        // Notification channels exist only from Android O onward, so older versions skip this and
        // create nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel("easyListeningChannel",
                    "EasyListening Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            NotificationManager manager= getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();

        createNotificationChannel();

    }
}
