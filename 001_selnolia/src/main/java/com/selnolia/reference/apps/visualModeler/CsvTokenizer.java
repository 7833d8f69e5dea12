package com.selnolia.reference.apps.visualModeler;

import com.selnolia.apps.configurator.util.Token;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

/**
 * Splits comma separated text into tokens: the text of a cell (WORD), a quoted cell (STRING,
 * without the quotes and with a doubled quote read as one), the comma (DELIMITER) and the end of a
 * line (EOL; a carriage return before it is dropped).
 */
public class CsvTokenizer {

    private Reader m_reader;
    private ArrayList m_tokens = new ArrayList();
    private int m_next = 0;

    public CsvTokenizer(Reader r) {
        m_reader = r;
    }

    /**
     * Reads all of the text into tokens.
     */
    public void tokenize() throws IOException {
        StringBuffer word = new StringBuffer();
        int line = 1;
        int pos = 0;
        int start = 1;
        int c = m_reader.read();
        while (c != -1) {
            pos++;
            if (c == '"') {
                flush(word, start);
                StringBuffer quoted = new StringBuffer();
                int qstart = pos;
                c = m_reader.read();
                while (c != -1) {
                    pos++;
                    if (c == '"') {
                        c = m_reader.read();
                        if (c == '"') {
                            quoted.append('"');
                            c = m_reader.read();
                            continue;
                        }
                        break;
                    }
                    quoted.append((char)c);
                    c = m_reader.read();
                }
                m_tokens.add(new Token(Token.STRING, quoted.toString(), qstart));
                start = pos + 1;
                continue;
            }
            if (c == ',') {
                flush(word, start);
                m_tokens.add(new Token(Token.DELIMITER, ",", pos));
                start = pos + 1;
            } else if (c == '\n') {
                flush(word, start);
                m_tokens.add(new Token(Token.EOL, "\n", pos));
                line++;
                pos = 0;
                start = 1;
            } else if (c != '\r') {
                if (word.length() == 0) start = pos;
                word.append((char)c);
            }
            c = m_reader.read();
        }
        flush(word, start);
    }

    /**
     * The next token, or null after the last.
     */
    public Token nextToken() {
        if (m_next >= m_tokens.size()) return null;
        return (Token)m_tokens.get(m_next++);
    }

    private void flush(StringBuffer word, int start) {
        if (word.length() > 0) {
            m_tokens.add(new Token(Token.WORD, word.toString(), start));
            word.setLength(0);
        }
    }
}
