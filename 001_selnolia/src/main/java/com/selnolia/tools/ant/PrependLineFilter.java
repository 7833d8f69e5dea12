/*
 * Adds text before chosen lines of a character stream, as an Ant filter. On the first read,
 * setPrependMap pairs each RE<n> regular expression with its PT<n> text. Reads then pull input
 * through readLine one line at a time into m_line, and next hands out its characters until it runs
 * dry. A line whose whole text matches a pattern gets that pattern's text and the platform line
 * separator placed before it.
 */
package com.selnolia.tools.ant;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.tools.ant.filters.BaseParamFilterReader;
import org.apache.tools.ant.filters.ChainableReader;
import org.apache.tools.ant.types.Parameter;

public class PrependLineFilter extends BaseParamFilterReader implements ChainableReader {

    
    /**
     * Keyed by regular expression, so two RE parameters with the same pattern keep only the text
     * put last.
     */
    private Map<String, String> prependMap = new HashMap<String, String>();
    
    private StringBuffer m_line = null;
    private int m_index = 0;
    /**
     * Longer lines are split into chunks of this size, each matched on its own; a 5000-character
     * line yields 2048, 2048 and 904.
     */
    public final int MAX_LINE = 2048;
    
    public PrependLineFilter() {
        super();
    }
    
    public PrependLineFilter(Reader in) {
        super(in);
    }
    
    @Override
    public int read() throws IOException {
        
        if (!getInitialized()) {

            setPrependMap();
            setInitialized(true);
        }
        int c = getNextChar();
        return c;
    }

    /**
     * Pairs each "RE<n>" parameter (a regular expression) with the text of
     * the matching "PT<n>" parameter.
     */
    void setPrependMap(){
        Parameter[] params = getParameters();
        for(Parameter p : params) {
            String name = p.getName();
            String re = p.getValue();
            if(name.matches("RE[0-9]+")) {
                // "RE12" looks up "PT12"; a PT parameter with a null value counts as absent.
                String prependText = findPrependString(params, "PT" + name.substring(2));
                if(prependText != null)
                    prependMap.put(re, prependText);
                else
                    System.err.println("Prepend RE found for \"" + name + "\" but no value. Ignoring.");
            }
        }
    }

    String findPrependString(Parameter[] params, String name){
        for (Parameter p : params){
            if(name.equals(p.getName()))
                return p.getValue();
        }
        return null;
    }

    int getNextChar() throws IOException {
        if(! more())
            readLine(MAX_LINE);
        
        return next();
    }

    void readLine(int max) throws IOException {
        StringBuffer buf = new StringBuffer();
        int c;
        while((c = super.read()) >= 0){
            buf.append((char) c);
            if(c == '\n' || buf.length() >= max)
                break;
        }

        if(buf.length() > 0) {
            String line = buf.toString();
            for(String s: prependMap.keySet()){
                // matches() must cover the whole line as read, and DOTALL lets '.' match the kept line
                // terminator, so ".*foo.*" matches "foo\n".
                if(Pattern.compile(s, Pattern.DOTALL).matcher(line).matches()){
                    // The separator goes in first and the text ahead of it, giving text,
                    // separator, line; with several matches, the pattern iterated last in HashMap
                    // order ends up first.
                    buf = buf.insert(0, System.getProperty("line.separator"));
                    buf = buf.insert(0, prependMap.get(s));
                }
            }
        }
        // At end of input buf is empty, so more() stays false and next returns -1.
        m_line = buf;
        m_index = 0;

    }

    boolean more(){
        return m_line != null &&  m_index < m_line.length();
    }
    int next(){
        if(more())
            return m_line.charAt(m_index++);
        return -1;
    }

    public Reader chain(Reader rdr){
        PrependLineFilter newFilter = new PrependLineFilter(rdr);
        // Only parameters are copied; the new filter starts uninitialized and builds its own map
        // on its first read.
        newFilter.setParameters(getParameters());
        return newFilter;
    }

}
