package com.welvavex.agmantra.codec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.welvavex.agmantra.dbutil.DbLog;
import com.welvavex.agmantra.geo.GeoPoint2;
import com.welvavex.mobile.android.util.DateFormatter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Common utility operations for geo images.
 * 
 */
public class GeoImageUtils {

    public static final String UTILS_NAME = "Utils";

    public static final int DEFAULT_SAMPLE_SIZE = 4;

    /**
     * Average earth radius in meters.
     */
    protected static final double EARTH_RADIUS = 6371000;

    // WGS84 ellipsoid constants
    private static final double DEG_TO_RAD = Math.PI / 180.0;
    private static final double WGS84_FLATTENING = 0.0033528106647474805;
    // e squared ( e = .0818 )
    private static final double WGS84_ECC_SQUARED = 0.0066943799901413165;
    private static final double WGS84_SEMI_MAJOR_AXIS = 6378137.0;

    /**
     * resize the original image and stores the resized bitmap.
     * 
     * @param fileURI
     *            The image file to resize.
     * @param context
     * @return true if the resized image replaced the original file.
     * @throws FileNotFoundException
     * @throws IOException
     */

    public static boolean resizeImageFile(Uri fileURI, Context context) throws FileNotFoundException, IOException, OutOfMemoryError {
        // Returns false and leaves the file untouched when the URI is null or the image cannot be
        // decoded. On success, the original path holds the downscaled image.
        boolean result = false;

        if (null != fileURI) {
            FileOutputStream outStream = null;
            File tempFile = null;
            File originalImageFile = null;
            InputStream iStream = null;
            try {
                String originalFileName = fileURI.getPath();

                originalImageFile = new File(originalFileName);
                iStream = new FileInputStream(originalImageFile);
                byte[] bytesOfFlagImage = new byte[iStream.available()];

                iStream.read(bytesOfFlagImage, 0, bytesOfFlagImage.length);
                // Closed before decoding so the file is not held open meanwhile; the second close
                // in the finally block has no further effect.
                iStream.close();

                // at most 640x480 pixels
                Bitmap bitmap = decodeScaledBitmap(bytesOfFlagImage, 307200);

                // A null bitmap means the bounds could not be read or decoding ran out of memory;
                // the original file is then kept.
                if (null != bitmap) {
                    String parent = originalImageFile.getParent();
                    // The temporary file sits beside the original so the rename stays within one
                    // directory; every call for that directory reuses this same name.
                    tempFile = new File(parent + File.separator + "temp.jpeg");
                    outStream = new FileOutputStream(tempFile);
                    // Written as PNG whatever the file extension; PNG is lossless, so the quality
                    // value 75 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 75, outStream);
                    outStream.flush();
                    // If the rename fails, the original stays in place and the temporary file is
                    // left behind.
                    result = tempFile.renameTo(originalImageFile);
                }

            } finally {
                if (null != outStream) {
                    outStream.close();
                }

                if (null != iStream) {
                    iStream.close();
                }
            }
        }

        return result;
    }

    /**
     * Decodes twice: first only the bounds to choose a sample size, then the pixels. maxSize caps
     * the pixel count, e.g. 2592x1944 with maxSize 307200 needs a factor of 5, rounded to 8,
     * giving 324x243. Returns null if the bounds cannot be read or memory runs out.
     */
    public static Bitmap decodeScaledBitmap(byte[] bitmapArray, int maxSize) {

        Bitmap bmp = null;

        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length, opts);

