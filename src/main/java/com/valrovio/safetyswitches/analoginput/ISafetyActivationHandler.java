/*
 * Receives each confirmed safety level change with its voltage; it may throw InterruptedException.
 */
package com.valrovio.safetyswitches.analoginput;

import com.valrovio.safetyswitches.SafetyActivation;

public interface ISafetyActivationHandler
{

    void safetyActivated(SafetyActivation safetyActivation, float voltage) throws InterruptedException;

}
