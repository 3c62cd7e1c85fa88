/*
 * Downloads field features from the server in pages and uploads new ones, using the session's
 * scheme, host and ticket for every request. syncFieldFeatures fetches the first page on the
 * caller's thread. When that page comes back full, it advances the query's skip and hands the same
 * query object to a named background thread, which pages through the rest on a single-thread
 * executor. Every page goes through downloadFieldFeaturesPage, which gives the body to
 * FieldFeatureSync and reports the parsed count through a one-element array. The executor and the
 * cancelled flag are shared by runDownloadTask and stopTaskDownload.
 */
package com.welvavex.agmantra.feature.json;

import android.content.Context;
import android.util.Log;

import com.welvavex.agmantra.api.HttpClient;
import com.welvavex.agmantra.api.HttpRequest;
import com.welvavex.agmantra.api.HttpResponse;
import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.login.RefreshResult;
import com.welvavex.agmantra.fieldfeature.sync.FieldFeatureSync;
import com.welvavex.mobile.android.util.DateFormatter;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

public class FieldFeatureSyncManager
{

    /**
     * The same name is given to the background thread and passed to DateFormatter.isThreadRunning
     * to see whether one is already running.
     */
    public static final String BACKGROUND_TASK_NAME = "task_background";
    private static final String LOG_TAG = "ACDC";

    private static final String FIELD_FEATURES_URL_FORMAT = "%s://%s/FarmResources/v1/FieldFeatures";
    private static final String FIELD_FEATURES_URL_FORMAT_ALT = "%s://%s/FarmResources/v1/FieldFeatures";

    /**
     * Sizes both the pool and the callable set, which only ever holds one task.
     */
    private static final int THREAD_COUNT = 1;

    private Context context = null;

    /**
     * Created anew by each runDownloadTask and shut down in its finally block through
     * stopTaskDownload.
     */
    private transient ExecutorService executor = null;
    /**
     * Stops stopTaskDownload from shutting the same executor down twice; it is reset to false just
     * before a new executor is made.
     */
    private boolean cancelled = false;

    public FieldFeatureSyncManager(Context context)
    {
        this.context = context;
    }

    /**
     * The method is synchronized, so foreground calls on one instance run one at a time, but the
     * background thread calls downloadFieldFeaturesPage outside this lock. The return value
     * reflects only the first page; the background outcome is only logged.
     */
    public synchronized boolean syncFieldFeatures(Session session, String farmId, FeatureQuery query)
            throws UnknownHostException, IOException, InterruptedException, ExecutionException
    {
        if(session.getTicket() == null)
        {
            Log.i(LOG_TAG, "Get FieldFeatures Return No ticket found");
            return false;
        }

        // A one-element array lets the page method hand back a count beside its boolean; it stays
        // 0 if the page fails.
        int[] downloadCount = new int[1];
        boolean status = downloadFieldFeaturesPage(session, farmId, query, downloadCount);
        // a full page means more features may remain; fetch them in the background
        if(query != null && downloadCount[0] == query.getTake())
        {
            // Example: with take 50 and skip 0, a page of 50 sets skip to 50 and the background
            // fetch starts at the second page; a page of 30 ends paging here.
            int skip= query.getSkip();
            skip= skip + downloadCount[0];
            query.setSkip(skip);
            startBackgroundDownload(query, session, farmId);
        }

        return status;
    }


