/*
 * Keeps one process-wide manager that turns alarm and flashlight state changes into ongoing
 * notifications, one per toolkit item, and stops items from those notifications. initialise must
 * run first: it captures the application context, creates the notification channel on Android O
 * and later, and builds the Alarm and FlashLight with this manager as their listener. Their
 * callbacks call displayNotification and removeNotification, which use mToggledToolkits so each
 * notification is posted or cancelled once. A notification's stop action broadcasts
 * STOP_INTENT_NAME with the toolkit as an extra, and ToolkitBroadcastReceiver maps it back to
 * stopping the alarm, flashlight or strobe on the singleton.
 */
package com.garmerex.util.disastertoolkit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicReference;

public class ToolkitManager implements FlashLight.Listener, Alarm.Listener {
    public static final String NOTIFICATION_CHANNEL_ID = "disaster_toolkit_notification_channel";
    public static final String NOTIFICATION_CHANNEL_NAME = "Disaster Toolkit";
    public static final String STOP_INTENT_NAME = "com.garmerex.hzd.toolkit";
    public static final String STOP_INTENT_TOOLKIT_KEY = "toolkit";
    private static final AtomicReference<ToolkitManager> instance = new AtomicReference<>();
    /**
     * Toolkit items whose notification is currently posted; it makes repeated display or remove
     * calls for the same item no-ops.
     */
    private EnumSet<Toolkit> mToggledToolkits = EnumSet.noneOf(Toolkit.class);
    private Intent mTargetIntent;
    /**
     * Format string whose one %s receives the lower-cased toolkit title; a replacement with more
     * than one %s would make String.format throw for lack of arguments.
     */
    private String mCurrentlyRunningText = "Toolkit %s is currently running";
    private String mStopText = "Stop";
    private String mTapToStopText = "Tap to stop.";
    /**
     * Read only when initialise first creates the Alarm, so setAlarmSound has no effect once the
     * Alarm exists.
     */
    private int mAlarmSound = R.raw.alarm;
    private Context mContext;
    private Alarm mAlarm;
    private FlashLight mFlashLight;

    public static ToolkitManager getInstance() {
        ToolkitManager toolkitManager = instance.get();

        // The unlocked read serves the common case; the second read inside the lock catches a
        // manager set by another thread between the first read and taking the lock, so concurrent
        // first calls build only one instance.
        if (toolkitManager == null) {
            synchronized (instance) {
                toolkitManager = instance.get();
                if (toolkitManager == null) {
                    toolkitManager = new ToolkitManager();
                    instance.set(toolkitManager);
                }
            }
        }

        return toolkitManager;
    }

    private ToolkitManager() {
    }

    public Intent getTargetIntent() {
        return mTargetIntent;
    }

    public void setTargetIntent(Intent mTargetIntent) {
        this.mTargetIntent = mTargetIntent;
    }

    public String getCurrentlyRunningText() {
        return mCurrentlyRunningText;
    }

    public void setCurrentlyRunningText(String mCurrentlyRunningText) {
        this.mCurrentlyRunningText = mCurrentlyRunningText;
    }

    public String getStopText() {
        return mStopText;
    }

    public void setStopText(String mStopText) {
        this.mStopText = mStopText;
    }

    public String getTapToStopText() {
        return mTapToStopText;
    }

    public void setTapToStopText(String mTapToStopText) {
        this.mTapToStopText = mTapToStopText;
    }

    public Alarm getAlarm() {
        return mAlarm;
    }

    public int getAlarmSound() {
        return mAlarmSound;
    }

    public void setAlarmSound(int mAlarmSound) {
        this.mAlarmSound = mAlarmSound;
    }

    public FlashLight getFlashLight() {
        return mFlashLight;
    }

    /**
     * Can be called again: the context is replaced and channel creation reruns, but an existing
     * Alarm and FlashLight are kept, still built with the earlier context.
     */
    public void initialise(Context context) {
        // Keeping the application context rather than the caller's keeps the static singleton from
        // holding a short-lived context such as an activity.
        mContext = context.getApplicationContext();
        createNotificationChannel();

        if (mAlarm == null) {
            mAlarm = new Alarm(mContext, mAlarmSound);
            mAlarm.addListener(this);
        }

        if (mFlashLight == null) {
            mFlashLight = new FlashLight(mContext);
            mFlashLight.addListener(this);
        }
    }

