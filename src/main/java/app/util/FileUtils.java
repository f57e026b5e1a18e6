/*
 * Groups static file and image helpers. The sample-size calculators pick a power-of-two downscale
 * that fits the GL texture limit, a 100 MB pixel budget and optionally the screen, and the decode
 * methods pass those sizes to BitmapFactory. Copy, move and write helpers mostly create missing
 * parent folders first, and moving falls back to copy-then-delete when a rename fails. The OrThrow
 * variants, readBytesByPath and writeBytesByPath wrap IOException in RuntimeException, while
 * copyFileNio and saveJpegQuality print exceptions and carry on.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.regex.Pattern;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

import org.opencv.core.MatOfInt;

public class FileUtils {

    /**
     * Doubles the sample size until each sampled side is within ViewUtils.getMaxTextureSize() and
     * 4 bytes per pixel fit in 104,857,600 bytes. For example, 8000x6000 with a 4096 limit fails
     * at 1 (192,000,000 bytes) and passes at 2 (4000x3000, 48,000,000 bytes), so it returns 2.
     */
    public static int calculateSampleSize(int width, int height) {
        int inSampleSize = 1;
        int maxTextureSize = ViewUtils.getMaxTextureSize();
        int bytesPerPixel = 4;
        int maxFileSize = 100 * 1024 * 1024; // 100 megabytes
        int sampledWidth = width;
        int sampledHeight = height;
        while (sampledWidth > maxTextureSize || sampledHeight > maxTextureSize || (bytesPerPixel * sampledWidth * sampledHeight > maxFileSize)) {
            inSampleSize *= 2;
            sampledWidth = width / inSampleSize;
            sampledHeight = height / inSampleSize;
        }
        return inSampleSize;
    }

    /**
     * Finds a second power-of-two factor that fits the image within the given screen size and
     * returns the larger of the two, so both limits hold; 4000x3000 on a 1080x1920 screen needs 4
     * (1000x750).
     */
    public static int calculateSampleSizeForBounds(int width, int height, int screenWidth, int screenHeight) {
        int sampleSize = calculateSampleSize(width, height);
        int sampleSizeForBounds = 1;
        int sampledWidth = width;
        int sampledHeight = height;
        while (sampledWidth > screenWidth || sampledHeight > screenHeight) {
            sampleSizeForBounds *= 2;
            sampledWidth = width / sampleSizeForBounds;
            sampledHeight = height / sampleSizeForBounds;
        }
        return Math.max(sampleSize, sampleSizeForBounds);
    }

    /**
     * Creates the destination's parent folders, then streams in 1 KB chunks, overwriting any
     * existing destination; try-with-resources closes both streams even when a read or write
     * throws.
     */
    public static void copyFile(File source, File destination) throws IOException {
        destination.getParentFile().mkdirs();
        try (InputStream in = new java.io.FileInputStream(source);
             OutputStream out = new java.io.FileOutputStream(destination)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    public static void copyFileByPath(String source, String destination) throws IOException {
        copyFile(new File(source), new File(destination));
    }

    /**
     * Copies with a single transferFrom call and, unlike copyFile, does not create parent folders;
     * a missing source is only logged and I/O errors are printed, so this method never throws a
     * checked exception.
     */
    public static void copyFileNio(File source, File destination) {
        try {
            if (source.exists()) {
                try (FileChannel src = new FileInputStream(source).getChannel();
                     FileChannel dst = new FileOutputStream(destination).getChannel()) {
                    dst.transferFrom(src, 0, src.size());
                }
            } else {
                Logger.logTrace("File not found at " + source.getAbsolutePath());
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void copyFileOrThrow(String source, String destination) {
        try {
            copyFile(new File(source), new File(destination));
        } catch (IOException e) {
            throw new RuntimeException("Failed to copy file", e);
        }
    }

    /**
     * A storage folder is usable when it exists and can be written.
     */
    public static boolean isAccessible(String path) {
        File dir = new File(path);
        return dir.exists() && dir.canWrite();
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    public static boolean containsInvalidChars(String s) {
        for (char c : getInvalidChars()) {
            if (s.indexOf(c) != -1) {
                return true;
            }
        }
        return false;
    }

    public static String sanitizeFileName(String value) {
        // Replaces every character from getInvalidChars with an underscore, so "a/b.txt" becomes
        // "a_b_txt".
        return value.replaceAll("[" + Pattern.quote(new String(getInvalidChars())) + "]", "_");
    }

    public static org.opencv.core.Size getImageSize(String filepath) {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile reads only the header into outWidth and
        // outHeight without allocating pixels; a 0x0 or -1x-1 result means no usable size, and
        // null is returned.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filepath, bmOptions);
        if (bmOptions.outWidth == 0 && bmOptions.outHeight == 0) {
            return null;
        }
        if (bmOptions.outWidth == -1 && bmOptions.outHeight == -1) {
            // bounds could not be decoded
            return null;
        }
        return new org.opencv.core.Size(bmOptions.outWidth, bmOptions.outHeight);
    }

    /**
     * Builds a new array on each call, so a caller may modify it.
     */
    public static char[] getInvalidChars() {
        return new char[] {
                '|','\\','?','*','<','"',':','>','+','[',']','/','.', '\n'
        };
    }

    public static Bitmap decodeSampledBitmap(String path, int sampleSize) {
        return decodeBitmap(path, sampleSize, false);
    }

    /**
     * Decodes twice: the first pass reads only the bounds to choose the sample size, and the
     * second decodes the pixels at that reduced size as ARGB_8888.
     */
    public static Bitmap decodeSampledBitmapBounds(String path, int screenWidth, int screenHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int inSampleSize = FileUtils.calculateSampleSizeForBounds(options.outWidth,
                options.outHeight, screenWidth, screenHeight);
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(path, options);
    }

    private static Bitmap decodeBitmap(String path, int sampleSize, boolean isMutable) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inMutable = isMutable;
        return BitmapFactory.decodeFile(path, options);
    }

    public static boolean createDirectories(String path) {
        File file = new File(path);
        return file.mkdirs();
    }

    /**
     * Directories are rejected with IllegalArgumentException. A rename is tried first; if it
     * fails, the file is copied and then the source deleted, and a copy failure propagates as
     * IOException before the delete happens.
     */
    public static void moveFile(String source, String destination) throws IOException {
        File srcFile = new File(source);
        File destFile = new File(destination);
        if (srcFile.isDirectory()) {
            throw new IllegalArgumentException("Method meant for moving files, not folders");
        }
        destFile.getParentFile().mkdirs();
        boolean renamed = srcFile.renameTo(destFile);
        if (!renamed) {
            copyFile(srcFile, destFile);
            srcFile.delete();
        }
    }

    public static void moveFileOrThrow(String source, String destination) {
        try {
            moveFile(source, destination);
        } catch (IOException e) {
            throw new RuntimeException("Failed to move file", e);
        }
    }

    /**
     * Reads in 8 KB chunks into a growing buffer until end of stream, so the whole file is held in
     * memory; an empty file yields an empty array.
     */
    public static byte[] readBytes(File file) throws IOException {
        try (InputStream is = new FileInputStream(file)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            int nRead;
            byte[] data = new byte[8192];

            while ((nRead = is.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }

            return buffer.toByteArray();
        }
    }

    public static byte[] readBytesByPath(String path) {
        try {
            return readBytes(new File(path));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Renames the whole source onto the destination when it can. Otherwise, only when both are
     * existing directories, it recurses into each child and then deletes the source folder if it
     * ended up empty. A failed rename of a single file, or of a folder whose destination does not
     * exist, leaves the source in place.
     */
    public static void moveDirectoryContents(String source, String destination) {
        File srcFile = new File(source);
        File destFile = new File(destination);
        destFile.getParentFile().mkdirs();
        boolean renamed = srcFile.renameTo(destFile);
        if (!renamed) {
            if (destFile.exists() && srcFile.isDirectory() && destFile.isDirectory()) {
                File[] srcFiles = srcFile.listFiles();
                for (File srcChild : srcFiles) {
                    String newPath = destFile.getPath() + "/" + srcChild.getName();
                    moveDirectoryContents(srcChild.getAbsolutePath(), newPath);
                }
                if (srcFile.listFiles().length == 0) {
                    srcFile.delete();
                }
            }
        }
    }

    public static boolean saveJpeg(Bitmap bmp, String path) {
        return saveJpegQuality(bmp, path, 75);
    }

    /**
     * Deletes any existing file first and returns the result of Bitmap.compress, or false when
     * writing throws.
     */
    public static boolean saveJpegQuality(Bitmap bmp, String path, int quality) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        file.getParentFile().mkdirs();
        boolean success = false;
        try {
            FileOutputStream out = new FileOutputStream(file);
            success = bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.flush();
            out.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return success;
    }

    public static boolean saveImage(Mat image, String path) {
        return saveImageQuality(image, path, 75);
    }

    /**
     * Creates the parent folders, then returns imwrite's boolean; OpenCV picks the encoder from
     * the path's extension, so the quality setting only matters for JPEG paths.
     */
    public static boolean saveImageQuality(Mat image, String path, int quality) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        // 1: JPEG quality parameter
        return Imgcodecs.imwrite(path, image, new MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, quality));
    }

    /**
     * Returns true whenever it finishes; a failure surfaces as IOException, never as false.
     */
    public static boolean writeBytes(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
        stream.write(bytes);
        stream.flush();
        stream.close();
        return true;
    }

    public static boolean writeBytesByPath(String path, byte[] bytes) {
        try {
            return FileUtils.writeBytes(new File(path), bytes);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
