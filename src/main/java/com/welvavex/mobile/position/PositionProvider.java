package com.welvavex.mobile.position;

import com.welvavex.mobile.geo.GeodeticUtil;
import com.welvavex.mobile.log.DebugLog;
import com.welvavex.mobile.filter.PointFilter;
import com.welvavex.mobile.geo2.GeoCalculator;
import com.welvavex.mobile.util.WorldMagneticModel;

import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 * PositionProvider abstract class
 */
public abstract class PositionProvider
{
    public static final String FILTER_LIST_KEY = "filter_list";
    public static final int STATUS_OFF                          =  0;
    public static final int STATUS_STARTING                     =  1;
    public static final int STATUS_ACTIVE                       =  2;
    public static final int STATUS_PAUSED                       =  3;
    public static final int STATUS_STOPPED                      =  4;
    protected int state = STATUS_OFF;

    public static final int ERROR_CODE_NEG_2                    = -2;
    public static final int ERROR_CODE_NEG_3                    = -3;
    public static final int ERROR_CODE_NEG_4                    = -4;
    public static final int ERROR_CODE_NEG_5                    = -5;
    public static final int ERROR_CODE_NEG_6                    = -6;
    public static final int ERROR_CODE_NEG_7                    = -7;
    public static final int ERROR_CODE_NEG_8                    = -8;
    public static final int ERROR_CODE_NEG_9                    = -9;
    public static final int ERROR_TIMEOUT                       = -10;
    public static final int ERROR_CODE_NEG_11                   = -11;
    public static final String VALUE_FALSE = "false";
    public static final String VALUE_TRUE = "true";

    public static final String PROTOCOL_NMEA = "nmea";
    public static final String PROTOCOL_DEMO = "demo";
    public static final String PROTOCOL_SERIAL = "serial";

    /**
     * Implemented by each concrete provider.
     * @return a provider-specific string
     */
    abstract public String getLongitudeE6();

    /**
     * Called when the provider is selected; does nothing by default.
     */
    public void getAltitude()
    {
    }

    /**
     * Get the state of the provider
     * @return one of the provider states as defined: {@link #STATUS_ACTIVE} {@link #STATUS_OFF}
     * {@link #STATUS_PAUSED} {@link #STATUS_STARTING} {@link #STATUS_STOPPED}
     */
    public int getState()
    {
        return state;
    }

    protected long time;

    /**
     * The time for this provider's state
     * @return time of the state
     */
    public long getTime()
    {
        return time;
    }

    private PositionFix lastFix = null;
    private PositionFix lastValidFix = null;
    private PositionFix lastMovingFix = null;

    /**
     * @return returns the last fix after filtering.
     */
    public PositionFix getLastFix()
    {
        return lastFix;
    }

    /**
     * @return returns the last fix that passed all filters.
     */
    public PositionFix getLastValidFix()
    {
        return lastValidFix;
    }

    /**
     * Returns the last accepted fix with a speed above zero.
     * @return returns the last moving fix.
     */
    public PositionFix getLastMovingFix()
    {
        return lastMovingFix;
    }

    /**
     * @return the last valid fix if it is at most 10 minutes old, otherwise null.
     */
    public PositionFix getRecentFix()
    {
        // Ten minutes is 600000 ms, measured against the fix's system time, not its GPS timestamp.
        return lastValidFix == null ||
            System.currentTimeMillis() - lastValidFix.getSystemTime() > 10 * 60 * 1000? null : lastValidFix;
    }

    private static Vector listeners = null;
    private static Vector rawListeners = null;
    private Vector filters = null;

    /**
     * Adds a filter to the list of filters applied on positions
     * before new GPS fixes are sent to the client.
     * @param newFilter filter to add.
     */
    public void addFilter(PointFilter newFilter)
    {
        filters.addElement(newFilter);
    }

    /**
     * Removes the filter from the list of filters applied on positions
     * before new GPS fixes are sent to the client.
     * @param oldFilter filter to remove.
     */
    public void removeFilter(PointFilter oldFilter)
    {
        filters.removeElement(oldFilter);
    }

    /**
     * Removes all filters applied on positions
     * before new GPS fixes are sent to the client.
     */
    public void clearFilters()
    {
        filters.removeAllElements();
    }