    /**
     * A null query sends a null body. A null response body counts as success and sets
     * downloadCount to zero. A page succeeds on HTTP 200 or when the body reports success.
     */
    private boolean downloadFieldFeaturesPage(Session session, String farmId, FeatureQuery query,
                                              int[] downloadCount)
            throws SocketException, IOException, InterruptedException, ExecutionException
    {
        // The query JSON travels as the body of a POST to the FieldFeatures URL.
        String urlString = String.format(FIELD_FEATURES_URL_FORMAT, session.getScheme(), session.getHost());
        HttpClient httpClient = new HttpClient(context);
        Log.i(LOG_TAG, "Get FieldFeatures URL:" + urlString);
        String jsonString= query == null ? null : query.toJson();
        Log.i(LOG_TAG, "Json string is : " + jsonString);
        HttpResponse httpResponse = httpClient.execute(new HttpRequest(urlString, jsonString,
                HttpRequest.METHOD_POST, HttpRequest.CONTENT_JSON, session.getTicket(), false));
        String response = httpClient.readBody(httpResponse.text);
        if(response == null)
        {
            if(downloadCount != null)
                downloadCount[0]= 0;
            return true;
        }
        Log.i(LOG_TAG, "Get FieldFeatures  Response code:" + httpResponse.statusCode);
        Log.i(LOG_TAG, "Get FieldFeatures  Response:" + response);
        FieldFeatureSync featureSync = new FieldFeatureSync();
        boolean status = false;
        // Either check is enough, so a body that reports success is parsed even with a non-200
        // status.
        if(200 == httpResponse.statusCode || featureSync.isSuccessResponse(response))
        {
            // Callers compare this count with the query's take to decide whether another page
            // exists.
            int count= featureSync.parseFeaturesResponse(response, context, farmId);
            if(downloadCount != null)
                downloadCount[0]= count;
            status = true;
        }
        else
        {
            // On this path downloadCount is not written and keeps the value it already held.
            Log.i(LOG_TAG, "Get FieldFeatures Exception-ErrorCode:" + httpResponse.statusCode);
            if (httpResponse.statusCode == 400 && featureSync.isTicketError(response))
            {
                // After a refresh the same page is fetched again, and the retry writes this
                // caller's downloadCount.
                RefreshResult refreshResult = session.refreshSession(false);
                if (refreshResult != null && refreshResult.success)
                {
                    return downloadFieldFeaturesPage(session, farmId, query, downloadCount);
                }
            }
        }

        String messgage = featureSync.toString();
        Log.i(LOG_TAG, "Get FieldFeatures -Responsecode:"+
                httpResponse.statusCode+";Response:"+messgage);
        return status;
    }

