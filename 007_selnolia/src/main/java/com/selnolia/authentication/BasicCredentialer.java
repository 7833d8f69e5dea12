/*
 * Keeps a list of authentication listeners and delivers events to them, and provides printMap for
 * log messages that hide the Password value.
 */
package com.selnolia.authentication;

import com.selnolia.api.authentication.AuthenticationEvent;
import com.selnolia.api.authentication.AuthenticationListener;
import com.selnolia.api.authentication.Credentialer;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Base <code>Credentialer</code> implementation that manages authentication
 * listeners and publishes events to them.
 *
 */
@SuppressWarnings("serial")
public abstract class BasicCredentialer implements Credentialer, Serializable {

    /**
     * Not synchronized; a listener added twice is called twice per event, and removeListener drops
     * only its first occurrence.
     */
    List m_listeners = new LinkedList();

    static final char CHAR_QUOTE = '\"';
    static final char CHAR_COLON = ':';
    protected static final char CHAR_DOT = '.';
    protected static final char CHAR_SEMI = ';';

    public BasicCredentialer() {
    }

    public void addListener(AuthenticationListener listener) {
        m_listeners.add(listener);
    }
    
    public boolean removeListener(AuthenticationListener listener) {
        return m_listeners.remove(listener);
    }
    
    /**
     * Listeners run in registration order on the calling thread; an exception from one stops
     * delivery to the rest and reaches the publisher.
     */
    protected void publishEvent(AuthenticationEvent event) {
        Iterator iterator = m_listeners.iterator();
        while(iterator.hasNext()) {
            AuthenticationListener listener = (AuthenticationListener)iterator.next();
            listener.eventHandler(event);
        }
    }

    /**
     * For a map with UserName u1 and Password p1 the result is
     * "UserName":"u1";"Password":"********". in the map's iteration order; only the exact key
     * Password is masked, an empty map gives an empty string and a null map throws.
     */
    protected static String printMap(Map m) {
    	StringBuffer buf = new StringBuffer();
        Iterator i = m.keySet().iterator();
        while(i.hasNext()){
            Object key = i.next();
            buf.append(CHAR_QUOTE).append(key).append(CHAR_QUOTE);
            buf.append(CHAR_COLON);
            buf.append(CHAR_QUOTE);
            if(key.equals("Password")){
                buf.append("********");
            } else {
                buf.append(m.get(key));                	
            }
            buf.append(CHAR_QUOTE);
            if(i.hasNext()){
                buf.append(CHAR_SEMI);                	
            } else {
                buf.append(CHAR_DOT);                	
            }
        }
        return buf.toString();
    }
    
}
