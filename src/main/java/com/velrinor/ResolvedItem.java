package com.velrinor;

/**
 * Where a track's URL finally led, and the length of its content.
 */
public class ResolvedItem
{
    public final String url;
    public final int contentLength;

    public ResolvedItem(String url, int contentLength)
    {
        this.url = url;
        this.contentLength = contentLength;
    }
}
