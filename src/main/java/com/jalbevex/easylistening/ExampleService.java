/*
 * Runs as a foreground service behind a persistent notification. onStartCommand builds the
 * notification and promotes the service under id 1. START_NOT_STICKY keeps the system from
 * restarting it after it is killed. onBind returns null, so clients cannot bind to it.
 */
package com.jalbevex.easylistening;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Keeps the app in the foreground while it runs, with a notification on the channel that App
 * registers. Its text is the "inputExtra" that MainActivity starts it with.
 */
public class ExampleService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new NotificationCompat.Builder(this, "easyListeningChannel")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(intent.getStringExtra("inputExtra"))
                .setSmallIcon(R.drawable.ic_notification)
                .build();
        startForeground(1, notification);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
