/*
 * Checks SmartWatchAlert under Robolectric. It covers how the constructor fills fields from an
 * Alert, including the fallbacks for an unknown category and for a missing or unreadable expiry.
 * It also covers when an alert counts as active, the byte round trip with null for foreign or
 * malformed input, and storage through ORMLite. The alert helper builds one Alert that each test
 * varies only by category and expiry text.
 */
package com.garmerex.sharedclasses.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.garmerex.alerts.model.alert.base.Alert;
import com.garmerex.geojson.GeoJsonObject;
import com.garmerex.geojson.Point;
import com.garmerex.geojson.Polygon;
import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.table.TableUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SmartWatchAlertTest {
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, the margin the tests expect to be added to
     * each expiry.
     */
    private static final long DAY = 24 * 60 * 60 * 1000;

    /** A shape from outside the allowed GeoJSON package. */
    static class ForeignShape extends GeoJsonObject {
    }

    private static Alert alert(int category, String expires) {
        Alert alert = new Alert();
        alert.setId("alert-1");
        alert.setDescription("River levels rising");
        alert.setCategory(category);
        alert.setMarker(new Point(174.77, -41.29));
        alert.setRegion(new Polygon(new double[][]{{174.7, -41.3}, {174.8, -41.3}, {174.8, -41.2}, {174.7, -41.3}}));
        alert.setTimestamps(new Alert.Timestamps());
        alert.getTimestamps().setExpires(expires);
        return alert;
    }

    /**
     * Compares the coordinates by value rather than by identity; a delta of zero requires every
     * double to match exactly.
     */
    private static void assertSameShapes(SmartWatchAlert expected, SmartWatchAlert actual) {
        assertArrayEquals(((Point) expected.getMarker()).getCoordinates(), ((Point) actual.getMarker()).getCoordinates(), 0);
        assertArrayEquals(((Polygon) expected.getRegion()).getCoordinates(), ((Polygon) actual.getRegion()).getCoordinates());
    }

    @Test
    public void fromAlertTakesCategoryAndExpiry() {
        Alert alert = alert(2, "2026-12-20T10:00:00+0100");
        // This value and the later currentTimeMillis bracket the construction, so created must be
        // a time taken inside the constructor.
        long before = System.currentTimeMillis();
        SmartWatchAlert watchAlert = new SmartWatchAlert(alert);

        assertEquals("alert-1", watchAlert.getIdentifier());
        assertEquals("River levels rising", watchAlert.getBody());
        assertEquals("Flood alerts", watchAlert.getTitle());
        assertEquals("Flood alerts", watchAlert.getIconPath());
        // assertSame: the shapes are shared with the Alert, not copied.
        assertSame(alert.getMarker(), watchAlert.getMarker());
        assertSame(alert.getRegion(), watchAlert.getRegion());
        assertTrue(watchAlert.getCreated() >= before && watchAlert.getCreated() <= System.currentTimeMillis());
        // 2026-12-20T09:00:00Z plus one day.
        assertEquals(1797757200000L + DAY, watchAlert.getExpires());
    }

    @Test
    public void unknownCategoryAndMissingOrUnreadableExpiry() {
        // Both a null expiry and text that cannot be parsed must fall back to now plus one day,
        // checked within the window around construction.
        for (String expires : new String[]{null, "next Tuesday"}) {
            long before = System.currentTimeMillis();
            // Category 99 has no entry in AlertConstants, so the title falls back to Unknown
            // alerts.
            SmartWatchAlert watchAlert = new SmartWatchAlert(alert(99, expires));
            assertEquals("Unknown alerts", watchAlert.getTitle());
            assertTrue(watchAlert.getExpires() >= before + DAY && watchAlert.getExpires() <= System.currentTimeMillis() + DAY);
        }
    }

    @Test
    public void watchAlertIsInactiveUntilItExpiresInTheFuture() {
        // An alert built directly starts inactive; isActive is true only while expires lies after
        // the current time, tried one minute ahead and one millisecond behind.
        SmartWatchAlert watchAlert = new SmartWatchAlert("Evacuate now", "Tsunami alerts", "tsunami", 7);
        assertFalse(watchAlert.isActive());
        watchAlert.setExpires(System.currentTimeMillis() + 60_000);
        assertTrue(watchAlert.isActive());
        watchAlert.setExpires(System.currentTimeMillis() - 1);
        assertFalse(watchAlert.isActive());
    }

    @Test
    public void bytesRoundTripAndForeignOrNonAlertBytesGiveNull() throws Exception {
        SmartWatchAlert watchAlert = new SmartWatchAlert(alert(4, "2026-12-20T10:00:00+0000"));
        SmartWatchAlert received = SmartWatchAlert.setByteArray(watchAlert.getBytesArray());
        assertEquals(watchAlert.getIdentifier(), received.getIdentifier());
        assertEquals(watchAlert.getExpires(), received.getExpires());
        assertSameShapes(watchAlert, received);

        // The subclass still serializes, but reading it back must give null instead of the alert.
        watchAlert.setMarker(new ForeignShape());
        assertNull(SmartWatchAlert.setByteArray(watchAlert.getBytesArray()));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A valid serialized stream that holds a String rather than a SmartWatchAlert must also
        // give null.
        new ObjectOutputStream(bytes).writeObject("not an alert");
        assertNull(SmartWatchAlert.setByteArray(bytes.toByteArray()));
        // Three bytes carry no Java serialization header, so malformed input must give null rather
        // than throw.
        assertNull(SmartWatchAlert.setByteArray(new byte[]{1, 2, 3}));
    }

    @Test
    public void storedInAlertTableAndReadBack() throws Exception {
        // In-memory database holding a table built from SmartWatchAlert's own mapping.
        AndroidConnectionSource connectionSource = new AndroidConnectionSource(SQLiteDatabase.create(null));
        TableUtils.createTable(connectionSource, SmartWatchAlert.class);
        Dao<SmartWatchAlert, Integer> dao = DaoManager.createDao(connectionSource, SmartWatchAlert.class);
        SmartWatchAlert watchAlert = new SmartWatchAlert(alert(3, "2026-12-20T10:00:00+0000"));

        dao.create(watchAlert);
        SmartWatchAlert stored = dao.queryForId(watchAlert.getId());

        // The mapping fixes the table name instead of deriving it from the class name.
        assertEquals("alert_table", dao.getTableName());
        assertEquals("Fire alerts", stored.getTitle());
        assertEquals(watchAlert.getExpires(), stored.getExpires());
        // The shapes survive storage as well, compared by value.
        assertSameShapes(watchAlert, stored);
        connectionSource.close();
    }
}
