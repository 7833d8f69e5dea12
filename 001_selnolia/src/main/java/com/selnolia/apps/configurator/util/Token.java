package com.selnolia.apps.configurator.util;

/**
 * A token read by a tokenizer: its type and text.
 */
public class Token {

    public static final int WORD = 1;
    public static final int NUMBER = 2;
    public static final int STRING = 3;
    public static final int SPACE = 4;
    public static final int DELIMITER = 5;
    public static final int EOL = 6;

    private int m_type;
    private String m_value;
    private int m_position;

    public Token(int type, String value) {
        this(type, value, 0);
    }

    /**
     * @param position where the token starts in its line, from 1
     */
    public Token(int type, String value, int position) {
        m_type = type;
        m_value = value;
        m_position = position;
    }

    public int GetTokenType() {
        return m_type;
    }

    public String getValue() {
        return m_value;
    }

    public int getPosition() {
        return m_position;
    }

    public String toString() {
        return m_value;
    }
}
