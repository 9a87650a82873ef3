/*
 * Holds one alert as shown on a watch, stored as a row of the ORMLite table alert_table and also
 * convertible to and from Java serialization bytes. The constructor taking an Alert copies its id,
 * description, category name, marker and region, stamps the creation time and sets an expiry one
 * day after the alert's own expiry, which isActive then compares with the clock. getBytesArray
 * writes the whole object, and setByteArray reads it back through a stream that only resolves this
 * class, the GeoJSON package, java.util types and a fixed set of boxed and numeric java.lang and
 * java.math types.
 */
package com.garmerex.sharedclasses.model;

import com.garmerex.alerts.constant.AlertConstants;
import com.garmerex.alerts.model.alert.base.Alert;
import com.garmerex.geojson.GeoJsonObject;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

@DatabaseTable(tableName = "alert_table")
public class SmartWatchAlert implements Serializable {
    /**
     * ORMLite fills this from the generated key on insert; there is no setter, so a newly built
     * object reports 0 until it has been persisted.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    private int id;
    @DatabaseField(columnName = "body")
    String body = "";
    @DatabaseField(columnName = "identifier")
    String identifier = "";
    @DatabaseField(columnName = "title")
    String title = "";
    @DatabaseField(columnName = "icon_path")
    String iconPath = "";
    /**
     * Set only by the four-argument constructor or the setter; the Alert constructor leaves it at
     * 0.
     */
    @DatabaseField(columnName = "notification_id")
    int notificationId = 0;
    /**
     * Epoch milliseconds; the default of 0 makes isActive return false.
     */
    @DatabaseField(columnName = "expires")
    long expires = 0;
    @DatabaseField(columnName = "created")
    long created = 0;
    /**
     * Stored as a serialized blob, so the GeoJsonObject and everything it references must be
     * Serializable.
     */
    @DatabaseField(columnName = "marker", persisted = true, dataType = DataType.SERIALIZABLE)
    GeoJsonObject marker;
    @DatabaseField(columnName = "region", persisted = true, dataType = DataType.SERIALIZABLE)
    GeoJsonObject region;


    public int getId() {
        return id;
    }
    public SmartWatchAlert() {
    }
    /**
     * Title and icon path come from the same category lookup with "Unknown alerts" as the second
     * argument, so both fields hold the same string; created is the construction time, not a time
     * taken from the alert.
     */
    public SmartWatchAlert(Alert alert) {
        this.identifier = alert.getId();
        this.body = alert.getDescription();
        this.title = AlertConstants.getCategories().get(alert.getCategory(), "Unknown alerts");
        this.iconPath = AlertConstants.getCategories().get(alert.getCategory(), "Unknown alerts");
        this.expires = getExpiry(alert);
        this.created = System.currentTimeMillis();
        this.marker = alert.getMarker();
        this.region = alert.getRegion();
    }
    /**
     * Leaves identifier empty and expires at 0, so an alert built this way stays inactive until
     * setExpires is called.
     */
    public SmartWatchAlert(String body, String title, String iconPath, int notificationId) {
        this.body = body;
        this.title = title;
        this.iconPath = iconPath;
        this.notificationId = notificationId;
        this.created = System.currentTimeMillis();
    }
    public String getBody() {
        return body;
    }
    public void setBody(String body) {
        this.body = body;
    }
    public String getIdentifier() {
        return identifier;
    }
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getIconPath() {
        return iconPath;
    }
    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }
    public int getNotificationId() {
        return notificationId;
    }
    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }
    public long getExpires() {
        return expires;
    }
    public void setExpires(long expires) {
        this.expires = expires;
    }
    public GeoJsonObject getMarker() {
        return marker;
    }
    public void setMarker(GeoJsonObject marker) {
        this.marker = marker;
    }
    public GeoJsonObject getRegion() {
        return region;
    }
    public void setRegion(GeoJsonObject region) {
        this.region = region;
    }
    public long getCreated() {
        return created;
    }
    /**
     * Serializes the whole object, including marker and region; an IOException is printed and an
     * empty array is returned instead of throwing, so callers must treat a zero-length result as
     * failure.
     */
    public byte[] getBytesArray() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutput out;
        try {
            out = new ObjectOutputStream(bos);
            out.writeObject(this);
            out.flush();
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bos.close();
            } catch (Exception ignored) {
            }
        }
        return "".getBytes();
    }
    /**
     * Reverse of getBytesArray; returns null on any failure, including a class rejected by
     * isAllowedClass, bytes that are not a serialization stream, or an allowed top-level object
     * that is not a SmartWatchAlert, since the failed cast is caught too.
     */
    public static SmartWatchAlert setByteArray(byte[] data) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        ObjectInput in = null;
        try {
            in = new ObjectInputStream(stream) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!isAllowedClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in alert data");
                    }
                    return super.resolveClass(desc);
                }
            };
            return (SmartWatchAlert) in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex) {
                // ignore close exception
            }
        }
        return null;
    }
    private static boolean isAllowedClass(String name) {
        // Array descriptors arrive in JVM form: for "[[Ljava.lang.String;" this loop strips both
        // brackets, the next step removes the L and ;, and java.lang.String then matches; a single
        // letter left over, as from "[I", is a primitive array and is accepted.
        while (name.startsWith("[")) {
            name = name.substring(1);
        }
        if (name.startsWith("L") && name.endsWith(";")) {
            name = name.substring(1, name.length() - 1);
        } else if (name.length() == 1) {
            return true;
        }
        String geoJsonName = GeoJsonObject.class.getName();
        // The prefix keeps its trailing dot, so subpackages of the GeoJSON package match but a
        // sibling package whose name merely starts the same way does not.
        String geoJsonPackage = geoJsonName.substring(0, geoJsonName.lastIndexOf('.') + 1);
        return name.equals(SmartWatchAlert.class.getName())
                || name.startsWith(geoJsonPackage)
                || name.startsWith("java.util.")
                || name.equals("java.lang.String")
                || name.equals("java.lang.Number")
                || name.equals("java.lang.Integer")
                || name.equals("java.lang.Long")
                || name.equals("java.lang.Double")
                || name.equals("java.lang.Float")
                || name.equals("java.lang.Short")
                || name.equals("java.lang.Byte")
                || name.equals("java.lang.Boolean")
                || name.equals("java.lang.Character")
                || name.equals("java.lang.Enum")
                || name.equals("java.math.BigDecimal")
                || name.equals("java.math.BigInteger");
    }
    /**
     * True only while the current time is strictly before expires.
     */
    public boolean isActive() {
        return expires > System.currentTimeMillis();
    }
    /**
     * A new formatter per call means no formatter state is shared between calls; any failure,
     * whether unparsable text or an exception from the getTimestamps chain, falls back to now plus
     * one day.
     */
    private long getExpiry(Alert alert) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZ");
        try {
            Date date = dateFormat.parse(alert.getTimestamps().getExpires());
            // Adds 86,400,000 ms (24*60*60*1000); an expiry parsing to 1,000,000 ms gives
            // 87,400,000 ms.
            return date.getTime() + (24 * 60 * 60 * 1000);
        } catch (Exception e) {
            return  System.currentTimeMillis() + (24 * 60 * 60 * 1000);
        }
    }
}
