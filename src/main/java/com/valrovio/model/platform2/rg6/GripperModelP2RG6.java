package com.valrovio.model.platform2.rg6;

import com.valrovio.model.GripperModel;
import com.valrovio.model.ModelId;
import com.valrovio.model.rg6.GripperModelRG6;

/**
 * Keeps the RG6 geometry, force range and default force, but lowers the output resistance to 10,
 * and allows 22400 ms for a full movement.
 */
public class GripperModelP2RG6 extends GripperModelRG6 implements GripperModel {

	@Override
	public float getGripperOutputResistance() {
		return 10.0f;
	}

	@Override
	public ModelId getGripperModelId() {
		return ModelId.P2RG6;
	}

	@Override
	public int getActionDefaultForce() {
		return 25;
	}

	@Override
	public float getGroundVoltageOffset() {
		return 0.026f;
	}

	@Override
	public boolean supportsDigitalCommunication() {
		return false;
	}
	
	@Override
	public int getGripperFullMovementTimeoutMS() {
		return 22400;
	}
}
