package com.welvavex.mobile.position;

import com.welvavex.mobile.util.StringUtils;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Convenience functions for parsing NMEA input.
 */
public class NmeaParser
{
    static final private int FIELD_2 = 2;
    static final private int FIELD_3 = 3;
    static final private int FIELD_4 = 4;
    static final private int FIELD_5 = 5;
    static final private int FIELD_6 = 6;
    static final private int FIELD_7 = 7;
    static final private int FIELD_8 = 8;
    static final private int FIELD_9 = 9;
    static final private int FIELD_10 = 10;
    static final private int FIELD_11 = 11;
    /** Vector index. The Vector is always zero based.*/
    static final private int INDEX_0 = 0;
    /** Vector index. The Vector is always zero based.*/
    static final private int INDEX_1 = 1;
    /** Vector index. The Vector is always zero based.*/
    static final private int INDEX_2 = 2;
    /** Vector index. The Vector is always zero based.*/
    static final private int INDEX_3 = 3;
    /** Vector index. The Vector is always zero based.*/
    static final private int INDEX_4 = 4;
    /** Vector index. The Vector is always zero based.*/
    static final private int INDEX_5 = 5;
    /** Vector index. The Vector is always zero based.*/
    static final private int INDEX_6 = 6;
    /** Vector index. The Vector is always zero based.*/
    static final private int INDEX_7 = 7;
    /** Vector index. The Vector is always zero based.*/
    static final private int INDEX_8 = 8;
    /** Vector index. The Vector is always zero based.*/
    static final private int INDEX_9 = 9;
    /** Vector index. The Vector is always zero based.*/
    static final private int INDEX_10 = 10;
    /** Vector index. The Vector is always zero based.*/
    static final private int INDEX_11 = 11;
    /** Vector index. The Vector is always zero based.*/
    static final private int INDEX_12 = 12;
    /** Vector index. The Vector is always zero based.*/
    static final private int INDEX_13 = 13;
    /** Vector index. The Vector is always zero based.*/
    static final private int INDEX_14 = 14;

    /** NMEA data field.*/
    static final private int COLUMN_0 = 0;
    static final private int KIND_0 = 0;
    /** NMEA data field.*/
    static final private int COLUMN_1 = 1;
    /** NMEA data field.*/
    static final private int COLUMN_2 = 2;
    static final private int KIND_1 = 1;

/** NMEA data field.*/
static final private int COLUMN_3 = 3;
/** NMEA data field.*/
static final private int COLUMN_4 = 4;
/** NMEA data field.*/
static final private int COLUMN_5 = 5;
/** NMEA data field.*/
static final private int COLUMN_6 = 6;
/** NMEA data field.*/
static final private int COLUMN_7 = 7;
    private static final int COLUMN_8 = 8;

    /** If field names change, hash table lookups will to retrieve them fail, so don't 
        forget to change any hash table references in the methods below. Make sure to keep
        the order of the field names the same as that described in the document or struct.
        */
    @SuppressWarnings("CollectionDeclaredAsConcreteClass")
    static private Hashtable SENTENCE_FIELDS = new Hashtable();
    static {
        // { VTG IDs
        SENTENCE_FIELDS.put("VTG", new String[] { "ID", 
                                                  "TRUE_COURSE",
                                                  "TRUE_COURSE_INDICATOR",
                                                  "MAGNETIC_COURSE",
                                                  "MAGNETIC_COURSE_INDICATOR",
                                                  "SPEED_KNOTS",
                                                  "SPEED_KNOTS_INDICATOR",
                                                  "SPEED_KMH",
                                                  "SPEED_KMH_INDICATOR" });

        // end VTG IDs }

        // { GGA IDs
        SENTENCE_FIELDS.put("GGA", new String[] { "ID",
                                                  "TIMESTAMP",
                                                  "LATITUDE",
                                                  "LATITUDE_DIRECTION",
                                                  "LONGITUDE",
                                                  "LONGITUDE_DIRECTION",
                                                  "QUALITY",
                                                  "NUMSATS",
                                                  "DILUTION",
                                                  "ALTITUDE",
                                                  "ALTITUDE_UNITS",
                                                  "SEPARATION",
                                                  "SEPARATION_UNITS",
                                                  "DIFFERENTIAL_AGE",
                                                  "DIFFERENTIAL_STATION" });

        // end GGA IDs }

        // { RMC IDs
        SENTENCE_FIELDS.put("RMC", new String[] { "ID",
                                                  "TIMESTAMP",
                                                  "STATUS",
                                                  "LATITUDE",
                                                  "LATITUDE_DIRECTION",
                                                  "LONGITUDE",
                                                  "LONGITUDE_DIRECTION",
                                                  "SPEED_KNOTS",
                                                  "TRUE_COURSE",
                                                  "DATE",
                                                  "MAGNETIC_VARIATION" });

        // end RMC IDs }


    }

