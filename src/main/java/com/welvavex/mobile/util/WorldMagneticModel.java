/*
 * Computes magnetic declination from a spherical-harmonic model whose coefficients are embedded as
 * pipe-separated rows and parsed with StringUtils.split. The constructor allocates the tables and
 * runs initialize, which loads the rows and folds normalization factors into them once. Each
 * getDeclination call runs calculateDeclination, which converts the position to spherical
 * coordinates, builds the associated Legendre values and their derivatives, sums three field
 * components and takes their angle. Every intermediate value lives in instance fields that persist
 * between calls, and the last position and time are cached so that unchanged inputs skip whole
 * stages of the work.
 */
package com.welvavex.mobile.util;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Most fields are scratch state for one calculation; n and m are shared loop indices reused by
 * loadCoefficients, initialize and calculateDeclination.
 */
public class WorldMagneticModel
{
    private double PI;
    private double DEG_TO_RAD;
    /**
     * Model epoch, parsed from the first field of the header row; delta_j is measured from it.
     */
    private double otime;
    private double w;
    private double wt;
    private double R;
    private double V;
    private double normRatio;
    private double lastDecimalYear;
    private double lastAltitude;
    private double lastLatitude;
    private double lastLongitude;
    private double delta_j;
    private double longitudeRadian, latitudeRadian;
    private double sLongRadian, sLatRadian, cLongRadian, cLatRadian;
    private double sLatRadian2, cLatRadian2;
    private double rxh, rho, l2;
    private double cosTheta, sinTheta;
    private double radiusSquared, radius, aor, cosAlpha, sinAlpha;
    private double ar, arPower;
    private double br, bt, bp, bpp;
    private double httempgt, tqsc, ctqs, httemp2;
    private double X, Y;
    private double R_a, R_b, r;
    private double a2, b2, c2, a4, b4, c4;
    private int maxOrder;
    private int n, m;
    private int factor;
    private int initStep, initCount, calcStep, calcCount;

    /**
     * Header row first, then rows of n|m followed by four numbers, parsed by loadCoefficients.
     */
    private String wmm[];
    double temp[][];

    private double altitude = 0.0D;
    private double latitude = 0.0D;
    private double longitude = 0.0D;
    private double time = 0.0D;
    private double declination = 0.0D;
    private int maxDegree = 12;

    private boolean disabled = false; 

    /**
     * gTable holds the first number of each row at [m][n] and the second at [n][m-1]; hTable holds
     * the third and fourth in the same layout, so one 13x13 array carries two triangles.
     */
    private double gTable[][], hTable[][], gDot[][], tc[][];
    /**
     * P is a flattened 13x13 grid indexed n + m*13; it holds normalization factors during
     * initialize and Legendre values afterwards.
     */
    private double P[], SM[], CL[], fn[], SN[], pp[];
    private double kTable[][];

