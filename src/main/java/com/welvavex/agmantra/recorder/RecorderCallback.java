/*
 * Listener passed through JobRecorder.setCallback to the codec, with one method per recorder
 * event: a recorded point, a shape change, a batch of loaded points, a stop and a job selection.
 */
package com.welvavex.agmantra.recorder;

import com.welvavex.agmantra.geo.RecordedPoint;
import com.welvavex.agmantra.geo.ShapeType;

import java.util.Vector;

public interface RecorderCallback {

    public abstract void onPointRecorded(long jobId, int shapeType, ShapeType mGPPoint, boolean bAppendToCurrent, boolean sourceGPS);

    public abstract void onShapeChanged(long jobId, int prevShapeType);

    public abstract void onPointsLoaded(Vector<RecordedPoint> points);

    public abstract void onStopped();

    public abstract void onJobSelected(long jobId);
}
