package com.selnolia.api.appservices.rulesEngine;

/**
 * One entry of the rules engine state: a property at a path with a count (how many of the
 * item it belongs to are in the state). As a value it is the value of its property.
 */
public interface IStateEntry extends IPresStateEntry, IValue {

    void setProperty(IProperty property);

    int getCount();

    void setCount(int count);
}
