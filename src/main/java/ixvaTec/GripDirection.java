/*
 * Direction the gripper is moving; NOT_AVAILABLE means unknown, and each helper compares against
 * one constant.
 */
package ixvaTec;

public enum GripDirection
{
	TOWARDS_OPEN, TOWARDS_CLOSE, NOT_AVAILABLE;
	
    public boolean isClosing()
    {
        return this == TOWARDS_CLOSE;
    }
    
    public boolean isOpening()
    {
    	return this == TOWARDS_OPEN;
    }
    
    public boolean isDirectionKnown()
    {
    	return this != NOT_AVAILABLE;
    }    
};
