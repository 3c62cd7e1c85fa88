package com.welvavex.mobile.geo2;

/**
 * A position with packed latitude and longitude, and optional time, height,
 * speed, bearing and satellite count.
 */
public class GeoPosition 
{
    /**
     * Latitude and longitude are packed at 6,000,000 units per degree, as produced by
     * UtmConverter.packCoord.
     */
    private long latitude;
    private long longitude;
    private long timeMillis;
    private long speed;    
    private boolean accuracyKnown;
    private boolean heightKnown;
    private boolean timeKnown;
    
    private int satellites;
    
    private int heightMeters;
    private int bearing;
    

    
  
    /**
     * constructor
     * @param timeMillis
     * @param includeTimeMillis
     * @param latitude
     * @param longitude
     * @param hasLatLonAccuracy
     * @param heightMeters
     * @param hasHeightAccuracy
     * @param speed
     * @param bearing
     * @param satellites
     */
    public GeoPosition(
            long timeMillis, 
            boolean includeTimeMillis, 
            long latitude, 
            long longitude, 
            boolean hasLatLonAccuracy, 
            int heightMeters, 
            boolean hasHeightAccuracy, 
            long speed, 
            int bearing, 
            int satellites)
    {
        // Each boolean marks whether the value before it is meaningful; hasLatLonAccuracy is what
        // hasAccuracy returns.
        super();
        this.timeMillis = timeMillis;
        this.timeKnown = includeTimeMillis;
        this.longitude = longitude;
        this.latitude = latitude;
        this.accuracyKnown = hasLatLonAccuracy;
        this.heightMeters = heightMeters;
        this.heightKnown = hasHeightAccuracy;
        this.speed = speed;
        this.bearing = bearing;
        this.satellites = satellites;
    }
    

    /**
     * constructor
     * @param latitude
     * @param longitude
     */
    public GeoPosition(long latitude, long longitude)
    {
        super();
        this.latitude = latitude;
        this.longitude = longitude;
        // Accuracy is marked known. Height and time stay 0 and unknown, and speed, bearing and
        // satellites stay 0.
        accuracyKnown = true;
    }

    /**
     * constructor
     * @param latitude
     * @param longitude
     * @param heightMeters
     */
    public GeoPosition(long latitude, long longitude, int heightMeters)
    {
        super();
        this.latitude = latitude;
        this.longitude = longitude;
        accuracyKnown = true;
        this.heightMeters = heightMeters;
        // This is like the two-argument form, but height is also marked known.
        heightKnown = true;
    }
    
    /**
     * Everything is left zero or false, including accuracy.
     */
    public GeoPosition()
    {
        
    }
    
    /**
     * @return latitude
     */
    public long getLatitude()
    {
        return latitude;
    }
    
    /**
     * @return longitude
     */
    public long getLongitude()
    {
        return longitude;
    }
    
    /**
     * @return timeMilis
     */
    public long getTimeMillis()
    {
        return timeMillis;
    }
    /**
     * @return if accuracy is known
     */
    public boolean hasAccuracy()
    {
        return accuracyKnown;
    }
    
    public int getSatellites()
    {
        return satellites;
    }
    
    public int getHeightMeters()
    {
        return heightMeters;
    }
    
    /**
     * @return speed in integer form
     */
    public long getSpeed()
    {
        return speed;
    }
    
    /**
     * @return bearing
     */
    public int getBearing()
    {
        return bearing;
    }

    
    /**
     * @return boolean
     */
    public boolean hasHeight()
    {
        return heightKnown;
    }
    
    
    /**
     * @return isTimeBased
     */
    public boolean hasTime()
    {
        return timeKnown;
    }
    
    /**
     * 
     * @return boolean
     */
    public boolean hasSpeed()
    {
        // A speed of 0 or below counts as no speed.
        return speed > 0;
    }
    
    
    /**
     * @param bearing the bearing of this position
     */
    public void setBearing(int bearing)
    {
        this.bearing = bearing;
    }    
    
    
    /**
     * Set the speed of this position, in speed integer
     */
    public void setSpeed(int speed)
    {
        // The int is stored in the long field.
        this.speed = speed;
    }
    
}
