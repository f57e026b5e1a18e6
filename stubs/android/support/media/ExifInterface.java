package android.support.media;

import java.io.IOException;

/**
 * Stand-in of the Android Support library's ExifInterface (com.android.support:exifinterface, not served by Maven
 * Central), for the subsampling image view, which reads a picture's EXIF orientation through it. Reads the tags with
 * the framework's own android.media.ExifInterface.
 */
public class ExifInterface {
    private final android.media.ExifInterface exif;

    public ExifInterface(String filename) throws IOException {
        exif = new android.media.ExifInterface(filename);
    }

    public int getAttributeInt(String tag, int defaultValue) {
        return exif.getAttributeInt(tag, defaultValue);
    }
}
