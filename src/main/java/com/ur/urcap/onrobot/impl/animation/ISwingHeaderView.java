package com.ur.urcap.onrobot.impl.animation;

/**
 * Call buildUI before run; run polls the button that buildUI sets up.
 */
public interface ISwingHeaderView {

	/**
	 * Build user interface of header view.
	 */
	public abstract void buildUI();

	/**
	 * Starts updating the LED status.
	 */
	public abstract void run();
}
