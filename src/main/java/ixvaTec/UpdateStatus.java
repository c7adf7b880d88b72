package ixvaTec;

/**
 * The readProgress method in UpdateServer produces only DONE, READY or IN_PROGRESS.
 */
public enum UpdateStatus {
    DONE, READY, IN_PROGRESS, ERROR
}