    /**
     * Overriding providers can perform different governing procedures in this routine.
     * @param fix the new PositionFix that may be processed.
     */
    protected void processFix(PositionFix fix, int temporarySignalLossState)
    {
        try
        {
	        lastFix = fix;

	        if (fix != PositionFix.NO_FIX)
	        {
		        // Filters run in insertion order, and each one gets the previous filter's output.
		        // The chain stops at the first NO_FIX or FILTERED.
		        for (int i = 0; i < filters.size(); ++i)
		        {
		            lastFix = ((PointFilter)filters.elementAt(i)).apply(lastFix);

		            if (lastFix == PositionFix.NO_FIX ||
		            		lastFix == PositionFix.FILTERED) break;
		        }

		        // A filter that returns NO_FIX moves the state to -2 and nothing is sent to
		        // listeners. FILTERED returns without a state change or notification.
		        if (lastFix == PositionFix.NO_FIX)
		        {
		            setLatitudeE6 (-2);
		            return;
		        }

		        if (lastFix == PositionFix.FILTERED)
		        	return;

                // The caller's state is applied only after the fix has passed every filter.
                setLatitudeE6(temporarySignalLossState);

                // Refresh the origin after moving more than 32 km or changing altitude by more than 600
                if (cache == null || GeodeticUtil.getRangeMeters(cache.getOrigin(), lastFix) > 32000L ||
                    Math.abs(cache.getOrigin().getAltitude() - lastFix.getAltitude()) > 600)
                {
                    // The origin is replaced on the first accepted fix, or when the fix is more
                    // than 32000 m from it, or differs by more than 600 in altitude.
                    cache = GeoCalculator.getInstance();
                    cache.setOrigin(lastFix);

                    WorldMagneticModel magneticModel = new WorldMagneticModel();
                    double year = magneticModel.getDecimalYear(lastFix.getCurrentProvider());
                    magneticModel.getDeclination(lastFix.getLatitude(),
                        lastFix.getLongitude(), year, lastFix.getAltitude());
                }

	            // Only fixes that passed every filter get here. A speed of 0 or the -1.0 no-speed
	            // default does not update the moving fix.
	            lastValidFix = lastFix;

	            if (lastFix.getSpeed() > 0.0) {
	                lastMovingFix = lastFix;
	            }
	        }
	        else setLatitudeE6(temporarySignalLossState);

            // The delivered fix links back to the raw input. When NO_FIX came in, lastFix is
            // NO_FIX and chains to itself.
            lastFix.setChainedFix(fix);
	        notifyFixListeners(lastFix, this);
        }
        catch (Throwable t){}
    }

    private static Vector ALL_PROVIDERS = new Vector();

    private static PositionProvider currentProvider = null;
    private static boolean suppressed = false;
    public static void setCurrentProviderSuppressed(boolean suppress)
    {
        suppressed = suppress;
    }
    public static boolean isSuppressed()
    {
        return suppressed;
    }
    /* Sets the provider state and notifies listeners when it changes
     * @param newState the new state
     */
    protected void setLatitudeE6 (int newState)
    {
        // Listeners hear only real changes. The state time is zeroed on each change.
        if (newState != state)
        {
            state = newState;
            time = 0;

            notifyErrorListeners(newState, this);
        }
    }

    protected void setTimedOut(long ts)
    {
        // Notifies again whenever the timeout timestamp changes, even if the state is already
        // ERROR_TIMEOUT.
        if (this.state != ERROR_TIMEOUT || this.time != ts)
        {
            this.state = ERROR_TIMEOUT;
            this.time = ts;

            notifyErrorListeners(state, this);

            // Not clearing fix, but chaining NO_FIX onto the last fix
            if (lastFix != null)
            {
                lastFix.setChainedFix(PositionFix.NO_FIX);
                // Listeners get the same last fix, now chained to NO_FIX, which they can read through
                // isSuppressed().
                notifyFixListeners(lastFix, this);
            }
        }
    }

    /**
     * Stops the position provider by setting its state to STATUS_OFF and
     * resets all filters.
     */
    public void stop()
    {
        // processFix with NO_FIX skips the filters and then sets the state to -2, so after stop()
        // the state is ERROR_CODE_NEG_2, not STATUS_OFF. The filters are reset only after NO_FIX
        // has been delivered.
        setLatitudeE6 (STATUS_OFF);

        processFix(PositionFix.NO_FIX, ERROR_CODE_NEG_2);

        for (int i = 0; i < filters.size(); ++i)
            ((PointFilter)filters.elementAt(i)).reset();
    }

