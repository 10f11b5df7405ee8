/*
 * Defines the contract for a track exporter. Callers give it a Writer and Android Resources, then
 * pass one trip's summary figures to writeTrack and its fixes to writePoint. close is declared to
 * throw IOException.
 */
package uk.co.zenmezo.ac.gpx;

import android.content.res.Resources;

import java.io.IOException;
import java.io.Writer;
import java.util.TimeZone;

/**
 * Interface to allow various formats for gps track storage and sharing.
 */
public interface TripWriter {
    public void setOutput(Writer output);

    public void setResources(Resources resources);

    public void writeTrack(String name, String comment,
                           long start, long end, TimeZone timezone,
                           float maxKmh, float avgKmh, float movingKmh, float meters,
                           long moving, long stopped,
                           float calories, float mets,
                           float minAlt, float maxAlt) throws IOException;

    /**
     * Coordinates are floats in longitude-then-latitude order, the reverse of the latitude-first
     * GeoPoint construction used in the map overlays.
     */
    public void writePoint(float longitude, float latitude, float altitude, long time) throws IOException;

    public void close() throws IOException;
}