    /**
     * Returns true if the sentence begins with '$' and ends
     * with a newline.
     */
    static public boolean isNmeaSentence(String sentence) {
        // A sentence without its trailing newline is rejected.
        return sentence.startsWith("$") && sentence.endsWith("\n");
    }

    /**
     * Checks whether the sentence identifier first occurs at index 3,
     * as in GPGGA or GPRMC.
     * @param sentence NMEA sentence composed of comma-delimited data units.
     * @param s one of the special sentence identifiers
     * @return true if the sentence is of the type indicated by its characters.
     */
    static public boolean isSentenceType(String sentence, String s)
    {
        // For "$GPGGA", "GGA" starts at index 3. If the identifier also appears earlier, the
        // result is false.
        return sentence.indexOf(s) == 3;
    }

    /**
     * Parses a sentence as a record of values. These values are
     * hashed to field names based on the type of record present.
     * @param sentence NMEA sentence composed of comma-delimited data units.
     * @return record of data units found to be present in an input sentence. The method
     * returns null if it cannot identify the sentence as VTG, GGA, or RMC.
     */
    static public Hashtable parseSentenceFields(String sentence)
    {
        Hashtable fieldData = null;
        Vector tokens = StringUtils.split(sentence, ",");

        if (tokens.size() > 0 && ((String)tokens.elementAt(KIND_0)).length() > 3)
        {
            // The identifier is everything after the first three characters, so "$GPGGA" yields
            // "GGA". It must match a key exactly.
            String id = ((String)tokens.elementAt(KIND_0)).substring(3);

            if (SENTENCE_FIELDS.get(id) != null){
                // Data ahead! {
                fieldData = new Hashtable();

                String[] fieldNames = (String[])SENTENCE_FIELDS.get(id);
                // "ID" holds the short identifier, not token 0, which is why the loop starts at
                // column 1.
                fieldData.put("ID", id);

                for (int i = COLUMN_1; i < fieldNames.length; ++i)
                {
                    String field = null;
                    if (tokens.size() > i) field = (String)tokens.elementAt(i);
                    fieldData.put(fieldNames[i], field);
                }
            }                   // } Data ahead!
        }

        return fieldData;
    }

    /** Creates a position fix from NMEA GGA and VTG messages.
     * @param ggaSentence NMEA GGA record
     * @param vtgSentence matching NMEA VTG record.
     * @return the position fix, or {@link PositionFix#NO_FIX} if the GGA
     * quality is missing or not positive.
     */
    static public PositionFix parseGpsFix(String ggaSentence, String vtgSentence)
    {
        PositionFix fix = PositionFix.NO_FIX;
        double latitude = 0.0, longitude = 0.0;
        short quality = (short)-1;
        int altitude = -1, numSatellites = -1;
        Vector tokens = null;

        if (ggaSentence != null)
        {
            tokens = StringUtils.split(ggaSentence, ",");

            // A first token not ending in "GGA" leaves quality at -1, so the result is NO_FIX.
            if (((String)tokens.elementAt(KIND_0)).endsWith("GGA"))
            {
                String latString = (String)tokens.elementAt(FIELD_2);
                String nsi = (String)tokens.elementAt(FIELD_3);

                try
                {
                    // Latitude is ddmm.mmmm: "4807.038" gives 48 + 7.038/60 = 48.1173. If the
                    // minutes fail to parse, only the degrees are kept and the hemisphere is not
                    // applied.
                    latitude = Double.parseDouble(latString.substring(0, 2));
                    latitude += Double.parseDouble(latString.substring(2)) / 60.0;

                    if (nsi.equals("S") || nsi.equals("s"))
                    {
                        latitude = -1.0 * latitude;
                    }
                }
                catch (Exception exc) { }

                String lonString = (String)tokens.elementAt(FIELD_4);
                String wei = (String)tokens.elementAt(FIELD_5);

                try
                {
                    // Longitude has three degree digits: "01131.000" gives 11 + 31/60 = 11.5167.
                    longitude = Double.parseDouble(lonString.substring(0, 3));
                    longitude += Double.parseDouble(lonString.substring(3)) / 60.0;

                    if (wei.equals("W") || wei.equals("w"))
                    {
                        longitude = -1.0 * longitude;
                    }
                }
                catch (Exception exc) { }

                // An empty or non-numeric quality keeps -1, and 0 also yields NO_FIX.
                try { quality = Short.parseShort((String)tokens.elementAt(FIELD_6)); }
                catch (java.lang.NumberFormatException e) { }

                try { numSatellites = Integer.parseInt((String)tokens.elementAt(FIELD_7)); }
                catch (java.lang.NumberFormatException e) { }

                // The altitude is truncated to a whole number.
                try { altitude = (int) Double.parseDouble((String)tokens.elementAt(FIELD_9)); }
                catch (Exception e) { }
            }

            double speed=0.0;
            boolean hasSpeed = false;
            boolean hasCourse = false;
            int course = -1;

            if (vtgSentence != null)
            {
                Vector vtgTokens = StringUtils.split(vtgSentence, ",");

                if (((String)vtgTokens.elementAt(KIND_0)).endsWith("VTG"))
                {
                    try {
                        // VTG column 1 is true course, truncated to whole degrees.
                        course = (int)Double.parseDouble((String)vtgTokens.elementAt(COLUMN_1));
                        hasCourse = true;
                    }
                    catch (Throwable t)
                    {
                    }

                    // Speed counts as present only if the km/h field parses.
                    hasSpeed = true;

                    try
                    {
                        // Speed value expressed in kilometers per hour.
                        speed = Double.parseDouble((String)vtgTokens.elementAt(COLUMN_7));
                    }
                    catch (Throwable t)
                    {
                        hasSpeed = false;
                    }
                }
                else
                {
                    hasCourse = false;
                    course = -1;
                }
            }
            else
            {
                hasCourse = false;
                course = -1;
            }

            if (quality > 0)
            {
                // Arguments bind by position. The speed-parsed flag fills complete, the satellite
                // check fills hasFix, and the stored hasSpeed and hasAltitude are always false.
                fix = PositionFix.create(latitude, longitude, altitude, 0, 0, 0, numSatellites,
                    speed, course, parseTime((String)tokens.elementAt(COLUMN_1)), quality, hasSpeed,
                    numSatellites == -1 ? false : true, false, false, hasCourse, System.currentTimeMillis());
            }
            else
            {
                fix = PositionFix.NO_FIX;
            }
        }

        return fix;
    }

