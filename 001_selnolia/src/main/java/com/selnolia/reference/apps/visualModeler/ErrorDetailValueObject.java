package com.selnolia.reference.apps.visualModeler;

/**
 * One syntax error of a formula as the formula composer page shows it: the message, the line and
 * position of the error and the token found there.
 */
public class ErrorDetailValueObject {

    private String m_message;
    private int m_line;
    private int m_position;
    private String m_token;

    public ErrorDetailValueObject(String message, int line, int position, String token) {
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
}
