/*
 * Each reading is delegated to the injected listener, so setGripperListen must be called first, or
 * the call throws NullPointerException.
 */
package com.valrovio.safetyswitches.analoginput;

import obtaVex.IGripperListen;

/**
 * Supplies the scaled voltage of the gripper's analog input 3.
 */
public class ScaledAnalogVoltageProvider implements IScaledAnalogVoltageProvider
{
    IGripperListen gripperListen;

    @Override
    public float getScaledVoltage()
    {
        return gripperListen.getScaledAnalogIn3();
    }

    public void setGripperListen(IGripperListen gripperListen)
    {
        this.gripperListen = gripperListen;
    }
}
