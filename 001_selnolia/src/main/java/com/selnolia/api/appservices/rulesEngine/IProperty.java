package com.selnolia.api.appservices.rulesEngine;

/**
 * A named, typed property held by items and by the rules engine state.
 */
public interface IProperty extends IPresProperty, IValue {

    void setName(String name);

    void setType(int type);

    void setValue(Object value);
}
