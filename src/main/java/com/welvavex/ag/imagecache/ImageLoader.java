/*
 * Loads images into ImageViews on a 15-thread pool, looking first in a soft-reference memory
 * cache, then in a file cache, then fetching over HTTP with a bearer header. A load call records
 * the view's latest URL in pendingViews, shows a cached bitmap or a placeholder, and queues a
 * LoadRunnable. That task downloads and decodes off the main thread, then posts a DisplayRunnable
 * through mainHandler. Both tasks compare the request with pendingViews, so a view that was
 * rebound to another URL is left alone. One shared instance and one static HTTP client serve every
 * caller.
 */
package com.welvavex.ag.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.widget.ImageView;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.welvavex.mobile.android.util.DateFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

public final class ImageLoader {
    final MemoryCache memoryCache = new MemoryCache();
    final DiskCache diskCache;
    private Context context;
    private String authToken;
    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String BEARER_PREFIX = "Bearer:";
    private static ImageLoader instance = null;
    private static final String TAG = ImageLoader.class.getSimpleName();
    /**
     * Maps each view to the URL it last asked for, so only the newest load per view is ever
     * displayed. Weak keys let views that are gone drop out, and the synchronized wrapper covers
     * access from pool threads and the main thread.
     */
    private final Map<ImageView, String> pendingViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    ExecutorService executor;
    /**
     * A no-argument Handler is bound to the looper of the thread that builds the instance, and
     * display work is posted there.
     */
    final Handler mainHandler = new Handler();
    static final OkHttpClient httpClient = new OkHttpClient();
    private static final int CONNECT_TIMEOUT_SECONDS = 120;
    private static final int READ_TIMEOUT_SECONDS = 300;

    private SSLContext sslContext = null;

    private ImageLoader(Context context) {
        this.diskCache = new DiskCache(context, DiskCache.IMAGERY);
        this.executor = Executors.newFixedThreadPool(15);
        this.context = context;
    }

    /**
     * The context from the first call is kept for good. The token is replaced on every call, so
     * later fetches from every caller send the most recent token.
     */
    public static synchronized ImageLoader getInstance(Context context, String authToken){
        if (instance == null) {
            instance = new ImageLoader(context);
        }
        instance.authToken = authToken;
        return instance;
    }

    private Response fetchResponse(String imageUrl) throws IOException {
        // The header value is the prefix followed by the token with no space, e.g. "Bearer:" +
        // "abc" gives "Bearer:abc".
        Request request = new Request.Builder().url(imageUrl).header(AUTHORIZATION_HEADER, BEARER_PREFIX + authToken).build();

        // Timeouts are set again on the shared static client before each call. Connects may take
        // 120 s and reads 300 s.
        httpClient.setReadTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        httpClient.setConnectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);

