package com.welvavex.mobile.position;

/**
 * One orientation sensor reading (degrees): the azimuth gives the heading that replaces the GPS
 * bearing of the provider's fixes.
 */
public class CompassReading
{
    private final float azimuth;

    /** The validity flag, pitch and roll of the reading are not used. */
    public CompassReading(float azimuth, boolean valid, float pitch, float roll)
    {
        this.azimuth = azimuth;
    }

    public float getHeading()
    {
        return azimuth;
    }
}
