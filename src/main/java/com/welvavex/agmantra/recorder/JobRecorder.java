/*
 * Records points for a job through a ByteCodec built in the constructor, and most methods here
 * forward to that codec. Methods that check for a missing codec return a default: null, -1, 0,
 * false, or true for isStopped and finishJob. A local paused flag is set by pauseJob, cleared by
 * resumeJob and finishJob, and checked by addPointToJob. pause() and resume() go straight to the
 * codec and leave that flag alone. When the codec's shape type is 0, pauseJob, resumeJob and
 * addPointToJob do nothing, and findFeature runs its search only in that case.
 */
package com.welvavex.agmantra.recorder;

import android.util.Log;

import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.geo.Feature;
import com.welvavex.agmantra.geo.GeoPoint2;

public class JobRecorder {

    private ByteCodec instance;

    /**
     * While true, addPointToJob drops incoming points. The database's own paused state is changed
     * at the same moments, through pauseJob and resumeJob.
     */
    private boolean paused;

    public JobRecorder(final long jobId, final AgDatabase database, final String dbName) {
        super();

        this.instance = null;

        this.paused = false;

        instance = new ByteCodec(jobId, database, dbName);
    }

    public long[] getFeatureIds() {
        return instance != null ? instance.getFeatureIds() : null;
    }

    public void setShapeType(final int shapeType) {
        instance.setShapeType(shapeType);
    }

    /**
     * With no codec the recorder reports itself as stopped rather than running.
     */
    public boolean isStopped() {
        return instance != null ? instance.isStopped() : true;
    }

    public void pause() {
        instance.pause();
    }

    public void resume() {
        instance.resume();
    }

    public void setSuspended(final boolean suspend) {
        if (instance != null) {
            instance.setSuspended(suspend);
        }
    }

    public void onStart() {

    }

    public void onStop() {

    }

    /**
     * Returns the id of the flag feature the point becomes, or -1 with no codec. Points added here
     * always use shape type 4 and are continuous.
     */
    public long addPoint(final GeoPoint2 geoPoint) {
        long jobId;

        jobId = -1;

        if (instance != null) {
            jobId = instance.addPoint(geoPoint, 4, true);
        }

        return jobId;
    }

    public void setCurrentJob(final long jobId) {
        if (instance != null) {
            instance.setCurrentJob(jobId);
        }
    }

    public void onLocation(final long jobId, final GeoPoint2 geoPoint) {

    }

    /**
     * The search runs only when the codec's shape type is 0, and it then passes -1 instead of
     * jobId. In any other case jobId comes back unchanged, e.g. jobId 7 while shape type 2 is
     * active returns 7.
     */
    public long findFeature(final int shaptType, final long jobId) {

        long newJobId = jobId;

        if (instance != null) {
            if (instance.getShapeType() == 0) {
                newJobId = instance.findFeature(shaptType, -1);
            }
        }

        return newJobId;

    }

    /**
     * The jobId argument is not used: the codec's currentJobId is the job paused in the database.
     * resumeJob below mirrors this and clears the flag.
     */
    public void pauseJob(final long jobId) {
        if (instance != null && instance.getShapeType() != 0) {
            paused = true;
            instance.database.pauseJob(instance.currentJobId);
        }
    }


    public void resumeJob(final long jobId) {
        if (instance != null && instance.getShapeType() != 0) {
            paused = false;
            instance.database.resumeJob(instance.currentJobId);
        }
    }

    public boolean isComplete() {
        return instance.isComplete();
    }

    /**
     * Clears the pause flag first so later points are accepted again. It then finishes through the
     * codec with true as its first argument, and returns whether endFeature on the codec's current
     * job gave back a non-null result. With no codec it returns true.
     */
    public boolean finishJob(final long featureId, final boolean complete) {
        if (instance != null) {
            paused = false;
            instance.finishJob(true, complete);
            if (instance.database.endFeature(instance.currentJobId, featureId) == null)
                return false;
            else
                return true;
        }
        return true;
    }

    /**
     * Points are stored with the codec's current shape type, not one from the caller, and only
     * continuous is passed through. The jobId argument is not used.
     */
    public void addPointToJob(final long jobId, final GeoPoint2 geoPoint, final boolean continuous) {

        Log.i("JobRecorder", "addFGPPointToFeature mJobInstance.iCurrRecShapeType :" + instance.getShapeType());

        if (instance != null && paused != true &&
                instance.getShapeType() != 0) {
            instance.addPoint(geoPoint, instance.getShapeType(), continuous);
        }
    }

    public void setCallback(final RecorderCallback callback, final boolean requestPoints, final int maxPoints) {
        if (instance != null) {
            instance.setCallback(callback, requestPoints, maxPoints);
        }
    }

    public void close() {
        if (instance != null) {
            instance.close();
        }
    }

    public void removeJob(final long jobId) {
        if (instance != null) {
            instance.removeJob(jobId);
        }
    }

    public boolean isRecording() {
        return instance != null ? instance.isRecording() : false;
    }

    public boolean hasUnsavedData() {
        return instance != null ? instance.hasUnsavedData() : false;
    }

    public boolean isLocked() {
        return instance != null ? instance.isLocked() : false;
    }

    public boolean isEmpty() {
        // With no codec this reports false, not empty, unlike isStopped.
        return instance != null ? instance.isEmpty() : false;
    }

    public Feature getCurrentFeature() {
        return instance != null ? instance.getCurrentFeature() : null;
    }

    public int getPointCount() {
        return instance != null ? instance.getPointCount() : 0;
    }

    public boolean isAutoCloseReached() {
        return instance != null && instance.isAutoCloseReached();
    }

    public void cancelAutoClose() {
        if (instance != null) {
            instance.cancelAutoClose();
        }
    }
}
