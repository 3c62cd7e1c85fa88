package com.welvavex.mobile.android.templates.algo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NitrogenModelTest {

  @Test
  public void nRateAndCurveFromTheNdviReadings() {
    // N-rich 0.8, farmer practice 0.6, bare soil 0.1, NUE 55 %, max yield 150, 56 lb/bu, 1.19 % N
    NDVIResult result = new NitrogenModel(0.8, 0.6, 0.1, 55, 150, 56, 1.19).calculate();
    assertEquals(62.0, result.rate, 0.01);
    assertEquals(0.8 / 0.6, result.ratio, 1e-9);
    assertEquals(NitrogenModel.STEPS, result.levels.length);
    // the curve starts at the bare soil NDVI with no N; at 0.55 it needs the flat rate, rounded
    assertEquals(0.1, result.levels[0], 1e-9);
    assertEquals(0.0, result.yields[0], 1e-9);
    assertEquals(0.55, result.levels[8], 1e-9);
    assertEquals(62.0, result.yields[8], 1e-9);
    assertEquals(0.8, result.startValue, 0);
    assertEquals(0.6, result.endValue, 0);
  }
}
