package com.velrinor;

/**
 * The length of a track's content, as its resolved location reports it.
 */
public class ResolvedItem
{
    public final int contentLength;

    public ResolvedItem(int contentLength)
    {
        this.contentLength = contentLength;
    }
}
