package com.valrovio.model.bracketmodel;

import com.valrovio.model.GripperModel;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * The geometry and mass of a bracket that holds one or two grippers on the tool flange. Lengths
 * are in mm in the flange frame (z along the flange axis, away from the robot), angles in degrees
 * and masses in kg. A gripper's own frame has its origin on the axis the gripper tilts about and
 * its z axis pointing to the fingertips; it tilts about its y axis.
 */
public interface BracketModel {

	/** The bracket rotation at which the bracket lies along the flange's axes. */
	int HOME_ROTATION = 180;

	/** A quick changer, when mounted, sits between the flange and the bracket (nominal values). */
	float QUICK_CHANGER_HEIGHT = 14.5f;
	float QUICK_CHANGER_MASS = 0.12f;

	void setGripperModel(GripperModel gripperModel);

	GripperModel getGripperModel();

	/** From the bracket's flange side to the master gripper's tilt axis, along the flange axis. */
	float getMountHeight();

	/** From the flange axis to the master gripper's tilt axis; the slave's lies opposite. */
	float getGripperSideOffset();

	/** Angle the master gripper leans outwards at tilt 0; the slave leans the opposite way. */
	float getGripperMountAngle();

	int getMinTilt();

	int getMaxTilt();

	float getBracketMass();

	/** Centre of the bracket's mass in the bracket's frame. */
	Point3d getBracketCenter();

	/** Centre of a gripper's mass in the gripper's own frame. */
	Point3d getGripperCenter();

	/**
	 * The bracket on the flange: turned about the flange axis by the bracket rotation less
	 * HOME_ROTATION, and lifted by the quick changer when one is mounted.
	 */
	default Transform3D getBracketFrame(int bracketRotation, boolean quickChangerMounted) {
		Transform3D frame = new Transform3D();
		frame.rotZ(Math.toRadians(bracketRotation - HOME_ROTATION));
		frame.setTranslation(new Vector3d(0, 0, quickChangerMounted ? QUICK_CHANGER_HEIGHT : 0));
		return frame;
	}

	/**
	 * A gripper's own frame on the flange. The slave is the master turned half a turn about the
	 * bracket's axis.
	 */
	default Transform3D getGripperFrame(int bracketRotation, int tilt, boolean slave, boolean quickChangerMounted) {
		Transform3D frame = getBracketFrame(bracketRotation, quickChangerMounted);
		Transform3D step = new Transform3D();
		step.rotZ(slave ? Math.PI : 0);
		frame.mul(step);
		step = new Transform3D();
		step.setTranslation(new Vector3d(getGripperSideOffset(), 0, getMountHeight()));
		frame.mul(step);
		step = new Transform3D();
		step.rotY(Math.toRadians(getGripperMountAngle() + tilt));
		frame.mul(step);
		return frame;
	}
}
