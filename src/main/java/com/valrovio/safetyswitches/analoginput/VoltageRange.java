/*
 * Pairs a safety level with low and high voltage limits, which have no setters.
 * AnalogVoltageSafetyRanges treats both limits as inclusive, so neighbouring ranges overlap
 * exactly at their shared boundary values.
 */
package com.valrovio.safetyswitches.analoginput;

import com.valrovio.safetyswitches.SafetyActivation;

public class VoltageRange {
    private SafetyActivation safetyActivation;
    private float lowLimit;
    private float highLimit;
    public VoltageRange(SafetyActivation safetyActivation, float lowLimit, float highLimit)
    {
        super();
        this.safetyActivation = safetyActivation;
        this.lowLimit = lowLimit;
        this.highLimit = highLimit;
    }

    public SafetyActivation getSafetyActivation()
    {
        return safetyActivation;
    }

    public float getLowLimit()
    {
        return lowLimit;
    }

    public float getHighLimit()
    {
        return highLimit;
    }
}
