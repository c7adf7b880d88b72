// Stand-in for PolyScope's URCap API: only the members the plug-in calls.
package com.ur.urcap.api.domain.userinteraction;

import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardInputFactory;

public interface UserInteraction {
	KeyboardInputFactory getKeyboardInputFactory();
}
