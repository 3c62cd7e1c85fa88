package com.welvavex.mobile.geo;

/**
 * This class represents a datum and provides conversion
 * between datums. It takes parameters for the datum to convert to
 * and the datum to convert from. The parameters of a datum can be 
 * specific numbers for a certain ellipsoid, such as "international
 * meter" or affine transformation factors for a given WGS84 <code>GeodeticCoordinate</code>.
 * The two static references to this class represent most of the commonly used
 * datums.
 */
public class Datum
{
	/*	
	 * These are the offsets and variables for the WGS84 datum
	 */
	public static final Datum WGS84 = new Datum("WGS84",
			                          6378137.000,	//Equatorial radius
			                          298.257223563,	//Inverse flattening
			                          0.00669437999013,	//Eccentricity Squared
			                          0.00673949674227,	//Second Ecentricity Squared
			                          0,	//Meridian Offset
			                          0,	//Meridian Coefficient
			                          111132.952547919,	//Meters per degree
			                          -32009.686873,	//East Offset
			                          -134.6609060,	//North Offset
			                          6364902.166302451,	//Polar Radius
			                          0.00502284937263,	//A coefficient
			                          0.0000296075922849,	//B coefficient
			                          0, 0, 0);//These are for transforming to and from WGS84
	/**
	 * transform reads these parameters, including the last three X, Y, Z shifts, whenever NAD27 is
	 * one side of a conversion.
	 */
	public static final Datum NAD27 = new Datum("NAD27",
			                          6378206.4,	//Equatorial radius
			                          294.9786982,	//Inverse flattening
			                          0.00676865799760,	//Eccentricity Squared
			                          0.00681478494623,	//Second Eccentricity Squared
			                          -69.4,	//Meridian Offset
			                          -0.000037264639,	//Meridian Coefficient
			                          111132.089366339,	//Meters per degree
			                          -32365.050851,	//East Offset
			                          -137.67497000,	//North Offset
			                          6364852.729437174,	//Polar Radius
			                          0.00507860352832,	//A coefficient
			                          0.0000302705212218,	//B coefficient
			                          -8.0, 160.0, 176.0);//These are for transforming to and from WGS84
	
	private String name;
	
	private double semiMajorAxis;
	
	private double inverseFlattening;
	
	private double eccentricitySquared;
	
	private double secondEccentricitySquared;
	
	private double meridianOffset;
	
	private double meridianCoefficient;
	
	private double metersPerDegree;
	
	private double eastOffset;
	
	private double northOffset;
	
	private double polarRadius;
	
	private double coefficientA;
	
	private double coefficientB;
	
	private double shiftX;
	
	private double shiftY;
	
	private double shiftZ;
	
	public String getName(){
		return name;
	}
	
	/**
	 * Constructor for passing in values for all required parameters
	 * 
	 * @param semiMajorAxis Equatorial radius - Semi-major axis
	 * @param inverseFlattening Inverse flattening
	 * @param eccentricitySquared
	 * @param secondEccentricitySquared
	 * @param meridianOffset
	 * @param meridianCoefficient
	 * @param metersPerDegree
	 * @param eastOffset
	 * @param northOffset 
	 * @param polarRadius Polar radius
	 * @param a A coefficient
	 * @param b B coefficient
	 * @param shiftX X Shift
	 * @param shiftY 
	 * @param shiftZ 
	 */
	public Datum(String name, double semiMajorAxis, double inverseFlattening,
				 double eccentricitySquared, double secondEccentricitySquared,
				 double meridianOffset, double meridianCoefficient, double metersPerDegree,
				 double eastOffset, double northOffset, double polarRadius, double a, double b,
				 double shiftX, double shiftY, double shiftZ)
	{
		// Values are stored as given, and no consistency between them is checked.
		this.name = name;
		this.semiMajorAxis = semiMajorAxis;
		this.inverseFlattening = inverseFlattening;
		this.eccentricitySquared = eccentricitySquared;
		this.secondEccentricitySquared = secondEccentricitySquared;
		this.meridianOffset = meridianOffset;
		this.meridianCoefficient = meridianCoefficient;
		this.metersPerDegree = metersPerDegree;
		this.eastOffset = eastOffset;
		this.northOffset = northOffset;
		this.polarRadius = polarRadius;
		this.coefficientA = a;
		this.coefficientB = b;
		this.shiftX = shiftX;
		this.shiftY = shiftY;
		this.shiftZ = shiftZ;
	}

	/**
	 * Get the equatorial radius, or semi-major axis 
	 * @return the semi major axis
	 */
	public double getSemiMajorAxis()
	{
		return semiMajorAxis;
	}
	
	/**
	 * Get the number of meters per degree
	 * @return the meters per degree
	 */
	public double getMetersPerDegree()
	{
		return metersPerDegree;
	}
	
	/**
	 * Get the meridian offset
	 * @return the meridian offset
	 */
	public double getMeridianOffset()
	{
		return meridianOffset;
	}
	
	/**
	 * Get the meridian coefficient
	 * @return the meridian coefficient
	 */
	public double getMeridianCoefficient()
	{
		return meridianCoefficient;
	}
	
	/**
	 * Gets the eccentricity squared
	 * @return the eccentricity squared
	 */
	public double getEccentricitySquared() {
		return eccentricitySquared;
	}

