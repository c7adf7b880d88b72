// Stand-in for PolyScope's URCap API: only the members the plug-in calls.
package com.ur.urcap.api.domain.userinteraction.keyboard;

public interface KeyboardInputFactory {
	KeyboardNumberInput<Integer> createPositiveIntegerKeypadInput();

	KeyboardNumberInput<Double> createDoubleKeypadInput();
}
