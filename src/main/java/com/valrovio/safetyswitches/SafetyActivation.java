/*
 * Lists the levels that the analog safety voltage can map to. isSafetyLevel() treats the switch,
 * diagnostics and interrupt levels as safety conditions, and the no-switch and slave grip states
 * as normal.
 */
package com.valrovio.safetyswitches;

public enum SafetyActivation {
    SLAVE_NO_GRIP,
    SLAVE_GRIP,
    NO_SWITCHES_ACTIVATED,
    LEFT_SWITCH_ACTIVATED,
    BOTH_SWITCHES_ACTIVATED,
    RIGHT_SWITCH_ACTIVATED,
    SAFETY_DIAGNOSTICS,
    INTERRUPT_FLAG;

    public boolean isSafetyLevel() {
        switch (this) {
            case LEFT_SWITCH_ACTIVATED:
            case BOTH_SWITCHES_ACTIVATED:
            case RIGHT_SWITCH_ACTIVATED:
            case SAFETY_DIAGNOSTICS:
            case INTERRUPT_FLAG:
                return true;
            case NO_SWITCHES_ACTIVATED:
            case SLAVE_GRIP:
            case SLAVE_NO_GRIP:
            default:
                return false;
        }
    }
}
