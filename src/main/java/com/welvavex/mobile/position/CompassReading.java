package com.welvavex.mobile.position;

/**
 * One orientation sensor reading (degrees): the azimuth gives the heading that replaces the GPS
 * bearing of the provider's fixes.
 */
public class CompassReading
{
    private final float azimuth;
    private final boolean valid;
    private final float pitch;
    private final float roll;

    public CompassReading(float azimuth, boolean valid, float pitch, float roll)
    {
        this.azimuth = azimuth;
        this.valid = valid;
        this.pitch = pitch;
        this.roll = roll;
    }

    public float getHeading()
    {
        return azimuth;
    }
}