    private void createNotificationChannel() {
        // Channels exist only from Android O; earlier versions post notifications without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    NOTIFICATION_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = mContext.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    @Override
    public void onAlarmStateChanged(boolean active) {
        if (active) {
            displayNotification(Toolkit.ALARM);
        } else {
            removeNotification(Toolkit.ALARM);
        }
    }

    @Override
    public void onFlashlightStateChanged(boolean strobeOn, boolean flashLightOn) {
        if (strobeOn) {
            displayNotification(Toolkit.STROBE);
            removeNotification(Toolkit.FLASH_LIGHT);
        } else if (flashLightOn) {
            displayNotification(Toolkit.FLASH_LIGHT);
            removeNotification(Toolkit.STROBE);
        } else {
            removeNotification(Toolkit.STROBE);
            removeNotification(Toolkit.FLASH_LIGHT);
        }
    }

    public void displayNotification(Toolkit toolkit) {
        // Don't do anything if this is already active
        if (!mToggledToolkits.add(toolkit)) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                mContext,
                NOTIFICATION_CHANNEL_ID
        );
        builder.setContentTitle(toolkit.getTitle());
        // With the default text and a title of "Strobe" this reads "Toolkit strobe is currently
        // running".
        builder.setContentText(String.format(mCurrentlyRunningText, toolkit.getTitle().toLowerCase()));
        builder.setSmallIcon(toolkit.getNotificationIcon());
        builder.setOngoing(true);

        // Create action to stop the toolkit item
        Intent broadcastIntent = new Intent(STOP_INTENT_NAME);
        // Naming this package limits delivery of the stop broadcast to receivers inside the app.
        broadcastIntent.setPackage(mContext.getPackageName());
        broadcastIntent.putExtra(STOP_INTENT_TOOLKIT_KEY, toolkit);

        // The notification id doubles as the request code, giving each toolkit its own
        // PendingIntent; FLAG_CANCEL_CURRENT replaces one left from an earlier posting so the
        // extra matches this toolkit.
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(mContext, toolkit.getNotificationId(), broadcastIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Jelly Bean and above with a target intent use an action button, otherwise tapping the notification stops the toolkit item
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mTargetIntent != null) {
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, toolkit.getNotificationId(), mTargetIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(pendingIntent);
            builder.addAction(R.drawable.notif_action_stop, mStopText, stopPendingIntent);
        } else {
            // The tap text is appended before formatting, so the default reads "Toolkit strobe is
            // currently running. Tap to stop." and replaces the text set above; a % in
            // mTapToStopText would be read as a format specifier.
            builder.setContentText(String.format(mCurrentlyRunningText + ". " + mTapToStopText, toolkit.getTitle().toLowerCase()));
            builder.setContentIntent(stopPendingIntent);
        }

        Notification notification = builder.build();
        // Posted under the toolkit's notification id, the same id removeNotification cancels.
        notificationManager.notify(toolkit.getNotificationId(), notification);
    }

    public void removeNotification(Toolkit toolkit) {
        if (!mToggledToolkits.remove(toolkit)) {
            // Don't do anything if the notification has not been triggered yet
            return;
        }

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(toolkit.getNotificationId());
    }

    /**
     * Relies on initialise having run in this process, since getAlarm and getFlashLight return
     * null until it has.
     */
    public static class ToolkitBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(STOP_INTENT_NAME)) {
                // The enum travels as a Serializable extra; a missing or unknown value matches
                // none of the three branches, so nothing is stopped.
                Toolkit toolkit = (Toolkit) intent.getExtras().getSerializable(STOP_INTENT_TOOLKIT_KEY);

                if (toolkit == Toolkit.ALARM) {
                    ToolkitManager.getInstance().getAlarm().stop();
                } else if (toolkit == Toolkit.FLASH_LIGHT) {
                    ToolkitManager.getInstance().getFlashLight().turnOff();
                } else if (toolkit == Toolkit.STROBE) {
                    ToolkitManager.getInstance().getFlashLight().turnOffStrobe();
                }
            }
        }
    }

}
