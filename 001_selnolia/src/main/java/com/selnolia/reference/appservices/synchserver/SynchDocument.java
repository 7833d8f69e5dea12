package com.selnolia.reference.appservices.synchserver;

import java.io.Reader;

/**
 * The root node of a synchronization message, with the message body (the "body" entry of a
 * zipped message) when there is one.
 */
public class SynchDocument extends SynchNode
{
    private Reader m_extraContent = null;

    public SynchDocument(String name)
    {
        super(name);
    }

    public Reader getExtraContent()
    {
        return m_extraContent;
    }

    public void setExtraContent(Reader extraContent)
    {
        m_extraContent = extraContent;
    }
}
