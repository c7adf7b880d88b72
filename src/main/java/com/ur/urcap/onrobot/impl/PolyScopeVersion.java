/*
 * Lists PolyScope version ranges, plus UNRESOLVED, and answers two range questions.
 */
package com.ur.urcap.onrobot.impl;

public enum PolyScopeVersion
{
    UNRESOLVED,
    BEFORE_VERSION_3_5,
    VERSION_3_5,
    VERSION_3_6,
    BETWEEN_VERSION_3_6_5_0,
    VERSION_5_X,
    VERSION_5_2_OR_LATER;

    /**
     * Both 5.x constants count, so VERSION_5_2_OR_LATER is true both here and in
     * isVersion52orLater.
     */
    public boolean isVersion5x() {
        if (this==VERSION_5_X || this==VERSION_5_2_OR_LATER) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isVersion52orLater() {
        if (this==VERSION_5_2_OR_LATER) {
            return true;
        } else {
            return false;
        }
    }
};
