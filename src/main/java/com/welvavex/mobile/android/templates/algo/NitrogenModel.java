/*
 * Computes a nitrogen rate from NDVI readings with a logistic yield curve. calculate first derives
 * scale and offset coefficients from the bare-soil NDVI, then fills a 16-point curve of NDVI
 * against rounded N rate, then computes the flat rate at the field NDVI and wraps everything in an
 * NDVIResult. The steps share state through public fields, so buildResult depends on ratioR from
 * computeLevels and on coefficients set before it. The result holds the model's own levelsArr and
 * yieldsAtLevel arrays, so a later calculate overwrites the curve of an earlier result.
 */
package com.welvavex.mobile.android.templates.algo;

import com.welvavex.mobile.util.MathUtil;

public class NitrogenModel {
	public  double ratioR;
	//curve scale and offset coefficients
	public  double scaleP;
	public  double scaleN;
	public  double offsetN, offsetP;
	
	
	// controller curve coefficients
	public  double curveN;
	public  double curveP;
	//in and out putted data
	public  double nrichNdvi;
	public  double fieldNdvi;
	public  double bareSoilNdvi;
	public  double maxYield;
	public  double nUseEfficiency;
	public  double grainNPercent;
	public  double conversionUnit;
	//curent calculation index
	public  int index;
	//output N rate
	public  double flatRate;
	public  String units;
	
	
	public double[] levelsArr;
	public double[] yieldsAtLevel;
	
	public  double yieldBase;
	public  double yieldScaled;
	public  double flatYield = 0.0;
	public static final double COEF_N = 0.73;
	public static final double COEF_P = 0.15;
	public static final int STEPS = 16;
	  
	/**
	 * bareSoilNdvi is left at 0 here, so the coefficients reduce to COEF_N and COEF_P with no
	 * offsets.
	 */
	public NitrogenModel()
	{
		this.levelsArr = new double[STEPS];
		this.yieldsAtLevel = new double[STEPS];	
		this.maxYield = 70;
		this.nUseEfficiency = 55;
		this.nrichNdvi = 0.65;
		this.fieldNdvi = 0.55;
		this.grainNPercent = 0.0119;
		this.conversionUnit = 56;
	}
	public NitrogenModel( double oNRichNDVI, double oFieldNDVI, 
	          double oBaseSoilNDVI, double oNUseEffiency,
              double oYieldGoal , double oConversionUnit, double oPerNInGrain)
	  {
		    this.levelsArr = new double[STEPS];
			this.yieldsAtLevel = new double[STEPS];	
		    maxYield = oYieldGoal;
		    nUseEfficiency = oNUseEffiency;
		    nrichNdvi = oNRichNDVI;
		    fieldNdvi = oFieldNDVI;
		    bareSoilNdvi = oBaseSoilNDVI;
		    grainNPercent = oPerNInGrain;
		    conversionUnit = oConversionUnit;
	}
	/**
	 * Output N Rate
	 * @return result with the flat N rate and the rate curve
	 */
	public  NDVIResult calculate(){
		  
		  //curve scale and offset coefficients
		  computeCoefficients(); 
		  // rate curve points
		  computeLevels();
		  // return output rate
		  return buildResult();
	  }
	
	private void computeCoefficients(){
		 // Dividing by 1 - bareSoilNdvi stretches the constants over the NDVI span above bare
		 // soil; with bare soil 0, scaleN is 0.73 and both offsets are 0.
		 scaleP = COEF_P / (1.0 - bareSoilNdvi);
		 offsetP = scaleP * bareSoilNdvi;
		 scaleN = COEF_N / (1.0 - bareSoilNdvi);
		 offsetN = scaleN * bareSoilNdvi;
	 }
	