    public WorldMagneticModel()
    {
        wmm = new String[] {
            "2010|WMM-2010|11/20/2009", "1|0|-29496.6|0|11.6|0", "1|1|-1586.3|4944.4|16.5|-25.9", "2|0|-2396.6|0|-12.1|0", "2|1|3026.1|-2707.7|-4.4|-22.5", "2|2|1668.6|-576.1|1.9|-11.8", "3|0|1340.1|0|0.4|0", "3|1|-2326.2|-160.2|-4.1|7.3", "3|2|1231.9|251.9|-2.9|-3.9", "3|3|634|-536.6|-7.7|-2.6", 
            "4|0|912.6|0|-1.8|0", "4|1|808.9|286.4|2.3|1.1", "4|2|166.7|-211.2|-8.7|2.7", "4|3|-357.1|164.3|4.6|3.9", "4|4|89.4|-309.1|-2.1|-0.8", "5|0|-230.9|0|-1|0", "5|1|357.2|44.6|0.6|0.4", "5|2|200.3|188.9|-1.8|1.8", "5|3|-141.1|-118.2|-1|1.2", "5|4|-163|0|0.9|4", 
            "5|5|-7.8|100.9|1|-0.6", "6|0|72.8|0|-0.2|0", "6|1|68.6|-20.8|-0.2|-0.2", "6|2|76|44.1|-0.1|-2.1", "6|3|-141.4|61.5|2|-0.4", "6|4|-22.8|-66.3|-1.7|-0.6", "6|5|13.2|3.1|-0.3|0.5", "6|6|-77.9|55|1.7|0.9", "7|0|80.5|0|0.1|0", "7|1|-75.1|-57.9|-0.1|0.7", 
            "7|2|-4.7|-21.1|-0.6|0.3", "7|3|45.3|6.5|1.3|-0.1", "7|4|13.9|24.9|0.4|-0.1", "7|5|10.4|7|0.3|-0.8", "7|6|1.7|-27.7|-0.7|-0.3", "7|7|4.9|-3.3|0.6|0.3", "8|0|24.4|0|-0.1|0", "8|1|8.1|11|0.1|-0.1", "8|2|-14.5|-20|-0.6|0.2", "8|3|-5.6|11.9|0.2|0.4", 
            "8|4|-19.3|-17.4|-0.2|0.4", "8|5|11.5|16.7|0.3|0.1", "8|6|10.9|7|0.3|-0.1", "8|7|-14.1|-10.8|-0.6|0.4", "8|8|-3.7|1.7|0.2|0.3", "9|0|5.4|0|0|0", "9|1|9.4|-20.5|-0.1|0", "9|2|3.4|11.5|0|-0.2", "9|3|-5.2|12.8|0.3|0", "9|4|3.1|-7.2|-0.4|-0.1", 
            "9|5|-12.4|-7.4|-0.3|0.1", "9|6|-0.7|8|0.1|0", "9|7|8.4|2.1|-0.1|-0.2", "9|8|-8.5|-6.1|-0.4|0.3", "9|9|-10.1|7|-0.2|0.2", "10|0|-2|0|0|0", "10|1|-6.3|2.8|0|0.1", "10|2|0.9|-0.1|-0.1|-0.1", "10|3|-1.1|4.7|0.2|0", "10|4|-0.2|4.4|0|-0.1", 
            "10|5|2.5|-7.2|-0.1|-0.1", "10|6|-0.3|-1|-0.2|0", "10|7|2.2|-3.9|0|-0.1", "10|8|3.1|-2|-0.1|-0.2", "10|9|-1|-2|-0.2|0", "10|10|-2.8|-8.3|-0.2|-0.1", "11|0|3|0|0|0", "11|1|-1.5|0.2|0|0", "11|2|-2.1|1.7|0|0.1", "11|3|1.7|-0.6|0.1|0", 
            "11|4|-0.5|-1.8|0|0.1", "11|5|0.5|0.9|0|0", "11|6|-0.8|-0.4|0|0.1", "11|7|0.4|-2.5|0|0", "11|8|1.8|-1.3|0|-0.1", "11|9|0.1|-2.1|0|-0.1", "11|10|0.7|-1.9|-0.1|0", "11|11|3.8|-1.8|0|-0.1", "12|0|-2.2|0|0|0", "12|1|-0.2|-0.9|0|0", 
            "12|2|0.3|0.3|0.1|0", "12|3|1|2.1|0.1|0", "12|4|-0.6|-2.5|-0.1|0", "12|5|0.9|0.5|0|0", "12|6|-0.1|0.6|0|0.1", "12|7|0.5|0|0|0", "12|8|-0.4|0.1|0|0", "12|9|-0.4|0.3|0|0", "12|10|0.2|-0.9|0|0", 
            "12|11|-0.8|-0.2|-0.1|0", "12|12|0|0.9|0.1|0"
        };
        temp = new double[2][];
        temp[0] = new double[2];
        temp[0][0] = 1.0D;
        temp[0][1] = 2D;
        temp[1] = new double[3];
        temp[1][0] = 1.0D;
        temp[1][1] = 2D;
        temp[1][2] = 3D;
        gTable = new double[13][13];
        hTable = new double[13][13];
        gDot = new double[13][13];
        tc = new double[13][13];
        P = new double[169];
        SM = new double[13];
        CL = new double[13];
        fn = new double[13];
        SN = new double[13];
        pp = new double[13];
        kTable = new double[13][13];
        initialize();
    }

