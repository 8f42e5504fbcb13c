/*
 * Reads a fixed number of bytes from a stream into a string, or decodes a URL's content into a
 * bitmap and closes the stream afterwards.
 */
package com.lanmelin.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.jetbrains.annotations.NotNull;

public class IOUtil {

    private IOUtil(){}

    public static String getStringFromStream(InputStream inputStream, int length) throws IOException, IllegalArgumentException {

        if (length < 0)
            throw new IllegalArgumentException("length must be at least zero");

        String result = null;

        if (inputStream != null) {

            byte[] buf = new byte[length];

            // Only one read call is made, so a short read leaves the tail of the buffer as zero
            // bytes, and those still become characters below.
            int bytesRead = inputStream.read(buf, 0, length);

            if (bytesRead < length)
                Log.w("IOUtil",
                        "Read " + bytesRead + " bytes, expected " + length);

            StringBuilder stringBuilder = new StringBuilder();

            // No charset decoding is done: each byte is cast straight to one char.
            for (byte b : buf)
                stringBuilder.append((char) b);

            result = stringBuilder.toString();

        }

        return result;
    }

    public static Bitmap readToImage(@NotNull URL url) throws IOException {

        InputStream inputStream = url.openStream();

        try {
            return BitmapFactory.decodeStream(inputStream);
        } finally {
            // Runs even when decoding throws.
            inputStream.close();
        }
    }
}
