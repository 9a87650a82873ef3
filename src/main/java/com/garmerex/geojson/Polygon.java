package com.garmerex.geojson;

/**
 * Linear rings of positions (longitude, latitude): the outer ring first, then any holes.
 */
public class Polygon extends GeoJsonObject {
    private final double[][][] coordinates;

    public Polygon(double[][]... rings) {
        this.coordinates = rings;
    }

    public double[][][] getCoordinates() {
        return coordinates;
    }
}