    private void initialize()
    {
        latitude = 0.0D;
        longitude = 0.0D;
        maxOrder = maxDegree;
        SM[0] = 0.0D;
        pp[0] = 1.0D;
        P[0] = 1.0D;
        CL[0] = 1.0D;
        tc[0][0] = 0.0D;
        R_a = 6378.137D;
        R_b = 6356.7523142D;
        r = 6371.2D;
        a2 = R_a * R_a;
        b2 = R_b * R_b;
        c2 = a2 - b2;
        a4 = a2 * a2;
        b4 = b2 * b2;
        c4 = a4 - b4;
        // Coefficients must be loaded before the loop below scales them in place.
        loadCoefficients();
        P[0] = 1.0D;
        // scale the coefficients by their normalization factors
        for(n = 1; n <= maxOrder; n++)
        {
            // Order-zero factor grows by (2n-1)/n: P[1]=1, P[2]=1.5, P[3]=2.5.
            P[n] = P[n - 1] * (double)(2 * n - 1) / (double)n;
            factor = 2;
            // initCount starts at n+1, so m runs 0..n inclusive.
            for(m = 0, initStep = 1, initCount = (n - m + initStep) / initStep; initCount > 0; initCount--, m += initStep)
            {
                // Recurrence weight used when Legendre values are built; for n=2, m=1 it gives
                // (1-1)/(3*1)=0.
                kTable[m][n] = (double)((n - 1) * (n - 1) - m * m) / (double)((2 * n - 1) * (2 * n - 3));
                if(m > 0)
                {
                    // factor is 2 only for m=1 and then 1: for n=2, m=1 the ratio is (2*2)/3, so
                    // P[15] = 1.5*sqrt(4/3), about 1.732.
                    normRatio = (double)((n - m + 1) * factor) / (double)(n + m);
                    P[n + m * 13] = P[n + (m - 1) * 13] * Math.sqrt(normRatio);
                    factor = 1;
                    // Both triangles get the same factor, so the values stored at [n][m-1] are
                    // scaled too; the factors are then baked into the tables, which lets P be
                    // overwritten later.
                    gTable[n][m - 1] = P[n + m * 13] * gTable[n][m - 1];
                    hTable[n][m - 1] = P[n + m * 13] * hTable[n][m - 1];
                }
                gTable[m][n] = P[n + m * 13] * gTable[m][n];
                hTable[m][n] = P[n + m * 13] * hTable[m][n];
            }

            // fn[n]=n+1 weights the radial sum and SN[m]=m weights the east-west sum.
            fn[n] = n + 1;
            SN[n] = n;
        }

        // The formula above yields (0-1)/(1*-1)=1 at this slot; it is forced to zero here.
        kTable[1][1] = 0.0D;
        // Sentinels no real input matches, so the first call computes every cached stage.
        lastLongitude = -1000D;
        lastLatitude = -1000D;
        lastAltitude = -1000D;
        lastDecimalYear = -1000D;
    }

