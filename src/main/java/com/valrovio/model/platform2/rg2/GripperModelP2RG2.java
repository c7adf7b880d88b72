/*
 * Reuses the RG2 model but changes the output resistance to 10, the ground voltage offset to 0.100
 * and the full-movement timeout to 22400 ms, and reports the P2RG2 id; the default force stays 6
 * and digital communication stays off.
 */
package com.valrovio.model.platform2.rg2;

import com.valrovio.model.GripperModel;
import com.valrovio.model.ModelId;
import com.valrovio.model.rg2.GripperModelRG2;

public class GripperModelP2RG2 extends GripperModelRG2 implements GripperModel {

	@Override
	public float getGripperOutputResistance() {
		return 10.0f;
	}

	@Override
	public ModelId getGripperModelId() {
		return ModelId.P2RG2;
	}
	
	@Override
	public int getActionDefaultForce() {
		return 6;
	}

	@Override
	public float getGroundVoltageOffset() {
		return 0.100f;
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