            // BitmapFactory reports -1 for width and height when the data cannot be decoded.
            if (!(opts.mCancel) && (opts.outWidth != -1) && (opts.outHeight != -1)) {

                // -1 leaves the side length unconstrained, so only the pixel budget applies.
                int samplesize = calculateInSampleSize(opts, -1, maxSize);

                opts.inSampleSize = samplesize;
                // Must be reset, since the same options object carried the bounds-only pass.
                opts.inJustDecodeBounds = false;
                opts.inDither = false;
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bmp = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length, opts);
            }
        } catch (OutOfMemoryError e) {
            // Catch this exception rather than crashing
            DbLog.log("Test", "Got oom exception ", e);
        }
        return bmp;
    }
    
    // Stream variant of decodeScaledBitmap
    public static Bitmap decodeScaledStream(InputStream stream, int maxSize) {

        // Same sample-size rules and null results as decodeScaledBitmap.
        Bitmap bmp = null;

        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            // The bounds pass reads the stream, so it is buffered and rewound for the pixel pass.
            stream = new BufferedInputStream(stream);
            stream.mark(Integer.MAX_VALUE);
            BitmapFactory.decodeStream(stream, null , opts);

            if (!(opts.mCancel) && (opts.outWidth != -1) && (opts.outHeight != -1)) {

                int samplesize = calculateInSampleSize(opts, -1, maxSize);

                opts.inSampleSize = samplesize;
                opts.inJustDecodeBounds = false;
                opts.inDither = false;
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                stream.reset();
                bmp = BitmapFactory.decodeStream(stream, null, opts);
            }
        } catch (IOException e) {
            DbLog.log("Test", "Got io exception ", e);
        } catch (OutOfMemoryError e) {
            // Catch this exception rather than crashing
            DbLog.log("Test", "Got oom exception ", e);
        }
        return bmp;
    }

    /**
     * Determine the appropriate sample size for bitmap, rounded up to a power of two up to 8 and
     * to a multiple of 8 above that.
     * 
     * @param options
     *            Options used in the decode process of the bitmap.
     * @param maxWidth
     *            The minimum side length of the scaled image, or -1 for none.
     * @param maxHeight
     *            The maximum number of pixels of the scaled image, or -1 for none.
     * @return The sample size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight) {
        // Raw factors up to 8 become the next power of two (3 to 4, 5 to 8), larger ones the next
        // multiple of 8 (9 to 16, 20 to 24); a raw factor of 1 or less gives 1.
        int roundedInSampleSize;

        final int inSampleSize = computeRawSampleSize(options, maxWidth, maxHeight);
        if (inSampleSize <= 8) {
            roundedInSampleSize = 1;
            while (roundedInSampleSize < inSampleSize) {
                roundedInSampleSize <<= 1;
            }
        } else {
            roundedInSampleSize = (inSampleSize + 7) / 8 * 8;
        }

        return roundedInSampleSize;
    }

    /**
     * lowerBound is the smallest factor that fits the pixel budget, at least 1 for any decoded
     * image. upperBound is the largest that keeps both sides at least minSideLength, or 128 when
     * unconstrained. E.g. 2592x1944 with 307200 pixels: sqrt(16.4) rounds up to 5.
     */
    private static int computeRawSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        final double w = options.outWidth, h = options.outHeight;
        final int lowerBound = maxNumOfPixels == -1 ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        final int upperBound = minSideLength == -1 ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

        // Here the pixel budget takes priority over the minimum side length.
        if (upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }

        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            // With both limits set and compatible, the largest allowed factor, and so the smallest
            // image, is chosen.
            return upperBound;
        }
    }

    /**
     * Wrapper for bulk packing GeoPoint2s
     */
    public static byte[] packPoints(ArrayList<GeoPoint2> points) {
        // points must not be null: the Vector copy constructor throws on null, whereas the Vector
        // overload returns null.
        Vector<GeoPoint2> v = new Vector<GeoPoint2>(points);
        return packPoints(v);
    }

    /**
     * Packs a list of GeoPoint2s into an appropriately sized byte array.
     * 
     * @param points
     * @return The packed bytes, or null if there are no points.
     */
    public static byte[] packPoints(Vector<GeoPoint2> points) {
        // Returns null for a null or empty list, never an empty array.
        byte[] result = null;

        int valsPerPoint = GeoPoint2.getByteSize();

        if (points != null) {
            final int size = points.size();
            if (size > 0) {
                // n points take n * getByteSize() bytes, back to back in list order; each
                // toBytes() must return exactly getByteSize() bytes, or the copy overruns or
                // leaves trailing zeros.
                result = new byte[valsPerPoint * size];
                byte[] point = new byte[valsPerPoint];
                int idx = 0;
                for (GeoPoint2 mark : points) {
                    point = mark.toBytes();
                    System.arraycopy(point, 0, result, idx, point.length);
                    idx += point.length;
                }
            }
        }
        return result;
    }

    /**
     * Returns the directory where the flags are stored
     */
    public static String getFlagsDirectory(Context ctx) {
        // Only builds the path, ending in a separator so names can be appended directly; nothing
        // here creates the directory.
        String directoryPath = "";
        String androidPath = DateFormatter.getStoragePath(ctx);
        StringBuffer sb = new StringBuffer();
        sb.append(androidPath);
        sb.append(File.separator);
        sb.append("Flags");
        sb.append(File.separator);

        directoryPath = sb.toString();
        return directoryPath;
    }

    /**
     * Gets directory where flags are stored for given field.
     * 
     * @param fieldId
     */
    public static String getFlagsDirectoryForId(long fieldId, Context ctx) {
        // The flags directory plus the field id and a trailing separator, e.g. field 42 ends in
        // "Flags/42/".
        String directoryPath = "";
        StringBuffer sb = new StringBuffer();
        sb.append(getFlagsDirectory(ctx));
        sb.append(String.valueOf(fieldId));
        sb.append(File.separator);
        directoryPath = sb.toString();
        return directoryPath;
    }

    /**
     * Compute the area of a polygon on a Euclidean plane.
     * 
     * @param centerPoint
     *            The center point of the polygon. Can be approximate. Used to compute relative
     *            coordinate rather than working in terms of lat/lon.
     * @param pts
     *            The polygon vertices.
     * @return The area of the polygon.
     */
    public double computePolygonArea(ArrayList<GeoPoint2> pts, GeoPoint2 centerPoint) {
        // Shoelace formula over vertex offsets from centerPoint. pts must not be empty, since the
        // last vertex is read first; one or two vertices give 0.
        double area = 0.0;

        // start with the closing edge from the last vertex to the first
        GeoPoint2 prevPt = pts.get(pts.size() - 1);

        for (GeoPoint2 pt : pts) {
            // x keeps the vertex's y and measures to the center's x; y keeps the vertex's x and
            // measures to the center's y. Each distance takes the sign of its side of the center.
            final double x_i = Math.signum(pt.longitude - centerPoint.longitude) * CoordinateFormatter.distance(pt.longitude, pt.latitude, centerPoint.longitude, pt.latitude);
            final double y_i = Math.signum(pt.latitude - centerPoint.latitude) * CoordinateFormatter.distance(pt.longitude, pt.latitude, pt.longitude, centerPoint.latitude);

            final double x_j = Math.signum(prevPt.longitude - centerPoint.longitude) * CoordinateFormatter.distance(prevPt.longitude, prevPt.latitude, centerPoint.longitude, prevPt.latitude);
            final double y_j = Math.signum(prevPt.latitude - centerPoint.latitude) * CoordinateFormatter.distance(prevPt.longitude, prevPt.latitude, prevPt.longitude, centerPoint.latitude);

            area += (x_j * y_i) - (x_i * y_j);

            prevPt = pt;
        }

        // The cross terms count twice the area, e.g. a unit square sums to plus or minus 2 before
        // this step.
        area *= (1.0 / 2.0);

        // The sign only reflects winding order, so it is dropped.
        return Math.abs(area);
    }

    /**
     * Compute the area of a polygon on a sphere by summing the signed areas of the spherical
     * triangles fanned out from the first vertex. This works even with concave polygons.
     * 
     * @param pts
     *            The ArrayList of GeoPoint2s that represent polygon vertices.
     * @return The area of the polygon in square meters.
     */
    public static double computeSphericalArea(ArrayList<GeoPoint2> pts) {
        // Fewer than three vertices give 0. Each fan triangle carries a signed excess, so
        // triangles reaching outside a concave polygon cancel.
        double area = 0.0;

        if (pts.size() > 2) {
            double sum = 0.0;
            for (int i = 1; i < pts.size() - 1; i++) {
                sum += sphericalTriangleArea(pts.get(0), pts.get(i), pts.get(i + 1), true);
            }
            // The summed excess is in steradians; times R squared gives square meters, e.g. 1e-10
            // sr is about 4059 m².
            area = Math.abs(Math.pow(EARTH_RADIUS, 2.0) * sum);
        }

        return area;
    }

    /**
     * Compute the distance between two lat/lon points on the globe.
     * 
     * @param p0
     *            The first point.
     * @param p1
     *            The second point.
     * @return The central angle between the points in radians.
     */
    private static double greatCircleDistance(GeoPoint2 p0, GeoPoint2 p1) {
        // Coordinates are converted to degrees first, y read as latitude and x as longitude.
        final double lat0 = CoordinateFormatter.toLatitude(p0.latitude);
        final double lon0 = CoordinateFormatter.toLongitude(p0.longitude);
        final double lat1 = CoordinateFormatter.toLatitude(p1.latitude);
        final double lon1 = CoordinateFormatter.toLongitude(p1.longitude);

        // Haversine formula
        final double p = sin2(toRadians(lat1 - lat0) / 2.0) + Math.cos(toRadians(lat0)) * Math.cos(toRadians(lat1)) * sin2(toRadians(lon1 - lon0) / 2.0);
        // Rounding can push sqrt(p) slightly above 1, where asin returns NaN; the clamp caps the
        // angle at pi.
        final double d = 2.0 * Math.asin(Math.min(1.0, Math.sqrt(p)));

        return d;
    }

    private static double sin2(double rad) {
        return Math.pow(Math.sin(rad), 2.0);
    }

    /**
     * Converts degrees to radians.
     * 
     * @param deg
     *            the value in degrees to be converted.
     * @return the equivalent value in radians.
     */
    private static double toRadians(final double deg) {
        return deg * DEG_TO_RAD;
    }

    /**
     * Compute the area of a spherical triangle.
     * 
     * @param a
     *            The first vertex
     * @param b
     *            The second vertex
     * @param c
     *            The third vertex
     * @param computeVolumeOfExcess
     *            Whether to sign the area by the orientation of the vertices.
     * @return The spherical excess of the triangle, signed by the orientation of the vertices if
     *         computeVolumeOfExcess is set.
     */
    private static double sphericalTriangleArea(GeoPoint2 a, GeoPoint2 b, GeoPoint2 c, boolean computeVolumeOfExcess) {
        // The first vertex is repeated at the end so each i, i + 1 pair is one side, closing the
        // triangle with three distances.
        int vertexCount = 4;

        final GeoPoint2 pts[] = { a, b, c, a };

        double distances[] = new double[vertexCount - 1];
        double perimeter = 0.0;
        for (int i = 0; i < distances.length; i++) {
            distances[i] = greatCircleDistance(pts[i], pts[i + 1]);
            perimeter += distances[i];
        }
        // Semiperimeter for l'Huilier's theorem.
        double sigma = perimeter / 2.0;
        double area = 1.0;

        // Use l'Huilier's theorem to find the spherical excess, E
        area *= Math.tan(sigma / 2.0);
        for (int i = 0; i < distances.length; i++) {
            area *= Math.tan((sigma - distances[i]) / 2.0);
        }
        // Nearly flat triangles can give a tiny negative product through rounding; abs keeps sqrt
        // from returning NaN.
        area = Math.abs(area);
        // The root equals tan(E/4), so this yields the excess E in steradians.
        area = 4.0 * Math.atan(Math.sqrt(area));

        if (computeVolumeOfExcess) {
            final double vault[][] = new double[3][3];
            for (int i = 0; i < vault.length; i++) {
                vault[i] = new double[3];
                double lat = toRadians(CoordinateFormatter.toLatitude(pts[i].latitude));
                double lon = toRadians(CoordinateFormatter.toLongitude(pts[i].longitude));

                // Each row is a unit vector; the sign of their determinant gives the orientation
                // of the three vertices.
                vault[i][0] = Math.cos(lat) * Math.cos(lon);
                vault[i][1] = Math.cos(lat) * Math.sin(lon);
                vault[i][2] = Math.sin(lat);
            }

            final double determinant = (vault[0][0] * vault[1][1] * vault[2][2]) + (vault[1][0] * vault[2][1] * vault[0][2])
                    + (vault[2][0] * vault[0][1] * vault[1][2]) - (vault[0][0] * vault[2][1] * vault[1][2])
                    - (vault[1][0] * vault[0][1] * vault[2][2]) - (vault[2][0] * vault[1][1] * vault[0][2]);

            // A zero determinant, for vertices coplanar with the center, takes the negative sign;
            // the excess is then near zero anyway.
            area *= (determinant > 0.0) ? 1.0 : -1.0;
        }

        return area;
    }
}
