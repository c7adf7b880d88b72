package com.valrovio.model.controlbox;

/**
 * Chooses the control box for the running robot. Only referenced as a field type.
 */
public interface ControlBoxChooserFactory {
}
