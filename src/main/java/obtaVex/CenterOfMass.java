/*
 * Computes the total mass of the quick changer, bracket and grippers, and their mass-weighted
 * centre, and keeps both in the fields that getCenter and getMass return. calcTotalCOM resets
 * both, adds each part's centre after moving it by its frame, then divides by the mass. Both
 * setters must run before calcTotalCOM. getCenter returns the live point, so a later calcTotalCOM
 * changes what callers hold.
 */
package obtaVex;

import com.ur.urcap.onrobot.impl.BracketType;
import com.ur.urcap.onrobot.impl.IRGSettings;
import com.valrovio.model.bracketmodel.BracketModel;
import com.valrovio.model.bracketmodel.BracketModelFactory;

import javax.vecmath.Point3d;

public class CenterOfMass implements ICenterOfMass {

	private BracketModelFactory bracketModelFactory;
	private IRGSettings rgSettings;
	private final Point3d center = new Point3d();
	private double mass = 0;

	/**
	 * Sums the quick changer (when mounted), the bracket and its one or two grippers, each at its
	 * place for the given bracket rotation and gripper tilts.
	 */
	@Override
	public void calcTotalCOM(BracketType bracketType, int bracketRotation, int masterRotation, int slaveRotation) {
		BracketModel bracketModel = bracketModelFactory.getBracketModel(bracketType);
		boolean quickChanger = rgSettings.isQuickChangerMounted();
		float gripperMass = bracketModel.getGripperModel().getGripperMass();
		center.set(0, 0, 0);
		// Reset because add accumulates; without it a second call would sum onto the last result.
		mass = 0;
		if (quickChanger) {
			add(new Point3d(0, 0, BracketModel.QUICK_CHANGER_HEIGHT / 2), BracketModel.QUICK_CHANGER_MASS);
		}
		Point3d part = bracketModel.getBracketCenter();
		bracketModel.getBracketFrame(bracketRotation, quickChanger).transform(part);
		add(part, bracketModel.getBracketMass());
		part = bracketModel.getGripperCenter();
		bracketModel.getGripperFrame(bracketRotation, masterRotation, false, quickChanger).transform(part);
		add(part, gripperMass);
		if (bracketType.isDual()) {
			// Fetched again because the previous point was transformed in place.
			part = bracketModel.getGripperCenter();
			bracketModel.getGripperFrame(bracketRotation, slaveRotation, true, quickChanger).transform(part);
			add(part, gripperMass);
		}
		// E.g. 1 kg at z 10 and 1 kg at z 30 sum to (0, 0, 40) over 2 kg, which gives a centre at
		// z 20.
		center.scale(1 / mass);
	}

	private void add(Point3d part, double partMass) {
		center.scaleAdd(partMass, part, center);
		mass += partMass;
	}

	@Override
	public ICenterOfMass getTotalCOM() {
		return this;
	}

	@Override
	public Point3d getCenter() {
		return center;
	}

	@Override
	public double getMass() {
		return mass;
	}

	public void setBracketModelFactory(BracketModelFactory bracketModelFactory) {
		this.bracketModelFactory = bracketModelFactory;
	}

	public void setRgSettings(IRGSettings rgSettings) {
		this.rgSettings = rgSettings;
	}
}
