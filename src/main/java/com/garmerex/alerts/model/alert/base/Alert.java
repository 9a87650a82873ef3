/*
 * Holds one received alert as plain fields with getters and setters: id and text, a category
 * number, two GeoJSON shapes (a marker and a region), and a nested holder whose expiry stays
 * unparsed text.
 */
package com.garmerex.alerts.model.alert.base;

import com.garmerex.geojson.GeoJsonObject;

/**
 * An alert as the phone receives it.
 */
public class Alert {
    private String id;
    private String description;
    /**
     * Any int is accepted without a check, so a number with no entry in AlertConstants, such as
     * 99, can be stored here.
     */
    private int category;
    private GeoJsonObject marker;
    private GeoJsonObject region;
    /**
     * Stays null unless set, so code that reads getTimestamps().getExpires() needs it set first,
     * as the tests do.
     */
    private Timestamps timestamps;

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    /**
     * Key of AlertConstants.getCategories().
     */
    public int getCategory() {
        return category;
    }
    public void setCategory(int category) {
        this.category = category;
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
    public Timestamps getTimestamps() {
        return timestamps;
    }
    public void setTimestamps(Timestamps timestamps) {
        this.timestamps = timestamps;
    }

    /**
     * Only carries the expiry string; nothing in this class parses or validates it.
     */
    public static class Timestamps {
        /**
         * The expiry as text, in the form yyyy-MM-dd'T'HH:mm:ssZZ.
         */
        private String expires;

        public String getExpires() {
            return expires;
        }
        public void setExpires(String expires) {
            this.expires = expires;
        }
    }
}