    private void startBackgroundDownload(final FeatureQuery query, final Session session,
                                         final String farmId) throws UnknownHostException,
            InterruptedException, ExecutionException, IOException
    {
        // If DateFormatter.isThreadRunning reports the task name as running, this call returns,
        // and the query keeps its advanced skip without a new thread fetching the remaining pages.
        if(DateFormatter.isThreadRunning(BACKGROUND_TASK_NAME))
        {
            Log.i(LOG_TAG, "startBackGroundDownload already task background thread is running");
            return ;
        }
        // The caller has already returned, so exceptions from the paging run are only logged here.
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    Log.i(LOG_TAG, "startBackGroundDownload running");
                    runDownloadTask(query, session, farmId);
                }
                catch (UnknownHostException ex)
                {
                    Log.e(LOG_TAG, ex.getMessage(), ex);
                }
                catch (InterruptedException ex)
                {
                    Log.e(LOG_TAG, ex.getMessage(), ex);
                }
                catch (ExecutionException ex)
                {
                    Log.e(LOG_TAG, ex.getMessage(), ex);
                }
                catch (IOException ex)
                {
                    Log.e(LOG_TAG, ex.getMessage(), ex);
                }
                catch (NullPointerException ex)
                {
                    Log.e(LOG_TAG, ex.getMessage(), ex);
                }
            }
        };

        // The name is set before start so that later isThreadRunning checks can find this thread.
        thread.setName(BACKGROUND_TASK_NAME);
        thread.start();
    }


    private void runDownloadTask(final FeatureQuery query, final Session session, final String farmId)
            throws InterruptedException, ExecutionException, UnknownHostException, IOException
    {

        // syncFieldFeatures only starts the thread with a non-null query; this guard covers any
        // other caller.
        if(query == null)
        {
            Log.i(LOG_TAG, "FieldFeatureRequest is null/empty");
            return ;
        }

        // The counter numbers each thread the pool creates.
        final AtomicInteger ai = new AtomicInteger(1);
        ThreadFactory tf = new ThreadFactory()
        {
            public Thread newThread(Runnable r)
            {
                return new Thread(r, "My task downloader" + ai.getAndIncrement());
            }
        };

        // The flag is reset before the new executor exists, so the stopTaskDownload in the finally
        // block does shut this executor down.
        cancelled = false;
        executor = Executors.newFixedThreadPool(THREAD_COUNT, tf);

        Set<Callable<Integer>> callaables = new HashSet<Callable<Integer>>(THREAD_COUNT);
        Log.i(LOG_TAG, " Executor - Downloading task size = "+THREAD_COUNT);

        callaables.add(new Callable<Integer>(){
            public Integer download() throws Exception
            {
                // Interruption is checked only once, before the first page; the loop does not
                // check it again between pages.
                if (Thread.currentThread().isInterrupted())
                {
                    return 0;
                }

                int total= 0;
                int[] downloadCount= new int[1];

                int isContinue= 0;
                // Example: take 50 and skip 50 at entry; a page of 50 raises skip to 100, a page
                // of 20 stops the loop. A failed page also stops it.
                do {
                    boolean isSucess = downloadFieldFeaturesPage(session, farmId, query, downloadCount);
                    Log.i(LOG_TAG, "DownloadCount: "+downloadCount[0]);
                    if(isSucess)
                    {
                        if(downloadCount[0] == query.getTake())
                            isContinue= 1;
                        else
                            isContinue= 0;

                        if(isContinue == 1)
                        {
                            int skip = query.getSkip();
                            skip= skip + downloadCount[0];
                            query.setSkip(skip);
                        }
                        Log.i(LOG_TAG, "Next Skip: "+query.getSkip());
                    }
                    else
                        isContinue= 0;
                }while (isContinue == 1) ;

                // In the example, total = 100 + 20 = 120, the offset just past the last feature
                // read.
                total= query.getSkip() + downloadCount[0];
                return total;
            }

            @Override
            public Integer call() throws Exception
            {
                return download();
            }
        });

        try
        {
            // invokeAll blocks until the callable finishes; future.get rethrows any exception from
            // it wrapped in ExecutionException, which reaches the thread's catch blocks.
            List<Future<Integer>> futures = executor.invokeAll(callaables);
            for(Future<Integer> future : futures)
            {
                int size = future.get();
                Log.i(LOG_TAG, "Feature download size = "+size);
            }
        }
        catch(RejectedExecutionException ex)
        {
            // A rejected submission is logged and the method returns; the finally block still
            // runs.
            Log.i(LOG_TAG, "isTaskDownloadStopped = "+cancelled);
            Log.e(LOG_TAG, ex.getMessage(), ex);
            return;
        }
        finally
        {
            callaables.clear();
            // Runs on success and on any exception, so each executor is shut down and its thread
            // released.
            stopTaskDownload();
        }
    }

    /**
     * Can be called from another thread to interrupt the running task through shutdownNow; it does
     * nothing when no executor exists or this one was already stopped.
     */
    public void stopTaskDownload()
    {
        if(executor!= null && !cancelled)
        {
            Log.i(LOG_TAG, "stopTaskDownload");
            executor.shutdownNow();
            cancelled = true;
        }
    }

    /**
     * Sends the feature JSON as a PUT. Only an HTTP 200 counts as added, and then the feature's
     * images are synced against the local dbFeatureId.
     */
    public boolean addNewFeature(String jsonString, Session session, long dbFeatureId,
                                 String farmId)
            throws SocketException, IOException, JSONException
    {
        if(session.getTicket() == null)
        {
            Log.i(LOG_TAG, " addNewFeature Return No ticket found");
            return false;
        }

        String urlString = String.format(FIELD_FEATURES_URL_FORMAT, session.getScheme(), session.getHost());

        HttpClient httpClient = new HttpClient(context);
        Log.i(LOG_TAG, "addNewFeature URL:" + urlString);
        Log.i(LOG_TAG, "addNewFeature - JsonString = " + jsonString);

        HttpResponse httpResponse = httpClient.execute(
                new HttpRequest(urlString, jsonString, HttpRequest.METHOD_PUT, HttpRequest.CONTENT_JSON,
                        session.getTicket(), false));

        String response = httpClient.readBody(httpResponse.text);

        Log.i(LOG_TAG, "addNewFeature  Response code:" + httpResponse.statusCode);
        Log.i(LOG_TAG, "addNewFeature  Response:" + response);
        FieldFeatureSync featureSync = new FieldFeatureSync();
        boolean isFeatureAdded = false;
        if(200 == httpResponse.statusCode)
        {
            isFeatureAdded = true;

            // The server's response body is paired with the local row id so that FieldFeatureSync
            // can process the images for that feature.
            featureSync.syncFeatureImages(context, response, dbFeatureId, farmId);
        }
        else
        {
            Log.i(LOG_TAG, "addNewFeature Exception-ErrorCode:" + httpResponse.statusCode);
            // A ticket error is checked first; DeviceNotFound is only looked at when the 400 is
            // not a ticket error.
            if (httpResponse.statusCode == 400 && featureSync.isTicketError(response))
            {
                RefreshResult refreshResult = session.refreshSession(false);
                if (refreshResult != null && refreshResult.success)
                {
                    return addNewFeature(jsonString, session, dbFeatureId,
                            farmId);
                }
            }
            else
            {
                if (httpResponse.statusCode == 400 && featureSync.getErrorCode().equals("DeviceNotFound"))
                {
                    // If registration fails, isFeatureAdded holds false and that is what the
                    // method returns.
                    isFeatureAdded = session.registerDevice();
                    if (isFeatureAdded)
                    {
                        return addNewFeature(jsonString, session, dbFeatureId,
                                farmId);
                    }
                }
            }
        }

        String messgage = featureSync.toString();
        Log.i(LOG_TAG, "addNewFeature - FeatureResponse:"+messgage);
        return isFeatureAdded;
    }

}
