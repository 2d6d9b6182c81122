/*
 * Stand-in for the expansion downloader library's DownloaderService (the library is not served).
 * Started, it fetches the download URL through a licence check with the licensing stand-in, whose
 * licence server always refuses: it reports STATE_FETCHING_URL, then STATE_FAILED_UNLICENSED.
 * No download server is reached. Each state it reaches updates its one notification, which opens
 * the PendingIntent it was started with when tapped. Bound, it hands out its Messenger, which takes
 * the client's messenger, pause, continue and the download flags.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

public abstract class DownloaderService extends Service {
    private static final String NOTIFICATION_CHANNEL = "download";
    private static final int NOTIFICATION_ID = 1;

    private int state = IDownloaderClient.STATE_IDLE;
    private int flags = 0;
    private Messenger client;
    private PendingIntent notificationClient;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
                    setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                    fetchDownloadUrl();
                    break;
                case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
                    flags = msg.arg1;
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                    client = msg.replyTo;
                    setState(state);
                    break;
            }
        }
    });

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        notificationClient = intent.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT);
        fetchDownloadUrl();
        return START_NOT_STICKY;
    }

    private void fetchDownloadUrl() {
        setState(IDownloaderClient.STATE_FETCHING_URL);
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        ServerManagedPolicy policy = new ServerManagedPolicy(this, new AESObfuscator(getSALT(), getPackageName(), deviceId));
        new LicenseChecker(this, policy, getPublicKey()).checkAccess(new LicenseCheckerCallback() {
            @Override
            public void allow(int reason) {
                // The URL would come with the licence response; there is no download server here.
                setState(IDownloaderClient.STATE_FAILED_FETCHING_URL);
            }

            @Override
            public void dontAllow(int reason) {
                setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
            }

            @Override
            public void applicationError(int errorCode) {
                setState(IDownloaderClient.STATE_FAILED_FETCHING_URL);
            }
        });
    }

    /**
     * Keeps the state, updates the notification and sends the state to the client, once one has
     * registered.
     */
    private void setState(int newState) {
        state = newState;
        updateNotification();
        if (client != null) {
            try {
                client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, newState, 0));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void updateNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        CharSequence label = getApplicationInfo().loadLabel(getPackageManager());
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, label, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(label)
                .setContentIntent(notificationClient);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
