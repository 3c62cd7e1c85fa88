package com.welvavex.mobile.geo2;

/**
 * Ellipsoid parameters of a datum, as used for UTM conversion,
 * and the parameters required to shift positions between the datum and WGS84.
 */
public class Datum
{
    private String name;
    private double semiMajorAxis;
    private double inverseFlattening;
    private double eccentricitySquared;
    private double secondEccentricitySquared;
    
    /**
     * These two are read only by convertDatum, and both are 0 for WGS84.
     */
    private double radiusTermA;
    private double radiusTermB;
    
    private double arcCoefficient; // meridian arc length per degree of latitude
    private double coefficientK; // meridian arc series coefficient
    private double coefficientL; // meridian arc series coefficient
    /**
     * utmToLatLon divides the northing by this to get a first footpoint latitude in radians.
     */
    private double centralScale;
    private double offsetX; // footpoint latitude series coefficient
    private double offsetY; // footpoint latitude series coefficient
    
    // shift of the datum origin along X, Y and Z
    private double helmertX;
    private double helmertY;
    private double helmertZ;



    
    
    public String getName()
    {
        return name;
    }




    /**
     * Constructor.
     *  
     * @param name the name to which the following elipsoid parameters belong.
     * @param semiMajorAxis the semi major axis
     * @param inverseFlattening 1/flattening
     * @param eccentricitySquared the eccentricity squared
     * @param secondEccentricitySquared 2nd eccentricity squared, aka eccentricity' ^2
     * @param radiusTermA the semi major axis term of the shift formula.
     * @param radiusTermB the flattening term of the shift formula.
     * @param arcCoefficient the meridian arc length per degree of latitude
     * @param coefficientK the first meridian arc series coefficient
     * @param coefficientL the second meridian arc series coefficient
     * @param centralScale Scale factor along Central Meridian
     * @param offsetX the first footpoint latitude series coefficient.
     * @param offsetY the second footpoint latitude series coefficient.
     * @param helmertX shift along X
     * @param helmertY shift along Y
     * @param helmertZ shift along Z
     */
    public Datum(String name, double semiMajorAxis, double inverseFlattening, 
            double eccentricitySquared, double secondEccentricitySquared, double radiusTermA, 
            double radiusTermB, double arcCoefficient, double coefficientK, double coefficientL, 
            double centralScale, double offsetX, double offsetY, double helmertX, double helmertY, double helmertZ)
    {
        // Values are stored as given, with nothing checked or derived. The eccentricities must
        // therefore agree with the axis and flattening passed in.
        super();
        this.name = name;
        this.semiMajorAxis = semiMajorAxis;
        this.inverseFlattening = inverseFlattening;
        this.eccentricitySquared = eccentricitySquared;
        this.secondEccentricitySquared = secondEccentricitySquared;
        this.radiusTermA = radiusTermA;
        this.radiusTermB = radiusTermB;
        this.arcCoefficient = arcCoefficient;
        this.coefficientK = coefficientK;
        this.coefficientL = coefficientL;
        this.centralScale = centralScale;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.helmertX = helmertX;
        this.helmertY = helmertY;
        this.helmertZ = helmertZ;
    }




    /**
     * @return the semiMajorAxis
     */
    public double getSemiMajorAxis()
    {
        return semiMajorAxis;
    }


    /**
     * @return the arcCoefficient
     */
    public double getArcCoefficient()
    {
        return arcCoefficient;
    }

    /**
     * @return the radiusTermA
     */
    public double getRadiusTermA()
    {
        return radiusTermA;
    }
    
    /**
     * @return the radiusTermB
     */
    public double getRadiusTermB()
    {
        return radiusTermB;
    }
    
    
    /**
     * @return the eccentricitySquared
     */
    public double getEccentricitySquared()
    {
        return eccentricitySquared;
    }
    
    
    
    /**
     * @return the secondEccentricitySquared
     */
    public double getSecondEccentricitySquared()
    {
        return secondEccentricitySquared;
    }

    
    /**
     * @return the inverseFlattening
     */
    public double getInverseFlattening()
    {
        return inverseFlattening;
    }
    
    /**
     * @return the coefficientK
     */
    public double getCoefficientK()
    {
        return coefficientK;
    }

    
    /**
     * @return the coefficientL
     */
    public double getCoefficientL()
    {
        return coefficientL;
    }
    
