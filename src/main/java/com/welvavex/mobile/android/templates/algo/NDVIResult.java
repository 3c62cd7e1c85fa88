/*
 * Carries what NitrogenModel.buildResult produces (a flat rate, a ratio, a curve of NDVI x-values
 * with matching N rate y-values, and start and end NDVI values) and passes it between Android
 * components as a Parcelable. writeToParcel and readFromParcel must handle the fields in the same
 * order, and CREATOR rebuilds instances through the Parcel constructor. createDefault supplies a
 * fourteen-point curve whose rates are all zero.
 */
package com.welvavex.mobile.android.templates.algo;

import android.os.Parcel;
import android.os.Parcelable;

public class NDVIResult implements Parcelable{
	/**
	 * flat N rate
	 */
	public double rate = 0.0;
	/**
	 * ratio of the N-rich strip NDVI to the field NDVI
	 */
	public double ratio = 0.0;	
	/**
	 * NDVI values in x Axis
	 */	
	public double []levels = null;
	/**
	 * N rate values in y Axis
	 */
	public double []yields = null;
	/**
	 * NDVI start value
	 */
	public double startValue = 0.0;
	/**
	 * NDVI end value
	 */
	public double endValue = 0.0;
	/**
	 * is valid result
	 */
	public boolean valid = false;
	
	
	public NDVIResult(){
		
	}
	
	/**
	 * Stores the caller's arrays directly, so later changes to them show up in this result; valid
	 * stays false.
	 */
	public  NDVIResult( double rate,double ratio, double []levels, double []yields , double oStartValue, double oEndValue)
	{
		this.rate = rate;
		this.ratio = ratio;
		this.levels = levels;
		this.yields = yields;
	    startValue = oStartValue;
	    endValue = oEndValue;
	}
	
	// accept a Parcel, construct NDVIResult object
	public NDVIResult(Parcel in)
	{
		readFromParcel(in);
	}
	
	private void readFromParcel( Parcel in )
	{
	   //-- the read sequence must match writeToParcel
	   rate = in.readDouble();	
	   ratio = in.readDouble();
	   // A written length of zero stands for both a null and an empty array, so either one arrives
	   // here as null.
	   int nlen = in.readInt();
	   if(nlen > 0)
	   {
	         levels = new double[nlen];		      	
		     in.readDoubleArray(levels);
	   }
	   nlen = in.readInt();
	   if(nlen > 0)
	   {
	        yields = new double[nlen];		       
		    in.readDoubleArray(yields);
	   }	
	   startValue = in.readDouble();
	   endValue = in.readDouble();
	}
	
	public int describeContents() {
		return 0;
	}
	
		
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(rate);
		dest.writeDouble(ratio);
		// Each array is preceded by its length so the reader can allocate it before filling it;
		// valid is never written, so it is false on the receiving side.
		if(levels != null)
		{
		    dest.writeInt(levels.length);
		    dest.writeDoubleArray(levels);
		}
		else
		{
			dest.writeInt(0);
		}
		if(yields != null)
		{
		    dest.writeInt(yields.length);
		    dest.writeDoubleArray(yields);
		}
		else
		{
			dest.writeInt(0);
		}
		dest.writeDouble(startValue);
		dest.writeDouble(endValue);
		
	}
	
	// --- Creator is required
	public static final Creator<NDVIResult> CREATOR = new Creator()
	{
	    public NDVIResult createFromParcel( Parcel in )
	    {
	       return new NDVIResult( in );
       }
       
       public NDVIResult[] newArray( int size )
       {
          return new NDVIResult[ size ];
       }
	};
	
	public static NDVIResult createDefault()
	{		
		NDVIResult r = new NDVIResult();
		// Fourteen points with x running from 0 to 13 and every y zero; rate, ratio, startValue
		// and endValue stay 0.
		double[][] levelPairs = 
	    {	{0.0,0},
		    {1,0},
		    {2,0},
		    {3,0},
		    {4,0},
		    {5,0},
		    {6,0},
		    {7,0},
		    {8,0},
		    {9,0},
		    {10,0},
		    {11,0},
		    {12,0},
		    {13,0},
	    };
	    r.levels = new double[levelPairs.length];
	    r.yields = new double[levelPairs.length];
	    int index = 0;
	    for(double []pair: levelPairs)
	    {
	    	r.levels[index] = pair[0];
	    	r.yields[index] = pair[1];
	    	index ++;
	    }
	    
		r.endValue = 0;
	    r.startValue = 0;
	    return r;
	}
}