    private static long parseTime(String timeString)
    {
        // Reads hhmmss and ignores fractional seconds. A malformed time throws
        // NumberFormatException to the caller.
        int hour = Integer.parseInt(timeString.substring(0, 2));
        int minute = Integer.parseInt(timeString.substring(2, 4));
        int second = Integer.parseInt(timeString.substring(4, 6));
        // Start of the current UTC day
        long dayUtcMillis = System.currentTimeMillis() / 86400000L * 86400000L;

        // Anchored to the current UTC day: "123519" adds 43200000 + 2100000 + 19000 = 45319000 ms.
        // A time from before midnight read after midnight lands on the new day.
        return dayUtcMillis + (hour * 60 * 60 * 1000) + (minute * 60 * 1000) + (second * 1000);
    }

    /** Creates a position fix from an NMEA RMC message.
     * @param rmaSentence NMEA RMC record
     * @return valid position fix, or {@link PositionFix#NO_FIX} if the
     * sentence status is not active.
     */
    static public PositionFix parseRmcFix(String rmaSentence)
    {
        PositionFix fix = PositionFix.NO_FIX;

        Vector tokens = StringUtils.split(rmaSentence, ",");
        double latitude2=0.0, longitude2 = 0.0;
        int quality2 = 0;

        // A non-RMC first token keeps quality at 0, so the result is NO_FIX even if speed and
        // course parse.
        if (((String)tokens.elementAt(KIND_0)).endsWith("RMC"))
        {
            // RMC fields sit one column later than GGA because of the status field at column 2.
            String latString = (String)tokens.elementAt(3);
            String nsi = (String)tokens.elementAt(FIELD_4);

            try
            {
                latitude2 = Double.parseDouble(latString.substring(0, 2));
                latitude2 += Double.parseDouble(latString.substring(2)) / 60.0;

                if (nsi.equals("S") || nsi.equals("s"))
                {
                    latitude2 = -1.0 * latitude2;
                }
            }
            catch (Exception exc) { }

            String lonString = (String)tokens.elementAt(FIELD_5);
            String wei = (String)tokens.elementAt(FIELD_6);

            try
            {
                longitude2 = Double.parseDouble(lonString.substring(0, 3));
                longitude2 += Double.parseDouble(lonString.substring(3)) / 60.0;

                if (wei.equals("W") || wei.equals("w"))
                {
                    longitude2 = -1.0 * longitude2;
                }
            }
            catch (Exception exc) { }

            // Convert quality
            if (((String)tokens.elementAt(FIELD_2)).equals("A"))
            {
                quality2 = 100;
            }
            else quality2 = 0;
        }

        double speed = 0.0;
        boolean hasCourse = false;
        int course = -1;
        try
        {
            // Track made good, degrees true.
            course = (int)Double.parseDouble((String)tokens.elementAt(FIELD_8));
            hasCourse = true;
        }
        catch (Exception e) { }

        boolean hasSpeed = true;
        // RMC knots to KM/H according to the definition.
        try { speed = (Double.parseDouble((String)tokens.elementAt(FIELD_7))) * 1.852; }
        catch (Exception e) { hasSpeed = false; }

        if (quality2 > 0)
        {
            // The satellite count is fixed at 4, hasFix is false and the speed flag fills
            // complete.
            fix = PositionFix.create(latitude2, longitude2, 0, 0, 0, 0, 4, speed, course, parseTime((String)tokens.elementAt(1)),
                (short)quality2, hasSpeed, false, false, false, hasCourse, System.currentTimeMillis());
        }
        else
        {
            fix = PositionFix.NO_FIX;
        }

        return fix;
    }

}
