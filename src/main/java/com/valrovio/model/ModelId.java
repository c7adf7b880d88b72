/*
 * Identifies gripper models and maps between models, platforms and type ids. Each constant carries
 * a display name and flags for platform 1 or platform 2; UNKNOWN has neither flag. valueOf decodes
 * an integer id whose bits 5–7 choose the platform and whose low five bits choose the type.
 * getPlatformId and getTypeId return separate numbers and throw for UNKNOWN.
 */
package com.valrovio.model;

public enum ModelId {
	/*
	 * The model to identifier mapping scheme:
	 * 
	 * Platform is defined by the highest three MSB bits:
	 * 000xxxxx => Platform 1
	 * 001xxxxx => Platform 2
	 * then the rest of the least 5 bits define the type
	 */

	// Parallel P1
	UNKNOWN("Unknown", false, false),
	/**
	 * RG2 and RG6 are platform 1, and the P2 constants are platform 2.
	 */
	RG2("RG2", true, false),
	RG6("RG6", true, false),
	
	// Parallel P2
	P2RG2("RG2 2.0", false, true),
	P2RG6("RG6 2.0", false, true);
	
	private String displayName;
	private boolean isPlatform1;
	private boolean isPlatform2;
	private static final String UNRECOGNIZED_MODEL_ID = "Unrecognized modelId=";
	
	private ModelId(String displayName, boolean isPlatform1, boolean isPlatform2) {
		this.displayName = displayName;
		this.isPlatform1 = isPlatform1;
		this.isPlatform2 = isPlatform2;
	}
	
	public boolean isPlatform1() {
		return isPlatform1;
	}
	
	public boolean isPlatform2() {
		return isPlatform2;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Returns 1 or 2, which are not the bit patterns valueOf reads from bits 5–7.
	 */
	public int getPlatformId() {
		if (isPlatform1())
			return 0x1;
		else if (isPlatform2())
			return 0x2;
		else if (equals(ModelId.UNKNOWN))
			throw new IllegalStateException("ModelId.UNKNOWN has no platformId");
		else
			throw new IllegalStateException("Unknown platform for this="+this);
	}
	
	/**
	 * RG2 variants give 2 and RG6 variants give 6, unlike the low-bit values 0 and 1 that valueOf
	 * decodes.
	 */
	public int getTypeId() {
		switch (this) {
		case RG2:
		case P2RG2:
			return 0x2;
		case RG6:
		case P2RG6:
			return 0x6;	
		default:
			if (equals(ModelId.UNKNOWN))
				throw new IllegalStateException("ModelId.UNKNOWN has no typeId");
			else
				throw new IllegalStateException("Unknown typeId for this="+this);
		}
	}

	public boolean isKnown() {
		return this != UNKNOWN;
	}
	
	/**
	 * RG2 and P2RG2 compare equal here, because the platform is ignored. If either side is
	 * UNKNOWN, getTypeId throws instead of returning false.
	 */
	public boolean isSameTypeId(ModelId another) {
		if (another == null)
			return false;
		else
			return getTypeId() == another.getTypeId();
	}
	
	/**
	 * Only bits 0–7 are read, so higher bits are ignored. For example, 0x21 gives platform
	 * 0b00100000 and type 1, which is P2RG6, and 0x120 decodes as P2RG2. UNKNOWN is never
	 * returned, since unmatched ids throw.
	 */
	public static ModelId valueOf(final int modelId) {
		final int typeId = modelId & 0b11111;
		final int platformId = modelId & 0b11100000;
		switch (platformId) {
		case 0b00000000: // Platform 1: 000xxxxx
			switch (typeId) {
			case 0b00000: return RG2;
			case 0b00001: return RG6;
			default: throw new IllegalArgumentException(UNRECOGNIZED_MODEL_ID+modelId);
			}
		case 0b00100000: // Platform 2: 001xxxxx
			switch (typeId) {
			case 0b00000: return P2RG2;
			case 0b00001: return P2RG6;
			default: throw new IllegalArgumentException(UNRECOGNIZED_MODEL_ID+modelId);
			}
		default:
			throw new IllegalArgumentException(UNRECOGNIZED_MODEL_ID+modelId);			
		}
	}
}
