/*
 * Splits the scaled voltage scale into contiguous ranges, one per SafetyActivation, and looks up
 * the range for a voltage or for a level. The constructor builds the ranges in rising order and
 * then publishes the switch-activated span as float constants in a substitution map. The named
 * fields keep the edge ranges so that lookups and constants can reach them directly.
 */
package com.valrovio.safetyswitches.analoginput;

import com.valrovio.parametersubstitution.ParameterSubstitutionMap;
import com.valrovio.parametersubstitution.ParameterSubstitutionMapProvider;
import com.valrovio.safetyswitches.SafetyActivation;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * These classes: VoltageRange and AnalogVoltageSafetyRanges determine what
 * safety action to take given a measured voltage.
 *
 */

public class AnalogVoltageSafetyRanges implements ParameterSubstitutionMapProvider
{
	/**
	 * Key prefix given to the substitution map for the constants it holds.
	 */
	public final static String SUBSTITUTION_KEY_PREFIX = "analogsafety.";
	
	private ParameterSubstitutionMap substitutionMap;

	/**
	 * Kept in rising voltage order; neighbouring ranges share their boundary values.
	 */
	private List<VoltageRange> voltageRanges = new ArrayList<>();


	private VoltageRange slaveNoGrip;
	private VoltageRange slaveGrip;

	private VoltageRange safetyActivatedLowBoundary;
	
    private VoltageRange safetyActivatedHighBoundary;

	/**
	 * Appends the range and returns it so the caller can keep a named reference.
	 */
	private VoltageRange addRange(SafetyActivation safetyActivation, float lowScaledVoltage, float highScaledVoltage)
	{
		VoltageRange v = new VoltageRange(safetyActivation, lowScaledVoltage, highScaledVoltage);
		voltageRanges.add(v);
		return v;
	}

	public AnalogVoltageSafetyRanges()
	{
		substitutionMap = new ParameterSubstitutionMap(SUBSTITUTION_KEY_PREFIX);
		addRanges();
        // Must follow addRanges(), because it reads the boundary fields that addRanges() assigns.
        addConstants();
	}
	
    private void addRanges()
    {
        // The boundaries 0.87, 1.09, 1.31, 1.53, 1.75 and 1.97 step by 0.22 through the five
        // safety levels.
        slaveNoGrip = addRange(SafetyActivation.SLAVE_NO_GRIP, 0.00f, 0.87f);
        
        safetyActivatedLowBoundary = addRange(SafetyActivation.LEFT_SWITCH_ACTIVATED, 0.87f, 1.09f);
        
        addRange(SafetyActivation.BOTH_SWITCHES_ACTIVATED, 1.09f, 1.31f);
        
        safetyActivatedHighBoundary = addRange(SafetyActivation.RIGHT_SWITCH_ACTIVATED, 1.31f, 1.53f);
        
        addRange(SafetyActivation.SAFETY_DIAGNOSTICS, 1.53f, 1.75f);
        
        addRange(SafetyActivation.INTERRUPT_FLAG, 1.75f, 1.97f);
        
        // GRIP will start at 1.97
        slaveGrip = addRange(SafetyActivation.SLAVE_GRIP, 1.97f, Float.MAX_VALUE);
        
    }
	
    private void addConstants()
    {
        // published with the analogsafety. key prefix
        substitutionMap.addFloatConstant("safetyActivatedScaledLowVoltage", safetyActivatedLowBoundary.getLowLimit());
        
        substitutionMap.addFloatConstant("safetyActivatedScaledHighVoltage", safetyActivatedHighBoundary.getHighLimit());
    }

	public VoltageRange findVoltageRange(double cbScaledVoltage)
	{
	    // Inclusive at both ends, so 0.87 returns SLAVE_NO_GRIP, and voltages below 0, which are
	    // not in the range, land here too.
	    if (cbScaledVoltage <= slaveNoGrip.getHighLimit())
	    {
	        // short circuit optimization: no need to traverse the voltageRanges (if there's no grip)
	        return slaveNoGrip;
	    }
	    
        // A voltage of exactly 1.97 is treated as grip.
        if (cbScaledVoltage >= slaveGrip.getLowLimit())
        {
            return slaveGrip;
        }
		
		// Because both limits are inclusive and the list is searched from the bottom, a shared
		// boundary goes to the lower range. For example, 1.09 returns LEFT_SWITCH_ACTIVATED, not
		// BOTH_SWITCHES_ACTIVATED.
		for (VoltageRange v : voltageRanges)
		{
			if (cbScaledVoltage >= v.getLowLimit() && cbScaledVoltage <= v.getHighLimit())
			{
				return (v);
			}
		}
		throw new IllegalStateException("No VoltageRange found for voltage=" + cbScaledVoltage);
	}
	
	/**
	 * Returns the first range with the given level. NO_SWITCHES_ACTIVATED has no range, so it
	 * always throws.
	 */
	public VoltageRange findVoltageRange(SafetyActivation safetyActivation)
	{
	    VoltageRange v = null;
	    
	    for (VoltageRange range : voltageRanges)
	    {
	        if (range.getSafetyActivation().equals(safetyActivation))
	        {
	            v = range;
	            break;
	        }
	    }
	    if (v == null)
	    {
	        throw new IllegalStateException("Failed to find VoltageRange "+safetyActivation);
	    }
	    return v;
	}

	public float getSlaveNoGripScaledHighLimit()
    {
        return slaveNoGrip.getHighLimit();
    }
	
	public float getSlaveGripScaledLowLimit()
	{
	    return slaveGrip.getLowLimit();
	}

	/**
	 * Constants such as safetyActivatedScaledLowVoltage, keyed with the
	 * analogsafety. prefix.
	 * 
	 */
    @Override
    public ParameterSubstitutionMap getParameterSubstitutionMap()
    {
        return substitutionMap;
    }

}
