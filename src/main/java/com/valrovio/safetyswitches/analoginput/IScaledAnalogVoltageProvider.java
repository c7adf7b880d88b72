/*
 * Supplies one scaled voltage reading for each call.
 */
package com.valrovio.safetyswitches.analoginput;

public interface IScaledAnalogVoltageProvider
{
    float getScaledVoltage();
}
