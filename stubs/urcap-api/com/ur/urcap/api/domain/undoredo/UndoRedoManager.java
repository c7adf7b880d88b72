// Stand-in for PolyScope's URCap API: only the members the plug-in calls.
package com.ur.urcap.api.domain.undoredo;

public interface UndoRedoManager {
	void recordChanges(UndoableChanges changes);
}
