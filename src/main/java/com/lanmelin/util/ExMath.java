/*
 * Small numeric helpers: a percentage, and a linear mapping from one range to another that is
 * clamped to the output range.
 */
package com.lanmelin.util;

/**
 * Math functions used in SportyPal
 */
public final class ExMath {

    private ExMath() {}

    /**
     * E.g. pct(25, 200) gives 12.5, and a zero total gives infinity or NaN.
     */
    public static double pct(double value, double total) {
        return 100.0 * value / total;
    }

    private static double linearInterpolation(double inVal, double inMin, double inMax,
                                  double outMin, double outMax) {
        final double inVarLen = inMax - inMin;
        final double outVarLen = outMax - outMin;
        return (inVal - inMin) / inVarLen * outVarLen + outMin;
    }

    /**
     * E.g. 5 in [0,10] mapped to [100,200] gives 150, while 20 would give 300 and is clamped to
     * 200.
     */
    public static double linearInterpolationCutoff(double inVal, double inMin, double inMax,
                                    double outMin, double outMax) {
        final double intVal = linearInterpolation(inVal, inMin, inMax, outMin, outMax);
        if (intVal < outMin)
            return outMin;
        else if (intVal > outMax)
            return outMax;
        return intVal;
    }

}
