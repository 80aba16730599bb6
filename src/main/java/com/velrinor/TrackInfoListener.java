package com.velrinor;

/**
 * Receives the tag read from a track's file, or null when the file has none.
 */
public interface TrackInfoListener
{
    void onTrackInfo(TrackInfo trackInfo);
}
