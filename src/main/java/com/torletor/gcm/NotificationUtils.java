/*
 * Builds and posts push notifications, with or without a big picture, and plays the notification
 * sound. Both show methods go through getBuilder, which wraps the given intent in a PendingIntent.
 * They then call notify, which creates the channel on API 26 and later and posts under the fixed
 * id. isAppIsInBackground reports whether any foreground process lists this package.
 */
package com.torletor.gcm;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.elvadex.R;
import com.elvadex.TwistApplication;
import com.torletor.utility.HttpUtility;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Tray notifications and the notification sound for pushes. Every notification uses the same id,
 * so a new one replaces the one shown before.
 */
public class NotificationUtils {

    /**
     * The one channel that every notification is posted to.
     */
    private static final String CHANNEL_ID = "twist_notifications";
    /**
     * The fixed id means a new notification replaces the one shown before.
     */
    private static final int NOTIFICATION_ID = 100;

    private Context mContext;

    public NotificationUtils() {
        // Uses the application context so the helper can run where no activity exists.
        this(TwistApplication.getInstance());
    }

    public NotificationUtils(Context context) {
        mContext = context;
    }

    /**
     * Shows title and message; a tap sends the intent to its activity.
     */
    public void showNotificationMessage(String title, String message, String timeStamp, Intent intent) {
        notify(getBuilder(title, message, timeStamp, intent));
    }

    /**
     * Shows the image from imageUrl big under the text, or the text alone when the image cannot be
     * loaded. The image is fetched on the calling thread.
     */
    public void showNotificationMessage(String title, String message, String timeStamp, Intent intent, String imageUrl) {
        // Network I/O on the calling thread, so this overload must not be called on the main
        // thread.
        Bitmap bitmap = getBitmapFromURL(imageUrl);
        if (bitmap == null) {
            showNotificationMessage(title, message, timeStamp, intent);
        } else {
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            bigPictureStyle.setBigContentTitle(title);
            bigPictureStyle.setSummaryText(message);
            bigPictureStyle.bigPicture(bitmap);
            // The same builder as the plain notification, with the picture style added on top.
            notify(getBuilder(title, message, timeStamp, intent).setStyle(bigPictureStyle));
        }
    }

    private NotificationCompat.Builder getBuilder(String title, String message, String timeStamp, Intent intent) {
        // Request code 0 is always used, so each new PendingIntent updates the extras of the
        // previous one.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE was added in API 23, so it is only set from that version on.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The intent must name an activity, since it is wrapped with getActivity.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0, intent, flags);
        return new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.pin)
                .setContentTitle(title)
                .setContentText(message)
                .setWhen(Long.parseLong(timeStamp))
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true);
    }

    private void notify(NotificationCompat.Builder builder) {
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification is only shown on a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does nothing, so calling this before every
            // notify is harmless.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Event updates", NotificationManager.IMPORTANCE_DEFAULT));
        }
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Returns null when the image cannot be fetched or decoded.
     */
    private Bitmap getBitmapFromURL(String strURL) {
        try {
            // The URL is passed through serverUrl first, the same rewrite applied to Volley
            // requests.
            HttpURLConnection connection = (HttpURLConnection) new URL(HttpUtility.serverUrl(strURL)).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // decodeStream returns null for data that is not an image, which the caller treats
            // like a failed fetch.
            return BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void playNotificationSound() {
        try {
            // Errors from creating or starting the player are caught, so a missing sound never
            // blocks the notification.
            MediaPlayer mediaPlayer = MediaPlayer.create(mContext, R.raw.notification);
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when no process of this app runs in the foreground.
     */
    public static boolean isAppIsInBackground(Context context) {
        // Stays true unless a foreground process is found that lists this app's package.
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        // getRunningAppProcesses can return null, which counts as being in the background.
        if (runningProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : processInfo.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            isInBackground = false;
                        }
                    }
                }
            }
        }
        return isInBackground;
    }
}