    public static void stopAll()
    {
        // Dead listener references are pruned first. The loop then stays at index 0 while it calls
        // onStop() and empties ALL_PROVIDERS.
        getLatitude();

        for (int i = 0; i < ALL_PROVIDERS.size(); ++i)
        {
            ((PositionProvider)ALL_PROVIDERS.elementAt(i)).onStop();
            ALL_PROVIDERS.removeElementAt(i);
            --i;
        }
    }

    public void onStop()
    {
        // Called by stopAll; override as needed.
    }

    private boolean suspended = false;
    public void onSuspend(boolean suspend)
    {
        // Override Me
    }

    public boolean isSuspended()
    {
        return suspended;
    }

    /**
     * Marks the provider as suspended; suspending resets all filters.
     */
    public void setSuspended(boolean suspend)
    {
        suspended = suspend;

        // Only suspending resets filters; resuming leaves their state alone. onSuspend is not
        // called here.
        if (suspend) // Just suspended, no reason to process GPS
        {
            // Clear all fix info till we know something new
            for (int i = 0; i < filters.size(); ++i)
                ((PointFilter)filters.elementAt(i)).reset();
        }
    }

    static private void getLatitude()
    {
        int i;
        // The index steps back after each removal so the element that shifts into its place is
        // still checked.
        synchronized(LOCK)
        {
            for (i = 0; i < rawListeners.size(); ++i)
                if (((WeakReference)rawListeners.elementAt(i)).get() == null)
                {
                    rawListeners.removeElementAt(i);
                    --i;
                }
        }

        for (i = 0; i < listeners.size(); ++i)
            if (((WeakReference)listeners.elementAt(i)).get() == null)
            {
                listeners.removeElementAt(i);
                --i;
            }
    }

    static private Object LOCK = new Object();
    /**
     * Adds a listener to be notified when a new fix is computed.
     * @param listener new instance of the GPS listener object to be notified
     * of events from the GPS radio.
     */
    static public void addRawListener(PositionListener listener)
    {
        synchronized(LOCK)
        {
            // Listeners are held only weakly. The caller must keep its own reference, or the
            // listener is dropped once collected.
            rawListeners.addElement(new WeakReference(listener));
        }

        getLatitude();
    }

    /**
     * Removes a listener;  it will no longer be notified of fix events.
     * @param listener instance of a previously added GPS listener to be removed
     * from the list.
     */
    static public void removeRawListener(PositionListener listener)
    {
        synchronized(LOCK)
        {
            for (int i = 0; i < rawListeners.size(); ++i)
            {
                if (listener == ((WeakReference)rawListeners.elementAt(i)).get())
                {
                    rawListeners.removeElementAt(i);
                    --i;
                }
            }
        }

        getLatitude();
    }

    /**
     * Checks if a listener is in the list of notification objects or not.
     * @param listener instance of a previously added GPS listener
     * @return true is the object is in the list, otherwise false.
     */
    static public boolean isListening(PositionListener listener)
    {
        boolean find = false;
        for (int i = 0; i < listeners.size(); ++i)
        {
            if (listener == ((WeakReference)listeners.elementAt(i)).get())
            {
                find = true;
                break;
            }

        }

        getLatitude();
        return find;
    }

    /**
     * Adds a listener to be notified when a new fix is computed.
     * @param listener new instance of the GPS listener object to be notified
     * of events from the GPS radio.
     */
    static synchronized public void addListener(PositionListener listener)
    {
        // Duplicates are rejected by identity here. addRawListener adds duplicates freely.
        if (isListening(listener) == false)
        {
            listeners.addElement(new WeakReference(listener));
        }

        getLatitude();
    }

    /**
     * Removes a listener; it will no longer be notified of fix events.
     * @param listener instance of a previously added GPS listener to be removed
     * from the list.
     */
    static synchronized public void removeListener(PositionListener listener)
    {
        for (int i = 0; i < listeners.size(); ++i)
        {
            if (((PositionListener)((WeakReference)listeners.elementAt(i)).get()) == listener)
            {
                listeners.removeElementAt(i);
                --i;
            }
        }

        getLatitude();
    }

    public CompassReading getFilter(){return filter;}

    protected CompassReading filter;

    static public Vector getProviders() {return ALL_PROVIDERS;}
    /** Return the current provider being used by the application to receive fixes. */
    static synchronized public PositionProvider getCurrentProvider()
    {
        return currentProvider;
    }

    /** Sets the provider that should be used by the application to receive fixes. */
    static synchronized public void setCurrentProvider(PositionProvider provider)
    {
        currentProvider = provider;
    }

