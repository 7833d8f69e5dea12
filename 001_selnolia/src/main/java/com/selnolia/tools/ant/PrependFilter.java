package com.selnolia.tools.ant;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.apache.tools.ant.filters.BaseParamFilterReader;
import org.apache.tools.ant.filters.ChainableReader;
import org.apache.tools.ant.types.Parameter;

/**
 * Prepend a message to a file.
 */
public class PrependFilter extends BaseParamFilterReader implements ChainableReader {

    /**
     * Empty by default, so a filter with no message passes the input through unchanged.
     */
    private String m_prependString = "";
    private Reader m_prependReader = null;
    private boolean m_prepended = false;

    /**
     * Constructor for "dummy" instances.
     *
     * @see BaseFilterReader#BaseFilterReader()
     */
    public PrependFilter() {
        super();
    }

    /**
     * Creates a new filtered reader.
     *
     * @param in A Reader object to provide the underlying stream.
     *           Must not be <code>null</code>.
     */
    public PrependFilter(final Reader in) {
        super(in);
    }


    /*
     * @see org.apache.tools.ant.filters.ChainableReader#chain(Reader)
     */
    public Reader chain(final Reader reader) {
        PrependFilter newFilter = new PrependFilter(reader);
        newFilter.setPrependString(m_prependString);
        // Marked initialized so read() skips initialize(), which would replace the copied string
        // with the new instance's own "message" parameter.
        newFilter.setInitialized(true);
        return newFilter;
    }


    /**
     * Returns the next character in the filtered stream,
     * first delivering the prepend string and then the original stream.
     *
     *
     * @return the next character in the resulting stream, or
     *         -1 if the end of the resulting stream has been reached
     *
     * @exception IOException if the underlying stream throws an IOException
     *                        during reading
     */
    @Override
    public int read() throws IOException {
        if (!getInitialized()) {
            initialize();
            setInitialized(true);
        }

        if( m_prependReader == null) {
            m_prependReader = new StringReader(m_prependString);
        }

        int ch = -1;
        
        if( !m_prepended) {
            ch = m_prependReader.read();
            // Once the prepend text runs out, this same call returns the first input character, so
            // no -1 appears between the two parts. An empty prepend string goes straight to the
            // input.
            if(ch == -1) {
                m_prependReader.close();
                m_prependReader = null;
                m_prepended = true;
                ch = super.read();
            }
        } else {
            ch = super.read();
        }
        
        return ch;
    }

    /**
     * Returns the prepended String.
     * @return The prepend String.
     */
    public String getPrependString() {
        return m_prependString;
    }
    
    /**
     * Sets the string to be prepended.
     * @param s The string to prepend.
     */
    public void setPrependString(final String s) {
        m_prependString = s;
    }

    /**
     * Scans the parameters list for the "message" parameter and sets
     * the prependString string to it's value.
     */
    private void initialize() {
        m_prependString = findParameter("message");
        // A literal backslash followed by n in the parameter becomes CR LF. For example, the four
        // characters a, \, n, b become a, CR, LF, b.
        m_prependString = m_prependString.replaceAll("\\\\n", "\r\n");
        setInitialized(true);
        m_prepended = false;
    }

    /**
     * Returns the first non-null value for name, or "" when there is none, so initialize never
     * sees null.
     */
    String findParameter(String name){
        String returnValue = "";
        Parameter[] params = getParameters();
        if( name != null) {
            for (int i = 0; i < params.length; i++) {
                Parameter param = params[i];
                if (name.equals(param.getName()) && param.getValue() != null) {
                    returnValue = param.getValue();
                    break;
                }
            }
        }
        return returnValue;
    }
}
