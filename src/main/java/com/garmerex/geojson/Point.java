/*
 * Stores one position as a two-element array, with longitude at index zero and latitude at index
 * one.
 */
package com.garmerex.geojson;

/**
 * A position as longitude, latitude.
 */
public class Point extends GeoJsonObject {
    private final double[] coordinates;

    public Point(double longitude, double latitude) {
        this.coordinates = new double[]{longitude, latitude};
    }

    public double[] getCoordinates() {
        return coordinates;
    }
}
