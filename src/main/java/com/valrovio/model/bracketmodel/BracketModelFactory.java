/*
 * Picks one of six bracket classes from two inputs: the gripper model id in the stored field
 * selects the RG2 or RG6 family, and the requested bracket type selects single, precision or dual.
 * Each created bracket gets the same gripper model before it is returned.
 */
package com.valrovio.model.bracketmodel;

import com.valrovio.model.GripperModel;
import com.valrovio.model.ModelId;
import com.valrovio.model.bracketmodel.rg2.BracketModelDualRG2;
import com.valrovio.model.bracketmodel.rg2.BracketModelPrecisionRG2;
import com.valrovio.model.bracketmodel.rg2.BracketModelSingleRG2;
import com.valrovio.model.bracketmodel.rg6.BracketModelDualRG6;
import com.valrovio.model.bracketmodel.rg6.BracketModelPrecisionRG6;
import com.valrovio.model.bracketmodel.rg6.BracketModelSingleRG6;
import com.ur.urcap.onrobot.impl.BracketType;

import org.springframework.util.Assert;

/**
 * Creates the {@link BracketModel} matching the configured gripper model and the requested bracket type.
 * The gripper model must be set with setGripperModel() before calling getBracketModel().
 */
public class BracketModelFactory {

	private String INVALID_GRIPPER_MODEL = "Invalid gripper model id: ";
	private String INVALID_BRACKET_MODEL_FORMAT = "Invalid bracket type: %s for gripper model: %s";

	/**
	 * Shared by every call and read only inside getBracketModel, so a later setGripperModel
	 * affects only brackets created after it.
	 */
	private GripperModel gripperModel;

	/**
	 * Never returns normally; the callers rely on this throw so that a null bracket never reaches
	 * setGripperModel.
	 */
	private void reportInvalidBracket( final BracketType bt, final ModelId mid ) {
		throw new IllegalStateException( String.format( INVALID_BRACKET_MODEL_FORMAT, bt.name(), mid.name()));
	}

	private BracketModel getBracketRG2( final BracketType bt ) {

		BracketModel bm = null;

		switch( bt ) {
			case SINGLE:
				bm = new BracketModelSingleRG2(); break;
			case PRECISION:
				bm = new BracketModelPrecisionRG2(); break;
			case DUAL:
				bm = new BracketModelDualRG2(); break;
		}

		// bm is still null only for a bracket type the switch does not list; the throw stops
		// execution before the dereference below.
		if( bm == null ) reportInvalidBracket( bt, gripperModel.getGripperModelId() );

		bm.setGripperModel( gripperModel );
		return bm;
	}

	private BracketModel getBracketRG6( final BracketType bt ) {

		BracketModel bm = null;

		switch( bt ) {
			case SINGLE:
				bm = new BracketModelSingleRG6(); break;
			case PRECISION:
				bm = new BracketModelPrecisionRG6(); break;
			case DUAL:
				bm = new BracketModelDualRG6(); break;
		}

		if( bm == null ) reportInvalidBracket( bt, gripperModel.getGripperModelId() );

		bm.setGripperModel( gripperModel );
		return bm;
	}

	public BracketModel getBracketModel( final BracketType bt ) {

		// Spring's Assert throws IllegalArgumentException here when setGripperModel was never
		// called or was given null.
		Assert.notNull( gripperModel, "Member gripperModel must be set, current value == null" );

		// Example: id P2RG6 with type DUAL falls through to getBracketRG6 and yields a
		// BracketModelDualRG6 that carries the gripper model.
		switch( gripperModel.getGripperModelId() ) {
			case RG2:
			case P2RG2: return getBracketRG2( bt );
			case RG6:
			case P2RG6: return getBracketRG6( bt );
			// UNKNOWN and any unlisted id throw the same exception, with getModelId() appended to
			// the message.
			case UNKNOWN: throw new IllegalStateException( INVALID_GRIPPER_MODEL + gripperModel.getModelId() );
			default: throw new IllegalStateException( INVALID_GRIPPER_MODEL + gripperModel.getModelId() );
		}
	}

	public void setGripperModel( final GripperModel gm ) { gripperModel = gm; }
}
