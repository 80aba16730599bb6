/*
 * Reads the 128-byte ID3v1 block at the end of a file. When the block starts with "TAG", it
 * returns the block's artist and album text and its genre byte as a decimal string; otherwise it
 * returns null.
 */
package com.velrinor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The artist, album and genre number of a file's ID3v1 tag, the last 128 bytes of the file.
 */
public class TrackInfo
{
    private static final int TAG_SIZE = 128;

    public final String artist;
    public final String album;
    public final String genre;

    TrackInfo(String artist, String album, String genre)
    {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * Takes at most length bytes from offset, stopping at the first zero byte. It decodes them as
     * ISO-8859-1 and trims spaces, so "Abc" followed by zeros gives "Abc".
     */
    private static String text(byte[] tag, int offset, int length) throws IOException
    {
        int end = offset;
        while ((end < offset + length) && (tag[end] != 0))
            end++;
        return new String(tag, offset, end - offset, "ISO-8859-1").trim();
    }

    /**
     * Returns null when the file has no tag.
     */
    static TrackInfo read(File file) throws IOException
    {
        final RandomAccessFile in = new RandomAccessFile(file, "r");
        try
        {
            // A file shorter than the tag cannot hold one, and the seek below would otherwise go
            // to a negative position.
            if (in.length() < TAG_SIZE)
                return null;
            final byte[] tag = new byte[TAG_SIZE];
            in.seek(in.length() - TAG_SIZE);
            in.readFully(tag);
            if (!"TAG".equals(new String(tag, 0, 3, "ISO-8859-1")))
                return null;
            // In the ID3v1 layout, after the 3-byte marker and the 30-byte title, artist is bytes
            // 33 to 62 and album is bytes 63 to 92. The genre byte is masked, so 0xFF reads as
            // "255" rather than "-1".
            return new TrackInfo(text(tag, 33, 30), text(tag, 63, 30), String.valueOf(tag[127] & 0xFF));
        }
        finally
        {
            in.close();
        }
    }
}
