package ixvaTec;

/**
 * A time window, started when the object is created, in which connection retries stay silent.
 * While the controller starts up its servers refuse connections for a while, so retry messages
 * are only worth printing once the window has passed.
 */
public class SilentRetryWindow {
	private final long startNanos;
	private final long windowNanos;

	/**
	 * @param windowSeconds length of the silent window in seconds, counted from now
	 */
	public SilentRetryWindow(int windowSeconds) {
		this.startNanos = System.nanoTime();
		this.windowNanos = windowSeconds * 1000000000L;
	}

	/**
	 * True until windowSeconds have passed since construction, false from then on.
	 */
	public boolean isSilent() {
		return System.nanoTime() - startNanos < windowNanos;
	}
}
