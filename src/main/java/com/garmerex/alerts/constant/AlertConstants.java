/*
 * Maps each alert category number to its display name in one static table, filled once when the
 * class loads; getCategories hands out that same shared instance rather than a copy.
 */
package com.garmerex.alerts.constant;

import android.util.SparseArray;

/**
 * The alert categories, keyed as Alert.getCategory(), with their names.
 */
public class AlertConstants {
    private static final SparseArray<String> CATEGORIES = new SparseArray<>();

    static {
        CATEGORIES.put(1, "Weather alerts");
        CATEGORIES.put(2, "Flood alerts");
        CATEGORIES.put(3, "Fire alerts");
        CATEGORIES.put(4, "Earthquake alerts");
        CATEGORIES.put(5, "Tsunami alerts");
    }

    public static SparseArray<String> getCategories() {
        return CATEGORIES;
    }
}
