package com.selnolia.api.space;

/**
 * Thrown by getSpaceServer when the lookup fails; getSpace catches it and retries.
 */
public class SpaceNotFoundException extends Exception{
    public SpaceNotFoundException() { super(); }
    public SpaceNotFoundException(String msg) { super(msg); }
}