	/**
	 * Get the second eccentricity squared
	 * @return the second eccentricity squared
	 */
	public double getSecondEccentricitySquared() {
		return secondEccentricitySquared;
	}
	
	/**
	 * Get the inverse flattening
	 * @return the inverse flattening
	 */
	public double getInverseFlattening()
	{
		return inverseFlattening;
	}

	/**
	 * Get the east offset
	 * @return the east offset
	 */
	public double getEastOffset() {
		return eastOffset;
	}

	/**
	 * Get the north offset
	 * @return the north offset
	 */
	public double getNorthOffset() {
		return northOffset;
	}

	/**
	 * Get the A coefficient
	 * @return the A coefficient
	 */
	public double getCoefficientA() {
		return coefficientA;
	}

	/**
	 * Get the B coefficient
	 * @return the B coefficient
	 */
	public double getCoefficientB() {
		return coefficientB;
	}

	/**
	 * Get the polar radius 
	 * @return the polar radius
	 */
	public double getPolarRadius() {
		return polarRadius;
	}
	
	/**
	 * Transform the given <code>GeodeticCoordinate</code> from one <code>Datum</code>
	 * to another
	 * 
	 * @param from Datum to transform from
	 * @param to Datum to transform to
	 * @param point the geodetic coordinate to transform
	 * @return the transformed <code>GeodeticCoordinate</code>
	 */
	public static GeodeticCoordinate transform(Datum from, Datum to, GeodeticCoordinate point)
	{
		//If they're the same, don't need to transform
		if(from == to)
		{
			// Equality is by reference, and the same instance comes back. A caller that changes
			// the result also changes point.
			return point;
		}
		

		//For now just handling the two types
		Datum xDatum = (from == WGS84)? to: from;
		
		// Altitude is a whole number of meters, so any fraction is already gone before the shift.
		int alt = point.getAltitude();

		// Degrees to radians (π/180).
		double latitude = point.getLatitude() * 0.017453292519943295;
		double longitude = point.getLongitude() * 0.017453292519943295;
		double altitude = alt;
		
		double latOffset, lonOffset, altOffset;
		
		// Only the parameters of the datum that is not WGS84 are read. When neither side is WGS84,
		// those of from are used.
		double radius = xDatum.getSemiMajorAxis();
		double eccentricitySquared = xDatum.getEccentricitySquared();
		double inverseFlattening = xDatum.getInverseFlattening();
		double meridianOffset = xDatum.getMeridianOffset();
		double meridianCoefficient = xDatum.getMeridianCoefficient();
		double dX = xDatum.shiftX;
		double dY = xDatum.shiftY;
		double dZ = xDatum.shiftZ;
		
		//Other stuff, don't need to keep creating them
		double sinLat = Math.sin(latitude);
		double cosLat = Math.cos(latitude);
		
		double sinLon = Math.sin(longitude);
		double cosLon = Math.cos(longitude);
		
		//Calculate
		double inner = eccentricitySquared * sinLat * sinLat;
		// Together these give curvature = 1 + inner/2 + 3·inner²/8, the series for 1/sqrt(1 −
		// inner). At 45° on WGS84, inner ≈ 0.0033472, curvature ≈ 1.0016778 and rho ≈ 6,388,838 m.
		double inner2 = 1.0f + (3*inner/4.0);
		double curvature = inner * inner2 / 2.0 + 1.0;
		double rho = radius * curvature;

		// 2·sinLat·cosLat is sin(2·lat), and the denominator equals (1 − e²)·radius·curvature³.
		// The result is in radians because it is added to the radian latitude.
		latOffset = (-dX*sinLat*cosLon - dY*sinLat*sinLon + dZ*cosLat +
				((2*sinLat*(cosLat)))*((meridianCoefficient*radius)+(meridianOffset/inverseFlattening)))
				/((1.0 - eccentricitySquared)*rho*curvature*curvature);
		
		// Guards the division by rho·cosLat, which is zero at a pole.
		if(cosLat == 0)
		{
			lonOffset = 0;
		}
		else
		{
			lonOffset = (-dX*sinLon + dY*cosLon)/(rho*cosLat);
		}
		// The altitude offset is in meters and is added straight onto altitude.
		altOffset = dX*cosLat*cosLon + dY*cosLat*sinLon + dZ*sinLat +
				((meridianCoefficient*radius)+(meridianOffset/inverseFlattening))*(sinLat*sinLat) - meridianOffset;
		
		// One set of offsets serves both directions, so converting out of WGS84 applies them with
		// the opposite sign.
		if(from == WGS84)
		{
			latOffset = -latOffset;
			lonOffset = -lonOffset;
			altOffset = -altOffset;
		}
		
		// Back to degrees (180/π). The int cast truncates toward zero, so 12.7 becomes 12 and
		// −12.7 becomes −12.
		return new GeodeticCoordinate((latOffset+latitude)*57.29577951308232, (longitude+lonOffset)*57.29577951308232, (int)(altOffset+altitude));
	}
	
	/**
	 * Any name other than "NAD27", ignoring case, gives WGS84. This includes null.
	 */
	public static Datum fromName(String datum) {
		Datum result = WGS84;
		if(NAD27.getName().equalsIgnoreCase(datum)) {
			result = NAD27;
		}
		return result;
	}
}