    private void calculateDeclination(double latitude1, double longitude1, double time1, double altitude1)
    {
        latitude = latitude1;
        longitude = longitude1;
        altitude = altitude1;
        time = time1;
        // Years since the epoch: a header of 2010 and time 2012.5 give delta_j 2.5.
        delta_j = time - otime;
        PI = 3.14159265359D;
        DEG_TO_RAD = PI / 180D;
        longitudeRadian = longitude * DEG_TO_RAD;
        latitudeRadian = latitude * DEG_TO_RAD;
        sLongRadian = Math.sin(longitudeRadian);
        sLatRadian = Math.sin(latitudeRadian);
        cLongRadian = Math.cos(longitudeRadian);
        cLatRadian = Math.cos(latitudeRadian);
        sLatRadian2 = sLatRadian * sLatRadian;
        cLatRadian2 = cLatRadian * cLatRadian;
        // SM and CL hold sin and cos of m times longitude; indices 0 were fixed in initialize.
        SM[1] = sLongRadian;
        CL[1] = cLongRadian;
        // geodetic to spherical coordinates, only recomputed when the position changed
        if(altitude != lastAltitude || latitude != lastLatitude)
        {
            rxh = Math.sqrt(a2 - c2 * sLatRadian2);
            rho = altitude * rxh;
            l2 = (rho + a2) / (rho + b2);
            l2 = l2 * l2;
            cosTheta = sLatRadian / Math.sqrt(l2 * cLatRadian2 + sLatRadian2);
            sinTheta = Math.sqrt(1.0D - cosTheta * cosTheta);
            radiusSquared = altitude * altitude + 2D * rho + (a4 - c4 * sLatRadian2) / (rxh * rxh);
            radius = Math.sqrt(radiusSquared);
            aor = Math.sqrt(a2 * cLatRadian2 + b2 * sLatRadian2);
            cosAlpha = (altitude + aor) / radius;
            sinAlpha = (c2 * cLatRadian * sLatRadian) / (radius * aor);
        }
        if(longitude != lastLongitude)
        {
            for(m = 2; m <= maxOrder; m++)
            {
                // Angle-addition formulas build sin(m*lon) and cos(m*lon) from order m-1, so no
                // extra trig calls are needed.
                SM[m] = SM[1] * CL[m - 1] + CL[1] * SM[m - 1];
                CL[m] = CL[1] * CL[m - 1] - SM[1] * SM[m - 1];
            }

        }
        // arPower starts at ar squared and gains one power per degree, so degree n uses ar to the
        // power n+2.
        ar = r / radius;
        arPower = ar * ar;
        bpp = 0.0D;
        bp = 0.0D;
        bt = 0.0D;
        br = 0.0D;
        for(n = 1; n <= maxOrder; n++)
        {
            arPower *= ar;
            // calcCount starts at n+1, so m again runs 0..n.
            for(m = 0, calcStep = 1, calcCount = (n + m + calcStep) / calcStep; calcCount > 0; calcCount--, m += calcStep)
            {
                if(altitude != lastAltitude || latitude != lastLatitude)
                {
                    if(n == m)
                    {
                        // Diagonal terms come from the previous diagonal alone; tc tracks the
                        // derivative of P with respect to the polar angle.
                        P[n + m * 13] = sinTheta * P[n - 1 + (m - 1) * 13];
                        tc[m][n] = sinTheta * tc[m - 1][n - 1] + cosTheta * P[n - 1 + (m - 1) * 13];
                    }
                    if(n == 1 && m == 0)
                    {
                        P[n + m * 13] = cosTheta * P[n - 1 + m * 13];
                        tc[m][n] = cosTheta * tc[m][n - 1] - sinTheta * P[n - 1 + m * 13];
                    }
                    if(n > 1 && n != m)
                    {
                        // When m is n-1, the degree n-2 entry of this order does not exist;
                        // zeroing it makes the second recurrence term vanish, e.g. n=2, m=1 clears
                        // P[13].
                        if(m > n - 2)
                            P[n - 2 + m * 13] = 0.0D;
                        if(m > n - 2)
                            tc[m][n - 2] = 0.0D;
                        P[n + m * 13] = cosTheta * P[n - 1 + m * 13] - kTable[m][n] * P[n - 2 + m * 13];
                        tc[m][n] = cosTheta * tc[m][n - 1] - sinTheta * P[n - 1 + m * 13] - kTable[m][n] * tc[m][n - 2];
                    }
                }
                // Time-adjusted coefficients are rebuilt only when the year changes; otherwise
                // gDot from the last call is reused.
                if(time != lastDecimalYear)
                {
                	gDot[m][n] = gTable[m][n] + delta_j * hTable[m][n];
                    if(m != 0)
                   		gDot[n][m - 1] = gTable[n][m - 1] + delta_j * hTable[n][m - 1];
                }
                httempgt = arPower * P[n + m * 13];
                if(m == 0)
                {
                    tqsc = gDot[m][n] * CL[m];
                    ctqs = gDot[m][n] * SM[m];
                } else
                {
                	tqsc = gDot[m][n] * CL[m] + gDot[n][m - 1] * SM[m];
                    ctqs = gDot[m][n] * SM[m] - gDot[n][m - 1] * CL[m];
                }
                // bt, bp and br accumulate the polar, east-west and radial components across all
                // degrees and orders.
                bt -= arPower * tqsc * tc[m][n];
                bp += SN[m] * ctqs * httempgt;
                br += fn[n] * tqsc * httempgt;
                // special case at the geographic poles
                if(sinTheta == 0.0D && m == 1)
                {
                    if(n == 1)
                   		pp[n] = pp[n - 1];
                   	else
                     	pp[n] = cosTheta * pp[n - 1] - kTable[m][n] * pp[n - 2];
                   	httemp2 = arPower * pp[n];
                   	bpp += SN[m] * ctqs * httemp2;
                }
            }

        }

        // Away from the poles the east-west sum is divided by sinTheta; at a pole bpp replaces it.
        if(sinTheta == 0.0D)
            bp = bpp;
        else
            bp /= sinTheta;
        X = -bt * cosAlpha - br * sinAlpha;
        Y = bp;
        // MathUtil.atan2 receives Y then X, and dividing by DEG_TO_RAD turns the result into
        // degrees.
        declination = MathUtil.atan2(Y, X) / DEG_TO_RAD;
        lastDecimalYear = time;
        lastAltitude = altitude;
        lastLatitude = latitude;
        lastLongitude = longitude;
    }

