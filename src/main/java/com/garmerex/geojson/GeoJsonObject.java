package com.garmerex.geojson;

import java.io.Serializable;

/**
 * Base of the GeoJSON shapes. Shapes are Java-serialized inside SmartWatchAlert, so they hold
 * only serializable coordinates.
 */
public abstract class GeoJsonObject implements Serializable {
}
