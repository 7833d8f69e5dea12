/*
 * Gives a BizletResponse whose parameters come from a Hashtable, through
 * HashtableParameterAccessor, paired with a ResultCode that can be set at construction or later.
 */
package com.selnolia.dcm.bizlet;

import java.util.Hashtable;

public class HashtableBizletResponse extends HashtableParameterAccessor implements BizletResponse {
    /**
     * Stays null when no ResultCode is given to the constructor, until setEventTag is called.
     */
    ResultCode m_eventTag = null;

    public HashtableBizletResponse(Hashtable hash, ResultCode eventTag) {
	super(hash);
	setEventTag(eventTag);
    }

    public HashtableBizletResponse(Hashtable hash) {
	super(hash);
    }

    public HashtableBizletResponse(ResultCode eventTag) {
	setEventTag(eventTag);
    }

    public HashtableBizletResponse() {}

    public void setEventTag(ResultCode eventTag) {
	m_eventTag = eventTag;
    }
    
    /**
     * Returns whatever setEventTag last stored.
     */
    public ResultCode getResultCode() {
	return m_eventTag;
    }
}