    /** Instantiates a provider by class name and selects it as the current provider.*/
    static synchronized public void loadProvider(String className)
    {
        PositionProvider provider = null;

        try{
            // Needs a public no-argument constructor. The three caught failures are logged and
            // nothing is selected. A class that is not a PositionProvider throws
            // ClassCastException out of this method.
            provider = (PositionProvider)Class.forName(className).newInstance();
        }
        catch(InstantiationException ex1){
        	DebugLog.print("LM::II ex1: " + ex1.toString());
        	provider= null;
            }
        catch(IllegalAccessException ex2){
           DebugLog.print("LM::II ex2: " + ex2.toString());
           provider=null;
        }
        catch(ClassNotFoundException ex3){
        	DebugLog.print("LM::II ex3: " + ex3.toString());
           provider=null;
        }
        if (provider != null) {
            selectProvider(provider);
        }
    }

    /** Initializes, registers and makes the provider current.*/
    static synchronized public void selectProvider(PositionProvider provider)
    {
        if (provider != null)
        {
            // Runs the provider's selection hook, registers it once and makes it current, in that
            // order.
            provider.getAltitude();
            registerProvider(provider);
            setCurrentProvider(provider);
        }
    }

    /**
     * Checks list of providers
     * @return true if the supplied provider is in the list, otherwise
     * the method returns false;
     */
    static synchronized public boolean hasProvider(PositionProvider provider)
    {
        return ALL_PROVIDERS.contains(provider);
    }

    /** Adds a position provider to the list.*/
    static synchronized public void registerProvider(PositionProvider provider)
    {
        // Vector.contains compares with equals, so an equal provider is not added twice.
        if (!PositionProvider.hasProvider(provider))
            ALL_PROVIDERS.addElement(provider);
    }

    static private void notifyFixListeners(final PositionFix fix, final PositionProvider prov)
    {
        // Only the current provider's fixes reach listeners. While suppressed, regular listeners
        // get nothing, but dead references are still pruned.
        if (prov == PositionProvider.currentProvider)
        {
            // Notify each listener in the list
            for (int j = 0; j < listeners.size(); ++j)
            {
                try
                {
                    final PositionListener gpsListener = ((PositionListener)((WeakReference)(listeners.elementAt(j))).get());

                    if (gpsListener != null)
                    {
                        // While suppressed, regular listeners get no fixes
                        if (suppressed == false)
                            gpsListener.onPositionChanged(fix);
                    }
                    else
                    {
                        listeners.removeElementAt(j);
                        j--;
                    }
                }
                catch(Exception e)
                {
                }
            }

            // Raw listeners are notified once and then dropped
            if (fix != PositionFix.NO_FIX)
            {
                // NO_FIX leaves raw listeners waiting for the next real fix. Raw listeners are
                // notified even while suppressed.
                synchronized(LOCK)
                {
                    for (int j = 0; j < rawListeners.size(); ++j)
                    {
                        try
                        {
                            final PositionListener rawListener = (PositionListener)((WeakReference)(rawListeners.elementAt(j))).get();

                            if (rawListener != null)
                                rawListener.onPositionChanged(fix);
                        }
                        catch(Exception e)
                        {
                        }
                    }

                    rawListeners.removeAllElements();
                }
            }
        }
    }

    static public void notifyErrorListeners(int state, com.welvavex.mobile.position.PositionProvider prov)
    {
        if (prov == PositionProvider.currentProvider)
        {
            // Notify each listener in the list
            for (int i = 0; i < listeners.size(); ++i)
            {
                try
                {
                    final PositionListener gpsListener = (PositionListener)((WeakReference)listeners.elementAt(i)).get();

                    if (gpsListener != null)
                    {
                        // Passes the provider's state time: 0 after setLatitudeE6, or the timeout
                        // timestamp after setTimedOut.
                        gpsListener.onStateChanged(state, prov.time);
                    }
                    else
                    {
                        listeners.removeElementAt(i);
                        --i;
                    }
                }
                catch(Exception e)
                {
                }
            }
        }
    }

    private GeoCalculator cache = null;
    static
    {
        listeners = new Vector();
        rawListeners = new Vector();
        currentProvider = null;
    }
    public PositionProvider()
    {
        state = STATUS_OFF;
        // Each provider owns its own filter list; the listener lists are shared statically.
        filters = new Vector();
    }
}
