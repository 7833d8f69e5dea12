package com.selnolia.api.space;

/**
 * Thrown by getSpaceServer when the lookup fails; getSpace catches it and retries. getSpace
 * throws it when its thread is interrupted before a space is found.
 */
public class SpaceNotFoundException extends Exception{
    public SpaceNotFoundException() { super(); }
    public SpaceNotFoundException(String msg) { super(msg); }
}
