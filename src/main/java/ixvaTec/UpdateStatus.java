package ixvaTec;

/**
 * The readProgress method in UpdateServer produces DONE, READY, IN_PROGRESS, or ERROR for a message
 * that is none of these.
 */
public enum UpdateStatus {
    DONE, READY, IN_PROGRESS, ERROR
}
