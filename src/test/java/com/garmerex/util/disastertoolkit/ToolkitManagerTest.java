/*
 * Drives ToolkitManager on Robolectric with a fake flash camera and recorded media players, and
 * checks the notifications it posts as the alarm, flashlight and strobe change state. setUp clears
 * the singleton through reflection so each test gets a fresh manager, and it registers the camera
 * and player fakes before any test calls initialise. Taps on notification intents are replayed by
 * sending them and then idling the main looper, which also runs strobe steps. Later tests swap in
 * app texts, the alarm sound and the target intent, and check that a notification is posted once
 * and cancelled only when the manager showed it.
 */
package com.garmerex.util.disastertoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ToolkitManagerTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = application.getSystemService(NotificationManager.class);
    private final ShadowNotificationManager notifications = shadowOf(notificationManager);
    private final ShadowCameraManager camera = shadowOf(application.getSystemService(CameraManager.class));
    /**
     * Every MediaPlayer the shadow creates, in order; soundPlayed reads the first one.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private ToolkitManager manager;

    @Before
    public void setUp() throws Exception {
        // The singleton outlives a test in Robolectric's sandbox: start each test with a new one.
        Field instance = ToolkitManager.class.getDeclaredField("instance");
        // The field is private, so reflection must open it before it can be cleared.
        instance.setAccessible(true);
        ((AtomicReference<?>) instance.get(null)).set(null);
        manager = ToolkitManager.getInstance();

        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        // Records each player so tests can inspect the one that Alarm.start creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ((ShadowCameraCharacteristics) Shadow.extract(characteristics))
                .set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // Camera "0" reports a flash, so FlashLight's search settles on it and getTorchMode("0")
        // shows the torch.
        camera.addCamera("0", characteristics);
    }

    private Notification notification(Toolkit toolkit) {
        return notifications.getNotification(toolkit.getNotificationId());
    }

    private String text(Toolkit toolkit) {
        // Throws NullPointerException when the toolkit has no notification showing; tests check
        // absence through notification instead.
        return notification(toolkit).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private int soundPlayed() {
        // The raw resource id the first player was created from, which shows which sound the alarm
        // loaded.
        return ((ShadowMediaPlayer) Shadow.extract(players.get(0))).getSourceResId();
    }

    private static void tap(PendingIntent pendingIntent) throws Exception {
        pendingIntent.send();
        // send only queues the intent; idling the main looper delivers it, so assertions made
        // after tap see its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initialiseCreatesChannelAlarmAndFlashLightOnce() {
        manager.initialise(application);
        Alarm alarm = manager.getAlarm();
        FlashLight flashLight = manager.getFlashLight();
        // A second initialise must keep the same Alarm and FlashLight, which assertSame checks
        // below.
        manager.initialise(application);

        assertEquals("Disaster Toolkit",
                notificationManager.getNotificationChannel(ToolkitManager.NOTIFICATION_CHANNEL_ID).getName());
        assertNotNull(alarm);
        assertSame(alarm, manager.getAlarm());
        assertSame(flashLight, manager.getFlashLight());
    }

    @Test
    public void alarmNotificationFollowsTheAlarm() {
        Intent target = new Intent(application, Application.class);
        manager.setTargetIntent(target);
        manager.initialise(application);

        manager.getAlarm().start();
        assertTrue(players.get(0).isPlaying() && players.get(0).isLooping());
        assertEquals(R.raw.alarm, soundPlayed());
        Notification notification = notification(Toolkit.ALARM);
        assertEquals("Alarm", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Toolkit alarm is currently running", text(Toolkit.ALARM));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Stop", notification.actions[0].title.toString());
        // With a target set, tapping the notification body sends that exact Intent.
        assertSame(target, shadowOf(notification.contentIntent).getSavedIntent());

        manager.getAlarm().stop();
        // Stopping the alarm must also cancel its notification.
        assertNull(notification(Toolkit.ALARM));
        assertFalse(players.get(0).isPlaying());

        // With no target, the notification has no Stop action; the tap-to-stop text is appended,
        // and the body sends a broadcast instead.
        manager.setTargetIntent(null);
        manager.getAlarm().start();
        assertEquals("Toolkit alarm is currently running. Tap to stop.", text(Toolkit.ALARM));
        assertNull(notification(Toolkit.ALARM).actions);
        assertTrue(shadowOf(notification(Toolkit.ALARM).contentIntent).isBroadcast());
    }

    @Test
    public void flashLightAndStrobeNotifications() {
        manager.initialise(application);
        FlashLight flashLight = manager.getFlashLight();

        flashLight.turnOn();
        assertTrue(camera.getTorchMode("0"));
        assertNotNull(notification(Toolkit.FLASH_LIGHT));

        flashLight.turnOnStrobe();
        // Runs the first strobe step that turnOnStrobe posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notification(Toolkit.FLASH_LIGHT));
        assertEquals("Toolkit strobe is currently running. Tap to stop.", text(Toolkit.STROBE));
        boolean torch = camera.getTorchMode("0");
        // Advancing by one strobe interval runs exactly one more step, so the torch must have
        // flipped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(!torch, camera.getTorchMode("0"));

        flashLight.turnOffStrobe();
        // A full second of idling would run any strobe step still posted; the torch must stay off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(camera.getTorchMode("0"));
        // Zero means the flashlight and strobe notifications were both cancelled.
        assertEquals(0, notifications.size());
    }

    @Test
    public void stopFromTheNotificationReachesTheReceiver() throws Exception {
        manager.setTargetIntent(new Intent(application, Application.class));
        manager.initialise(application);
        manager.getAlarm().start();
        manager.getFlashLight().turnOnStrobe();

        // Each notification's Stop action must reach the manager's receiver and stop that tool.
        tap(notification(Toolkit.ALARM).actions[0].actionIntent);
        assertFalse(players.get(0).isPlaying());
        tap(notification(Toolkit.STROBE).actions[0].actionIntent);
        assertFalse(camera.getTorchMode("0"));
        assertEquals(0, notifications.size());

        manager.setTargetIntent(null);
        manager.getFlashLight().turnOn();
        // Without a target, tapping the flashlight notification's body turns the torch off.
        tap(notification(Toolkit.FLASH_LIGHT).contentIntent);
        assertFalse(camera.getTorchMode("0"));
        assertEquals(0, notifications.size());
    }

    @Test
    public void appTextsAndSoundAreUsed() {
        // Any resource id passed to setAlarmSound; the test only checks that the player loads this
        // same id.
        int appSound = 0x7f0a0001;
        // %s is filled with the tool's name in lower case, as the expected alarm is on and
        // flashlight is on show.
        manager.setCurrentlyRunningText("%s is on");
        manager.setStopText("Halt");
        manager.setTapToStopText("Tap here.");
        manager.setAlarmSound(appSound);
        manager.setTargetIntent(new Intent(application, Application.class));
        manager.initialise(application);

        manager.getAlarm().start();
        // Cleared before turning on the flashlight, so its notification gets the tap-to-stop text
        // after a space.
        manager.setTargetIntent(null);
        manager.getFlashLight().turnOn();

        assertEquals(appSound, soundPlayed());
        assertEquals("alarm is on", text(Toolkit.ALARM));
        assertEquals("Halt", notification(Toolkit.ALARM).actions[0].title.toString());
        assertEquals("flashlight is on. Tap here.", text(Toolkit.FLASH_LIGHT));
    }

    @Test
    public void notificationsArePostedOnceAndCancelledOnlyWhenShown() {
        manager.initialise(application);
        // Posting the alarm a second time must keep the first text, even though the running text
        // has changed.
        manager.displayNotification(Toolkit.ALARM);
        manager.setCurrentlyRunningText("again %s");
        manager.displayNotification(Toolkit.ALARM);
        assertEquals("Toolkit alarm is currently running. Tap to stop.", text(Toolkit.ALARM));

        // The app's own notification under a toolkit's id stays while that toolkit was never shown.
        notificationManager.notify(Toolkit.STROBE.getNotificationId(),
                new Notification.Builder(application, "app").setSmallIcon(R.drawable.notif_action_stop).build());
        manager.removeNotification(Toolkit.STROBE);
        assertNotNull(notification(Toolkit.STROBE));
    }
}
