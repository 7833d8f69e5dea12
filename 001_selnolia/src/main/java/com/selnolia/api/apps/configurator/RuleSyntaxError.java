package com.selnolia.api.apps.configurator;

import java.io.Serializable;

/**
 * A syntax error found in a formula: message, line, position in the line (from 1) and the token
 * at fault.
 */
public class RuleSyntaxError implements Serializable {

    private String m_message;
    private int m_line;
    private int m_position;
    private String m_token;

    public RuleSyntaxError(String message, int line, int position, String token) {
        m_message = message;
        m_line = line;
        m_position = position;
        m_token = token;
    }

    public String getMessage() {
        return m_message;
    }

    public int getLine() {
        return m_line;
    }

    public int getPosition() {
        return m_position;
    }

    public String getToken() {
        return m_token;
    }

    public String toString() {
        return m_message + " at " + m_line + ":" + m_position + " '" + m_token + "'";
    }
}
