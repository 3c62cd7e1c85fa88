package com.soldario.aiCharts.render;

/**
 * Useful math utilities.
 */
public final class MathUtils {
  public static final double TWO_PI = Math.PI * 2.0;
  public static final double THREE_HALF_PI = 4.71238898038469;
  public static final double HALF_PI = Math.PI * .5;
  public static final double QUARTER_PI = Math.PI * .25;

  /**
   * Function to closest ceil bounds with specified step. In common case - to round.<b/>
   * For ex.: 12.34 to 5 == 15 or
   * 12.34 to 10 == 20
   * 
   * @param value
   *        value to be rounded
   * @param step
   *        rounding step
   * @return rounded value
   */
  public static double ceilTo(final double value, final double step) {
    // step must be non-zero. For example, 12.34 / 5 = 2.468, ceil gives 3, result 15. For
    // negatives the result moves toward zero: -12.34 to 5 gives -10.
    return Math.ceil(value / step) * step;
  }

  /**
   * Function to closest floor bounds with specified step. In common case - to round.<b/>
   * For ex.: 12.34 to 5 == 10 or
   * 12.34 to 10 == 10
   * 
   * @param value
   *        value to be rounded
   * @param step
   *        rounding step
   * @return rounded value
   */
  public static double floorTo(final double value, final double step) {
    return Math.floor(value / step) * step;
  }

  /**
   * Function to closest floor bounds with automatically detected rounding step from magnitude of the numbers.
   * <b/>
   * Ex.: 12.34567 to 1 == 12 or
   * 122.3456 to 1 == 120 or
   * 1.234567 to 1 == 1.2
   * 
   * @param value
   *        value to be rounded
   * @param magnitude
   *        magnitude of precision.
   * @return rounded value
   */
  public static double floorToMagnitude(final double value, final int magnitude) {
    // Step is 10^floor(log10(value) - magnitude). For example, 122.3456 with magnitude 1: log10 is
    // about 2.09, so the step is 10 and the result 120. value must be positive, because log10 of
    // zero or a negative is -Infinity or NaN.
    return floorTo(value, Math.pow(10, Math.floor(Math.log10(value) - magnitude)));
  }

  /**
   * Round the number to a precision derived from the magnitude of the step.
   * 
   * @param value
   *        value to b rounded
   * @param step
   *        rounding step
   * @return rounded value
   */
  public static double roundTo(final double value, final double step) {
    double rv = 0;

    if (value != 0) {
      // Precision is 10^(|ceil(log10|step|)| + 1). Step 0.05 gives ceil(-1.30) = -1, so 100 (two
      // decimals). Step 50 gives ceil(1.70) = 2, so 1000, because of the absolute value.
      final double magnitude = Math.pow(10, Math.abs(Math.ceil(Math.log10(Math.abs(step)))) + 1);
      rv = Math.round(value * magnitude) / magnitude;
    }
    return rv;
  }

  /**
   * Gets the limit value.
   * 
   * @param value
   *        the value.
   * @param min
   *        the minimum.
   * @param max
   *        the maximum.
   * @return clamped value.
   */
  public static int clamp(final int value, final int min, final int max) {
    return value < min ? min : value > max ? max : value;
  }

  /**
   * Gets the limit value.
   * 
   * @param value
   *        the value.
   * @param min
   *        the minimum.
   * @param max
   *        the maximum.
   * @return clamped value.
   */
  public static double clamp(final double value, final double min, final double max) {
    return value < min ? min : value > max ? max : value;
  }

  /**
   * Calculates quadratic solution of root roots a * x^2 + bx + c
   * 
   * @param a
   *        the quadratic coefficient
   * @param b
   *        the linear coefficient
   * @param c
   *        the constant term
   * @return array of values, or null if there is no real solution
   */
  public static double[] solveQuadratic(double a, double b, double c) {
    double[] solution = null;

    // Find solution of quadratic: ax^2 + bx + c = 0
    if (a == 0.0) {
      // -> bx + c = 0
      if (b != 0) {
        solution = new double[] { -c / b };
      }
    } else {
      // A negative discriminant means no real roots and null is returned. a and b both zero also
      // returns null.
      final double d = (b * b) - (4.0 * a * c);
      if (d >= 0.0) {
        final double sd = Math.sqrt(d);
        final double a2 = 2 * a;
        // With a > 0 the smaller root comes first.
        solution = new double[] { (-b - sd) / a2, (-b + sd) / a2 };
      }
    }
    return solution;
  }

  /**
   * Test if two values equal. Note - the 1.000000 and 1.000001 not equal !
   * 
   * @param left
   *        left value.
   * @param right
   *        right value.
   * @return true if values equal.
   */
  public static boolean isEqualTo(final Double left, final double right) {
    // Exact comparison with no tolerance. A null left is never equal.
    return left != null && left.doubleValue() == right;
  }
}
