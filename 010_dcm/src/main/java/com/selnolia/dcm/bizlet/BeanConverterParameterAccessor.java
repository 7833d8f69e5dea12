package com.selnolia.dcm.bizlet;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 *
 *  Converts the list of parameters passed to the bizlet into the list
 *  of parameters defined by the bizlet. Essentially all this does is
 *  determine which parameters match the beans defined for the Bizlet.
 *
 */

public class BeanConverterParameterAccessor implements ParameterAccessor
{
    protected ParameterAccessor m_parentAccessor;
    protected Hashtable m_coverterTable;

    protected Vector m_paramNameList = null;

    public BeanConverterParameterAccessor( ParameterAccessor accessor)
    {
        m_parentAccessor = accessor;
        m_coverterTable = new Hashtable();
    }

    public BeanConverterParameterAccessor( ParameterAccessor accessor, Vector beanList)
    {
        m_parentAccessor = accessor;
        m_coverterTable = new Hashtable();
     }

    /**
     * Keys are Class objects and values are Converter instances. The table is used as given.
     */
    public BeanConverterParameterAccessor ( ParameterAccessor accessor, Hashtable converterList)
    {
        m_parentAccessor = accessor;
        m_coverterTable = converterList;
    }

    /**
        Provides access to the parameters passed to the Bizlet.
        The object type returned is of type type and retrieved using
        name.
        @param type The class of object to retieve.
        @param name The parameter name to retieve.
        */
    public Object getObject(Class type, String name) throws BizletException
	{
        Object obj = null;

        if(isConvertable(type))
            obj = convert(type, name);
        else
            obj = m_parentAccessor.getObject(type, name);

        return obj;
    }

    /**
        Provides access to the parameters passed to the Bizlet.
        The object type returned is of type type and retrieved using
        name.
        @param type The name of the class of object to retieve.
        @param name The parameter name to retieve.
     */
    public Object getObject(String type, String name) throws BizletException
	{
        Class typeClass = null;

        try
        {
            // Loaded on every call; unlike mapClassName, nothing is cached here.
            typeClass = Class.forName(type);
        }
        catch(ClassNotFoundException cnfe)
        {
            cnfe.printStackTrace();
            throw new BizletUnsupportedConversionException("Class not found " + type, cnfe);
        }

        return getObject(typeClass, name);
    }

    public Iterator getParameterNames() throws BizletException
	{
        return m_parentAccessor.getParameterNames();
    }

    private boolean isConvertable(Class type)
    {
        if(m_coverterTable.containsKey(type))
            return true;
         else
            return false;
    }

    /**
     * The converter receives the parameter name and the parent accessor, so it reads raw
     * parameters without this wrapper.
     */
    private Object convert(Class type, String name) throws BizletUnsupportedConversionException
    {

        Converter converter = (Converter)m_coverterTable.get(type);

        Object obj = converter.convert(name, m_parentAccessor);


        return obj;

    }
}
