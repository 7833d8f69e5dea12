/*
 * Rewrites the root of a parameter name through an alias table, then passes the call on to the
 * wrapped accessor. Lookups without a table entry go through unchanged. The name list is built
 * once on first request; the second constructor keeps a reference to the caller's table.
 */
package com.selnolia.dcm.bizlet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

// Maps aliased parameter names onto the names known to the wrapped accessor.
public class AliasedParameterAccessor implements ParameterAccessor
{
    protected ParameterAccessor m_accessor;
    protected Hashtable         m_mappingTable;
    protected Vector            m_paramNameList = null;

    public AliasedParameterAccessor( ParameterAccessor accessor )
    {
        m_accessor = accessor;
        m_mappingTable = new Hashtable();
    }

    public AliasedParameterAccessor ( ParameterAccessor accessor, Hashtable mappingTable )
    {
        m_accessor = accessor;
        m_mappingTable = mappingTable;
    }

    public Object getObject(Class type, String name) throws BizletException
    {
        return m_accessor.getObject(type, getMappedName(name) );
    }


    public Object getObject(String type, String name) throws BizletException
    {
        return m_accessor.getObject(type, getMappedName(name) );
    }

    public Iterator getParameterNames() throws BizletException
    {
        if ( m_paramNameList == null )
            constructParameterList();
        return m_paramNameList.iterator();
    }

    protected void constructParameterList() throws BizletException
    {
        if ( m_paramNameList != null )
        {
            return;
        }

        // Wrapped names come first, then every alias key as stored, suffix included. Later table
        // changes do not reach the cached list.
        m_paramNameList = new Vector( 5 );

        for ( Iterator it=m_accessor.getParameterNames(); it.hasNext(); )
        {
            m_paramNameList.addElement( it.next() );
        }
        for ( Enumeration enumeration = m_mappingTable.keys(); enumeration.hasMoreElements(); )
        {
            m_paramNameList.addElement( enumeration.nextElement() );
        }
    }

    /**
     * Keys for compound names end in their separator. For "cust.addr" the key is "cust.", and an
     * entry "customer." yields "customer.addr". For "items[2].x" the key is "items[", and an entry
     * "list[" yields "list[2].x". A bare name such as "cust" must match a key exactly and is
     * replaced whole.
     */
    private String getMappedName(String name)
    {
        String rootName = null;
        int prefixIndex = name.indexOf('.');
        if ( prefixIndex > 0 )
        {
            rootName = name.substring(0, prefixIndex + 1);
        }
        else
        {
            rootName = name;
        }
        int bracketIndex = rootName.indexOf('[');
        if ( bracketIndex > 0 )
        {
            rootName = rootName.substring(0, bracketIndex + 1);
            // The bracket position replaces the dot position, so the tail appended below starts
            // after the "[".
            prefixIndex = bracketIndex;
        }

        if ( m_mappingTable.containsKey( rootName ) )
        {
            String mappedName = (String)m_mappingTable.get( rootName );
            if ( prefixIndex > 0 )
            {
                mappedName = mappedName.concat( name.substring( prefixIndex+1 ) );
            }
            return mappedName;
        }
        else
        {
            return name;
        }
    }
}