	private NDVIResult buildResult(){
		
		  // fDev normalises the field NDVI above bare soil, and fDev times ratioR gives the N-rich
		  // point. With the defaults, fDev is 0.55, curveN 0.4745 and curveP 0.0975, so yieldBase
		  // is about 47.9, yieldScaled about 60.1, and flatRate is about 56 × 12.2 × 0.0119 / 55 ≈
		  // 0.15.
		  double fDev = (fieldNdvi - bareSoilNdvi) / (1.0 - bareSoilNdvi);
		  curveN = nrichNdvi * scaleN - offsetN;
		  curveP = nrichNdvi * scaleP - offsetP;
		  yieldBase = maxYield / (1 + Math.exp(-(fDev - curveN) / curveP));
		  yieldScaled = maxYield / (1 + Math.exp(-(fDev * ratioR- curveN) / curveP));
		  
		  flatRate = conversionUnit * (yieldScaled - yieldBase) * grainNPercent / nUseEfficiency;
		  // flatYield carries the rate into the result and into toString; unlike the curve points
		  // it is not rounded.
		  flatYield = flatRate;
		  System.out.println("Flat N Rate " + NitrogenModel.roundTo(flatRate,1));
		  System.out.println("Units" + this.units);
		  // startValue and endValue receive the N-rich and field NDVI.
		  NDVIResult rst = new NDVIResult( this.flatYield, this.ratioR, this.levelsArr, this.yieldsAtLevel, this.nrichNdvi, this.fieldNdvi );
		  return rst;
	}
	private void computeLevels(){
		  // y = a/(1+exp(-(x - s)/ t))
		  curveN = nrichNdvi * scaleN - offsetN;
		  curveP = nrichNdvi * scaleP - offsetP;
          // ratioR is set here rather than in computeCoefficients, so buildResult must run after
          // this method.
          ratioR = nrichNdvi / fieldNdvi;
		  for (index = 0; index < STEPS; ++index) {
			// devSup1 walks 0, 1/16 … 15/16 in normalised NDVI and never reaches 1.
			double devSup1 = ((double)index / (double)STEPS);
		    yieldBase = maxYield / (1 + Math.exp(-(devSup1 - curveN) / curveP));

		    yieldScaled = maxYield / (1 + Math.exp(-(devSup1 * this.ratioR - curveN)/ curveP));
			flatRate = conversionUnit * (yieldScaled - yieldBase) * grainNPercent/ nUseEfficiency;
			flatRate = NitrogenModel.roundTo(flatRate, 1);

			// Maps the rounded normalised point back to raw NDVI. With bare soil 0.2 and index 1,
			// 0.0625 rounds to 0.063, giving 0.063 × 0.8 + 0.2 = 0.2504.
			double x = NitrogenModel.roundTo(devSup1,3)*(1.0-bareSoilNdvi) + bareSoilNdvi;//for plot
			
			this.levelsArr[index] = x;//NDVI X
			this.yieldsAtLevel[index] = flatRate;//Y
		  }
	  }
	/**
	 * Rounds a value to the given number of decimal places.
	 * @param val
	 * @param place
	 * @return
	 */
	public static double roundTo(double val, int place) {
		if(place < 0)
			throw new IllegalArgumentException();
		
		// Negative places throw. Halves round up, so roundTo(2.25,1) = 2.3 and roundTo(2.345,2) = 2.35.
		return MathUtil.round(val, place);
	}
	  
	/**
	 * Prints a prompt for each model input and parses it.
	 */
	public void readInputs()
	{
	    System.out.println("NRich Strip NDVI,0.XX:");
	    this.nrichNdvi = Double.parseDouble("");

	    System.out.println("Field pratice NDVI,0.XX:");
	    this.fieldNdvi = Double.parseDouble("");

	    System.out.println("Bare Soil NDVI,0.XX:");
	    this.bareSoilNdvi = Double.parseDouble("");

	    System.out.println("Estimated Max YI:");
	    this.maxYield = Double.parseDouble("");

	    System.out.println("N Use Efficiency:");
	    this.nUseEfficiency = Double.parseDouble("");

	    System.out.println("Dec. % N in grain, 0.0xx:");
	    this.grainNPercent = Double.parseDouble("");

        System.out.println("Conversion unit:");
        this.conversionUnit = Double.parseDouble("");          
  }
	
	@Override 
	public String toString()
	{
		return "Conv:" + conversionUnit + ",PerN:" + 
		grainNPercent + "," + this.flatYield; 
	}
}
