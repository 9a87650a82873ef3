/*
 * Runs the app end to end on Robolectric's simulated device and prints each stage. It fakes a
 * flash camera, starts the alarm and the strobe through the ToolkitManager singleton, and taps the
 * alarm notification's Stop action. It then builds a SmartWatchAlert from an Alert, passes it
 * through its byte form, and stores it in an in-memory ORMLite table, printing what survives each
 * step.
 */
package com.garmerex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import com.garmerex.alerts.model.alert.base.Alert;
import com.garmerex.geojson.Point;
import com.garmerex.geojson.Polygon;
import com.garmerex.sharedclasses.model.SmartWatchAlert;
import com.garmerex.util.disastertoolkit.Toolkit;
import com.garmerex.util.disastertoolkit.ToolkitManager;
import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.table.TableUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;

/**
 * The app's part, run on Robolectric's device: mvn -B -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        // The device: a camera with a flash, and a media player that plays any sound.
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        ((ShadowCameraCharacteristics) Shadow.extract(flash)).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // Without a camera that reports a flash, FlashLight finds no camera id and the strobe
        // never reaches a torch.
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", flash);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());

        ToolkitManager toolkit = ToolkitManager.getInstance();
        // Set before initialise; with a target, the alarm notification carries the Stop action
        // that the tap below relies on.
        toolkit.setTargetIntent(new Intent(Intent.ACTION_MAIN).setPackage(app.getPackageName()));
        toolkit.initialise(app);
        toolkit.getAlarm().start();
        toolkit.getFlashLight().turnOnStrobe();
        printNotifications("After starting the alarm and the strobe");
        Notification.Action stop = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(Toolkit.ALARM.getNotificationId()).actions[0];
        System.out.println("Tapping " + stop.title + " on the alarm notification");
        stop.actionIntent.send();
        // send only queues the intent; idling the main looper delivers it, so the alarm has
        // stopped before the next print.
        shadowOf(Looper.getMainLooper()).idle();
        printNotifications("After the tap");

        Alert alert = new Alert();
        alert.setId("flood-2026-001");
        alert.setDescription("Heavy rain: flooding likely in low-lying areas");
        // Category 2 is Flood alerts in AlertConstants, which becomes the watch alert's title.
        alert.setCategory(2);
        alert.setMarker(new Point(174.77, -41.29));
        // The ring ends on its first position, which closes the ring as GeoJSON requires.
        alert.setRegion(new Polygon(new double[][]{{174.7, -41.3}, {174.8, -41.3}, {174.8, -41.2}, {174.7, -41.3}}));
        alert.setTimestamps(new Alert.Timestamps());
        alert.getTimestamps().setExpires("2026-12-20T18:00:00+1300");
        // Per the tests, this takes the id, the description, the category name and the same shape
        // objects, and sets the expiry one day after the parsed expiry time.
        SmartWatchAlert watchAlert = new SmartWatchAlert(alert);
        print("Made from the alert", watchAlert);
        byte[] bytes = watchAlert.getBytesArray();
        // Rebuilds the alert from its serialized bytes, as the watch would; the tests show it
        // returns null for bytes that do not hold a SmartWatchAlert.
        SmartWatchAlert received = SmartWatchAlert.setByteArray(bytes);
        print("Received on the watch from " + bytes.length + " bytes", received);

        // Passing null to SQLiteDatabase.create opens an in-memory database, which goes away when
        // the connection source closes.
        AndroidConnectionSource connectionSource = new AndroidConnectionSource(SQLiteDatabase.create(null));
        TableUtils.createTable(connectionSource, SmartWatchAlert.class);
        Dao<SmartWatchAlert, Integer> dao = DaoManager.createDao(connectionSource, SmartWatchAlert.class);
        dao.create(received);
        print("Read back from " + dao.getTableName() + " row " + received.getId(), dao.queryForId(received.getId()));
        connectionSource.close();
    }

    private void printNotifications(String when) {
        System.out.println(when + ":");
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("  " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    private static void print(String step, SmartWatchAlert alert) {
        System.out.println(step + ": " + alert.getIdentifier() + ", " + alert.getTitle() + ", " + alert.getBody()
                + ", expires " + new java.util.Date(alert.getExpires()) + ", marker " + Arrays.toString(((Point) alert.getMarker()).getCoordinates())
                + ", region " + Arrays.deepToString(((Polygon) alert.getRegion()).getCoordinates()));
    }
}
