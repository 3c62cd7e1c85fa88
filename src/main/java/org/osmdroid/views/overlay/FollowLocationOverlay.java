/*
 * Extends the my-location overlay so that a listener hears each switch of follow mode. Each
 * override reads the follow state before calling the superclass, and it calls the listener only if
 * that earlier state differed from the requested one.
 */
package org.osmdroid.views.overlay;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * The my-location overlay that tells a listener when following the location starts or stops
 * (a drag of the map stops it).
 */
public class FollowLocationOverlay extends MyLocationNewOverlay {

	public interface FollowListener {
		void onFollowChanged(boolean following);
	}

	private FollowListener listener;

	public FollowLocationOverlay(IMyLocationProvider provider, MapView mapView, ResourceProxy resourceProxy) {
		super(provider, mapView, resourceProxy);
	}

	public void setFollowListener(FollowListener listener) {
		this.listener = listener;
	}

	@Override
	public void enableFollowLocation() {
		// The state is read before enabling, so a call made while already following does not
		// notify again.
		boolean changed = !isFollowLocationEnabled();
		super.enableFollowLocation();
		if (changed && listener != null) {
			listener.onFollowChanged(true);
		}
	}

	@Override
	public void disableFollowLocation() {
		// A call made while not following sends no false to the listener.
		boolean changed = isFollowLocationEnabled();
		super.disableFollowLocation();
		if (changed && listener != null) {
			listener.onFollowChanged(false);
		}
	}
}