    /**
     * @return the offsetX
     */
    public double getOffsetX()
    {
        return offsetX;
    }

    
    /**
     * @return the offsetY
     */
    public double getOffsetY()
    {
        return offsetY;
    }

    
    /**
     * @return the centralScale
     */
    public double getCentralScale()
    {
        return centralScale;
    }
    
    
    /**
     * convertDatum recognises WGS84 by this instance, through reference comparison. Its shifts and
     * radius terms are all zero.
     */
    public static final Datum WGS84 = new Datum("WGS84", 6378137.0, 298.257223563, 0.00669437999013, 0.00673949674227, 0, 0, 111132.952547919, -32009.686873, -134.660906, 6364902.166302451, 0.00502284937263,  0.0000296075922849, 0, 0, 0);
    /**
     * The shift is -8, 160, 176 m along X, Y and Z. The radius terms carry the axis and flattening
     * difference used in the shift formula.
     */
    public static final Datum NAD27 = new Datum("NAD27", 6378206.4, 294.9786982, 0.0067686579976, 0.00681478494623, -69.4, -0.000037264639, 111132.089366339, -32365.050851, -137.67497, 6364852.729437174, 0.00507860352832, 0.0000302705212218, -8, 160, 176);
    
    
    
    /**
     * Shifts a position from one datum to another; one of the two is expected to be WGS84.
     * @param from the datum of the position
     * @param to the wanted datum
     * @param position the position to shift
     * @return the shifted position, or the same one if both datums are the same
     */
    public static GeoPosition convertDatum(Datum from, Datum to, GeoPosition position)
    {
        // Datums are compared by reference, so only the same instance counts as equal. In that
        // case the input object itself is returned.
        if (from != to)
        {
            int heightMeters = position.getHeightMeters();
            double latitude;
            double longitude;
            Datum datum;

            // the shift parameters are those of the datum that is not WGS84
            if (from == WGS84)
            {
                datum = to;
            }
            else
            {
                // When neither side is WGS84, the parameters of from are used.
                datum = from;
            }
            
            
            // Packed units go to radians: 6,000,000 units per degree, then π/180.
            latitude = (double)position.getLatitude() / (600 * 100 * 100) * (Math.PI / 180);
            longitude = (double)position.getLongitude() / (600 * 100 * 100) * (Math.PI / 180);

            double m = datum.getSemiMajorAxis();
            double e2 = datum.getEccentricitySquared();
            double invaf = datum.getInverseFlattening();
            double aq = datum.getRadiusTermA();
            double bq = datum.getRadiusTermB();
         
            double X = datum.helmertX;
            double Y = datum.helmertY;
            double Z = datum.helmertZ;

          
            
            double sinPhi = Math.sin(latitude); 
            double cosPhi = Math.cos(latitude);
            double sinLambda = Math.sin(longitude); 
            double cosLambda = Math.cos(longitude);

            double eSinSquared = e2 * sinPhi * sinPhi;
            
            // f4 is the series for 1/sqrt(1 - e²sin²φ), so rn approximates the prime vertical
            // radius.
            double f4 = eSinSquared * (1.0 + 3.0 * eSinSquared / 4.0) / 2.0 + 1.0;

            double rn = m * f4;
            
            double rm = m * bq + (aq / invaf);  // combined axis and flattening shift term

            
            double f2e = -X * sinPhi * cosLambda - Y * sinPhi * sinLambda + Z * cosPhi + 2.0 * sinPhi * cosPhi * rm;
            
            
            // rn * f4² equals m * f4³, so with (1 - e2) this approximates the meridian radius
            // a(1-e²)/(1-e²sin²φ)^1.5.
            double f2d = (1.0 - e2) * rn * f4 * f4;
            double delta_phi = f2e / f2d; // Compute the change in latitude


            // Compute the change in longitude  
            double f3;
    
            if (cosPhi == 0.0)    // divide by zero, so set to 0
            {
                f3 = 0.0;
            }
            else
            {
                double f3b = rn * cosPhi;
                f3 = (-X * sinLambda + Y * cosLambda) / f3b;
            }
            double delta_lambda = f3;
            
          
            // Compute the change in ellipsoidal height
            double f5 = X * cosPhi * cosLambda + Y * cosPhi * sinLambda + Z * sinPhi + rm * (sinPhi * sinPhi) - aq;          
            double delta_h = f5;
       
            // The deltas are applied as computed when converting from the other datum. Converting
            // from WGS84 negates them, still evaluated at the input position.
            if (from == WGS84)
            {
                delta_phi = -delta_phi;
                delta_lambda = -delta_lambda;
                delta_h = -delta_h;
            }

            latitude = latitude + delta_phi;
            longitude = longitude + delta_lambda;
            // The height change is truncated to whole metres.
            heightMeters = (int)(heightMeters + delta_h);
            
            // A new object carries over time, flags, speed, bearing and satellites unchanged; only
            // latitude, longitude and height shift.
            position = new GeoPosition
            (
                    position.getTimeMillis(), position.hasTime(),
                    (long) (latitude     * (180/Math.PI) * (600*100*100)), 
                    (long) (longitude    * (180/Math.PI) * (600*100*100)), 
                    position.hasAccuracy(), heightMeters, position.hasHeight(), position.getSpeed(), position.getBearing(), position.getSatellites()
            ); 
            
        }
        return position;
    }    
}