        Response resp;
        initSsl();
        // This is a blocking call, so it must only run on a pool thread. The caller owns the
        // response and must close its body.
        resp = httpClient.newCall(request).execute();
        return resp;
    }

    /**
     * Builds the TLS context once per instance and installs its socket factory on the shared
     * client. Exceptions are only printed.
     */
    private void initSsl(){
        if (sslContext == null) {
            try {
                sslContext = SSLContext.getInstance("TLS");
                // Default trust managers, so server certificates are verified
                sslContext.init(null, null, null);

            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            httpClient.setSslSocketFactory(sslContext.getSocketFactory());
        }
    }


    public void load(String url, ImageView imageView, int loadSize, File cacheFolder, int thumbnailId, LoadCallback callback) {
        if (url != null) {
            // Recording the URL before anything else marks every earlier request for this view as
            // out of date.
            pendingViews.put(imageView, url);
            Bitmap bitmap = memoryCache.get(url);
            if (bitmap != null) {
                setBitmap(imageView, bitmap);
                if (callback != null) {
                    // On a memory hit the callback runs at once with imageAvailable true and index
                    // 0.
                    callback.onLoaded(null, bitmap != null, 0);
                }
            } else {
                submitRequest(url, imageView, loadSize, thumbnailId, cacheFolder, null, callback);
                // The placeholder is set after the task is queued. The result arrives through
                // mainHandler, so when load runs on that handler's thread, the placeholder is set
                // before the result is shown.
                imageView.setImageResource(thumbnailId);

            }
        }
    }

    public void load(String url, ImageView imageView, int loadSize, File cacheFolder, Drawable thumbnail, LoadCallback callback) {
        if (url != null) {
            pendingViews.put(imageView, url);
            Bitmap bitmap = memoryCache.get(url);
            if (bitmap != null) {
                setBitmap(imageView, bitmap);
                if (callback != null) {
                    callback.onLoaded(null, bitmap != null, 0);
                }
            } else {
                submitRequest(url, imageView, loadSize, -1, cacheFolder, thumbnail, callback);
                imageView.setImageDrawable(thumbnail);
            }
        }
    }

    /**
     * A placeholderResId of -1 selects thumbnail. The result becomes the view background, and no
     * callback is involved.
     */
    public void load(String url, ImageView imageViewInner, int loadSize, int placeholderResId, Drawable thumbnail, File cacheFolder) {
        if (url != null) {
            pendingViews.put(imageViewInner, url);
            Bitmap bitmap = memoryCache.get(url);
            if (bitmap != null) {
                setBitmapWithBackground(imageViewInner, bitmap);
            } else {
                submitRequest(url, imageViewInner, true, loadSize, placeholderResId, thumbnail, cacheFolder);

                if(placeholderResId != -1){
                    imageViewInner.setImageResource(placeholderResId);
                }else {
                    imageViewInner.setImageDrawable(thumbnail);
                }
            }
        }
    }

    private void setBitmap(ImageView iv, Bitmap bmp) {
        iv.setImageBitmap(bmp);
    }

    private void setBitmapWithBackground(ImageView iv, Bitmap bmp) {
        BitmapDrawable ob = new BitmapDrawable(context.getResources(), bmp);
        iv.setImageDrawable(null);
        // setBackground only exists from API 16, so older devices take the deprecated setter.
        if(Build.VERSION.SDK_INT < 16){
            iv.setBackgroundDrawable(null);
            iv.setBackgroundDrawable(ob);
        }else{
            iv.setBackground(null);
            iv.setBackground(ob);
        }
    }

    private void submitRequest(String url, ImageView imageView, int loadSize, int placeholderResId, File cacheFolder, Drawable thumbnail, LoadCallback callback) {
        ImageRequest request = new ImageRequest(url, imageView, loadSize, cacheFolder, placeholderResId, thumbnail, callback);
        executor.submit(new LoadRunnable(request));
    }

    private void submitRequest(String url, ImageView imageView, boolean useBackground, int loadSize, int placeholderResId, Drawable thumbnail, File cacheFolder) {
        ImageRequest request = new ImageRequest(url, imageView, useBackground, loadSize, thumbnail, placeholderResId, cacheFolder);
        executor.submit(new LoadRunnable(request));
    }

    public void shutdown() {
        executor.shutdown();
        // shutdownNow also interrupts running tasks. The singleton keeps the stopped pool, so a
        // later load that misses the memory cache gets RejectedExecutionException from submit.
        executor.shutdownNow();
    }

    class LoadRunnable implements Runnable {
        ImageRequest request;

        private LoadRunnable(ImageRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            try{
                // isRequestCurrent returns true when the view now maps to another URL or to none,
                // so the task stops before any I/O.
                if (isRequestCurrent(request)) {
                    return;
                }
                Object[] downloadResult = downloadImage(request.url, 0, request.size, request.file);
                if (downloadResult != null && downloadResult.length != 0 && downloadResult[0] instanceof Bitmap) {
                    // The bitmap is cached even if the view has moved on, so a later load of the
                    // same URL can hit memory.
                    memoryCache.put(request.url, (Bitmap) downloadResult[0]);
                }

                // Staleness is checked again after the slow download. Only a Bitmap result is
                // posted, so a 404 result (a single Integer) or a null shows nothing.
                if (!isRequestCurrent(request) && downloadResult != null && downloadResult.length != 0 && downloadResult[0] instanceof Bitmap) {
                    int index = 0;
                    // Two elements mean a network download, and the second is the HTTP status,
                    // e.g. 200, which is passed on as index. A disk hit has one element and gives
                    // index 0.
                    if(downloadResult.length == 2){
                        Integer errorCode = (Integer)downloadResult[1];
                        index = errorCode.intValue();
                    }

                    DisplayRunnable displayRunnable = new DisplayRunnable((Bitmap) downloadResult[0], request,index);
                    mainHandler.post(displayRunnable);
                }
            }catch (Throwable e){
                // Any failure is only printed. The view keeps its placeholder and no callback
                // runs.
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns {bitmap} for a disk hit, {bitmap, status} after a download (the bitmap may be null
     * if decoding fails), {404} for not found, or null when there is no network or the download
     * fails.
     */
    private Object[] downloadImage(String url, int flag, int thumbSize, File file) {
        File f = null;
        if(file == null){
            f = diskCache.getFile(url);
        }else {
            f = diskCache.getFileIn(url, file);
        }

        // A missing file makes this return null quietly, and that null is the normal cache-miss
        // path.
        Bitmap b = decodeSampledBitmap(f, thumbSize);
        if (b != null) {
            return new Object[]{b};
        } else if (DateFormatter.isNetworkAvailable(context)) {
            InputStream is = null;
            Response resp = null;
            try {
                resp = fetchResponse(url);
                if (resp.code() == 404) {

                    // On 404 the body is closed here because no stream is opened, so the finally
                    // block would not release it.
                    resp.body().close();
                    return new Object[]{resp.code()};
                }
                is = resp.body().byteStream();
                // Any status other than 404 is written to the file as is and then decoded, so a
                // body that cannot be decoded gives a null bitmap.
                OutputStream os = new FileOutputStream(f);
                try {
                    copyStream(is, os);
                } catch (RuntimeException ex) {
                    os.close();
                    // The partial file is deleted so that a later load does not decode a cut-off
                    // image from disk.
                    f.delete();
                    throw ex;
                }
                os.close();
                b = decodeSampledBitmap(f, thumbSize);
                return new Object[]{b, resp.code()};
            } catch (Throwable e) {
                e.printStackTrace();
                if (e instanceof OutOfMemoryError) {
                    // On OutOfMemoryError the memory cache is dropped to free bitmaps, and the
                    // method returns null.
                    memoryCache.clear();
                }
            } finally {
                if (is != null) {
                    try {
                        // Closing the body stream also releases the response.
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reads the bounds first without allocating pixels, then decodes with a power-of-two
     * inSampleSize. Returns null for a missing file or an I/O error.
     */
    private Bitmap decodeSampledBitmap(File f, int thumbSize) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();

            if (thumbSize == -1) {
                // A thumbSize of -1 becomes the image width, and then the loop cannot run, so the
                // full image is decoded. A thumbSize of 0 or less also skips the loop.
                thumbSize = o.outWidth;
            }
            int scale = 1;
            int outWidth = o.outWidth;
            int outHeight = o.outHeight;
            // Halve the sample size while the image stays at least thumbSize in both dimensions
            while (thumbSize > 0 && outWidth / 2 >= thumbSize && outHeight / 2 >= thumbSize) {
                outWidth /= 2;
                outHeight /= 2;
                scale *= 2;
            }
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            fis = new FileInputStream(f);
            Bitmap b;
            try {
                b = BitmapFactory.decodeStream(fis, null, o2);
            } finally {
                fis.close();
            }
            return b;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Despite its name, this is true when the request is out of date: the view is unknown or now
     * maps to a different URL.
     */
    boolean isRequestCurrent(ImageRequest request) {
        String currentUrl = pendingViews.get(request.view);
        return currentUrl == null || !currentUrl.equals(request.url);
    }

    public void clearCaches() {
        memoryCache.clear();
        // Only the default Imagery folder is emptied; folders passed in as cacheFolder keep their
        // files.
        diskCache.clear();
    }

    /**
     * Neither stream is closed here; the caller closes both.
     */
    public void copyStream(InputStream is, OutputStream os) {
        final int buffer_size = 1024;
        try {
            byte[] bytes = new byte[buffer_size];
            for (; ; ) {
                // Copies in 1 KB chunks. Any exception ends the copy and is rethrown unchecked.
                int count = is.read(bytes, 0, buffer_size);
                if (count == -1)
                    break;
                os.write(bytes, 0, count);
            }
        } catch (Exception ex) {
            // Wrapping in RuntimeException lets downloadImage catch it, delete the partial file
            // and rethrow.
            throw new RuntimeException(ex);
        }
    }

    class DisplayRunnable implements Runnable {
        Bitmap bitmap;
        ImageRequest request;
        private int index = 0;

        public DisplayRunnable(Bitmap b, ImageRequest r, int index) {
            bitmap = b;
            request = r;
            this.index = index;
        }

        public int getIndex(){
            return index;
        }

        @Override
        public void run() {
            // The view may have been rebound while this task waited in the main queue, so
            // staleness is checked again here.
            if (isRequestCurrent(request)) {
                return;
            }
            if (bitmap != null) {
                if(request.useBackground){
                    setBitmapWithBackground(request.view, bitmap);
                }else {
                    setBitmap(request.view, bitmap);
                }
            } else {
                if(request.placeholderResId == -1){
                    request.view.setImageDrawable(request.placeholder);
                }else {
                    request.view.setImageResource(request.placeholderResId);
                }
            }
            // imageAvailable reflects whether a bitmap was set, and index is the value taken from
            // the download result.
            if (request.callback != null) {
                request.callback.onLoaded(null, bitmap != null, index);
            }
        }
    }

    private class ImageRequest {
        public boolean useBackground = false;
        public File file = null;
        /**
         * Size -1 means no downsampling, and placeholderResId -1 means the drawable placeholder is
         * used.
         */
        public int size = -1;
        public Drawable placeholder = null;
        public int placeholderResId = -1;
        public String url;
        public ImageView view;
        public LoadCallback callback;

        public ImageRequest(String url, ImageView view, int size, File file, int placeholderResId, Drawable thumbnail, LoadCallback callback) {
            this.url = url;
            this.view = view;
            this.size = size;
            this.file = file;
            this.placeholderResId = placeholderResId;
            this.placeholder = thumbnail;
            this.callback = callback;
        }

        /**
         * This form is used by the background overload, so callback stays null.
         */
        public ImageRequest(String url, ImageView view, boolean useBackground, int size, Drawable thumbnail, int placeholderResId, File file) {
            this.url = url;
            this.view = view;
            this.useBackground = useBackground;
            this.size = size;
            this.placeholderResId = placeholderResId;
            this.placeholder = thumbnail;
            this.file = file;
        }
    }

    public interface LoadCallback {
        /**
         * @param error - null or error
         * @param imageAvailable - if the bitmap is being displayed
         */
        void onLoaded(String error, boolean imageAvailable, int index);
    }
}