    /**
     * Returns the magnetic declination in degrees for the given latitude and
     * longitude (degrees), decimal year and altitude.
     */
    public double getDeclination(double latitude1, double longitude1, double time1, double altitude1)
    {
        // When disabled the model is not evaluated and zero is returned.
        if(disabled)
            return 0.0D;
        else
            calculateDeclination(latitude1, longitude1, time1, altitude1);
        return declination;
    }

    private void loadCoefficients()
    {
        gTable[0][0] = 0.0D;
        hTable[0][0] = 0.0D;
        // Only the first header field is used; the rest of that row is ignored.
        Vector fields = StringUtils.split(wmm[0], "|");
        otime = Double.parseDouble((String)fields.elementAt(0));
        for(int line = 1; line < wmm.length; line++)
        {
            fields = StringUtils.split(wmm[line], "|");
            n = Integer.parseInt((String)fields.elementAt(0));
            m = Integer.parseInt((String)fields.elementAt(1));
            w = Double.parseDouble((String)fields.elementAt(2));
            wt = Double.parseDouble((String)fields.elementAt(3));
            R = Double.parseDouble((String)fields.elementAt(4));
            V = Double.parseDouble((String)fields.elementAt(5));
            // Rows with m greater than n are skipped; rows with m of zero only fill the [m][n]
            // slots.
            if(m <= n)
            {
                gTable[m][n] = w;
                hTable[m][n] = R;
                if(m != 0)
                {
                    gTable[n][m - 1] = wt;
                    hTable[n][m - 1] = V;
                }
            }
        }

    }

    public double getDecimalYear(long timeInMs)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(timeInMs));
        // Calendar field 1 is YEAR; setting it to 1970 shifts the date into the epoch year so its
        // millisecond value is the offset into the year.
        double year = cal.get(1);
        cal.set(1, 1970);
        // Divides by a 365-day year in milliseconds: a moment 182.5 days in gives 0.5, so a year
        // of 2012 becomes 2012.5.
        double factor = cal.getTime().getTime() / 3.1536E10;
        factor += year;
        return factor;
    }

}
