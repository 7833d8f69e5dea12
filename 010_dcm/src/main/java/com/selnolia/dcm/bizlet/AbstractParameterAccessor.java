package com.selnolia.dcm.bizlet;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/**
 * Resolves typed parameters from raw values. Arrays come from "name[i]" entries and beans from
 * "name.prop" entries. Text is converted to wrapper or primitive types, String or Date.
 */
public abstract class AbstractParameterAccessor implements ParameterAccessor
{
    // These caches should be shared by all instances
    protected static Hashtable classNameMap = new Hashtable();

    /**
     * Built once by constructParameterList and reused for the life of this instance.
     */
    protected Vector m_paramNameList = null;

    /**
     Provides access to the parameters passed to the Bizlet.
     The object type returned is of type clazz and retrieved using
     name.
     @param clazz The class of object to retieve.
     @param name The parameter name to retieve.
     */
    public Object getObject(Class clazz, String name) throws BizletException
    {
        System.err.println("=========== getting object :" + clazz + "   :::   " + name);
        Object obj = null;

        // Array classes are built element by element from indexed names. Every other class goes
        // through the single-value path.
        if (clazz.isArray())
            obj = getArrayObject(clazz, name);
        else
            obj = getSingularObject(clazz, name);

        System.err.println("========== returning object : " + obj);
        return obj;
    }

    /**
        Provides access to the parameters passed to the Bizlet.
        The object type returned is of type className and retrieved using
        parameterName.
        @param className The name of the class of object to retieve.
        @param parameterName The parameter name to retieve.
    */
    public Object getObject(String className, String parameterName) throws BizletException
    {
        return getObject(mapClassName(className), parameterName);
    }

    public Class mapClassName(String className) throws BizletUnsupportedConversionException
    {
        // The cache is static and shared by all instances. Two threads may both miss and load the
        // same name, but each stores the same Class, so the race only costs a repeated lookup.
        Class objectClass = (Class)classNameMap.get(className) ;

        if (objectClass == null)
        {
            try
            {
                objectClass = Class.forName(className);
                classNameMap.put(className, objectClass); // cache the result
            }
            catch(ClassNotFoundException ex)
            {
                // A name that cannot be loaded is reported as an unsupported conversion, not as a
                // missing parameter.
                throw new BizletUnsupportedConversionException(className, ex);
            }
        }

        return objectClass;
    }

    /**
        Abstract helper to get the Raw object, i.e., before trying the type
        conversion matching the type
        @param name The name of the parameter to return.
    */
    protected abstract Object getRawValue(String name) throws BizletException;

    /**
        Abstract helper to get the list of defined parameter names before
        trying the type conversion.
    */
    protected abstract Iterator getRawParameterNames();

    /**
        Retrieve a one dimension array object using its array class clazz and base name.
        An exception will be thrown if the class of the array can't be instantiated, or
        there is an error during introspection using the reflection API.

        @param clazz The array class to retrieve; its component type is used for the elements.
        @return An array object containing all the componet parameters.

    */
    protected Object[] getArrayObject(Class clazz, String name) throws BizletException
    {
        Vector names = getArrayNames(name);

        Class componentType = clazz.getComponentType();
        try
        {
            // create the array object with correct class
            int arraySize = names.size();
            // The length is the number of distinct indices found, not the highest index plus one.
            // With "a[0]" and "a[5]" present, the array has length 2 and holds a[0] then a[5].
            Object[] array = (Object[]) Array.newInstance(componentType, arraySize);
            // populate the array object
            for(int i=0; i<names.size(); i++)
                array[i] = getSingularObject(componentType, (String)names.elementAt(i));
            return array;
        }
        catch(Exception ex)
        {
            throw new BizletException( "Instantiating array class: " + clazz.getName(), ex);
        }
    }

    /**
        Retrieve all the array element names of base name.
    */
    protected Vector getArrayNames(String prefix)
    {
        // The TreeSet orders indices numerically and drops duplicates. "a[10].x", "a[2].y" and
        // "a[2].z" give indices 2 and 10, so the names are "a[2]", "a[10]".
        TreeSet indices = new TreeSet();
        RE expr = null;
        try
        {
            // Matches the prefix, then a bracketed run of digits, then anything. Indexed bean
            // entries such as "a[3].name" therefore count toward index 3.
            expr = new RE("^" + quoteRegex(prefix) + "\\[([:digit:]+)\\].*");
            Iterator itr = getRawParameterNames();
            while ( itr.hasNext() )
            {
                String key = (String) itr.next();
                if (expr.match(key))
                    indices.add(new Integer(expr.getParen(1)));
            }
            Vector v = new Vector(indices.size());
            Iterator iter = indices.iterator();
            while (iter.hasNext())
                v.add(prefix + "[" + iter.next().toString() + "]");
            return v;
        }
        catch (RESyntaxException ex)
        {
            // should never be thrown, if the generated regular expression is error free.
            ex.printStackTrace();
            // Callers get null instead of a list here.
            return null;
        }
    }

    private static String quoteRegex(String s)
    {
        StringBuffer sb = new StringBuffer(s.length() * 2);
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if ("\\^$.|?*+()[]{}".indexOf(c) >= 0)
                sb.append('\\');
            sb.append(c);
        }
        return sb.toString();
    }

    private boolean hasNestedName(Vector names, String propertyName)
    {
        for (int i = 0; i < names.size(); i++)
        {
            String n = (String) names.elementAt(i);
            if (n.startsWith(propertyName + ".") || n.startsWith(propertyName + "["))
                return true;
        }
        return false;
    }

    /**
     * This is the retrieve a parameter of a supported singular object
     * type. These types are:
     *      -- primitive types and their wrappers
     *      -- a string object
     *      -- list of primitive of supported object type and arrays/vectors or elements of supported object types.
     *      -- java beans containing only the types listed.
     */

    protected Object getSingularObject(Class clazz, String name) throws BizletException
    {
        // A direct raw value wins. Only when none exists is a bean assembled from "name.prop"
        // entries.
        Object rawValue = getRawValue(name);
        Object value = null;
        if (rawValue != null)
        {
            // Values already of the requested type pass through unchanged. Strings are converted,
            // and any other raw type is rejected.
            if ((rawValue!= null) && clazz.isAssignableFrom(rawValue.getClass()))
                value = rawValue;
            else if ((rawValue != null) && (rawValue instanceof String))
                value = convertStringToAtomicObject((String)rawValue, clazz);
            else
                throw new BizletUnsupportedConversionException("Can't convert " + rawValue.getClass().getName() + " to " + clazz.getName());
        }
        else
            value = getBeanObject(clazz, name);

        // Null when neither a raw value nor any "name." entries exist, so an absent parameter does
        // not raise an error.
        return value;
    }

    /**
     * Only the listed wrapper classes, their primitive classes such as int.class, String and Date
     * match. Any other type falls through and yields null.
     */
    protected Object convertStringToAtomicObject(String text, Class clazz) throws BizletUnsupportedConversionException, BizletConversionErrorException
    {
        Object obj = null;
        try
        {
            if (clazz == String.class)
                obj = text;
            else if (clazz == Integer.class || clazz == int.class)
                obj = new Integer(text) ;
            else if (clazz == Long.class || clazz == long.class)
                obj = new Long(text) ;
            else if (clazz == Double.class || clazz == double.class)
            {
                System.err.println("---- converting double : " + text );
                obj = new Double(text) ;
                System.err.println("---- to Double : " + obj.toString() );
            }
            else if (clazz == Boolean.class || clazz == boolean.class)
            {
                // Accepts true/false, yes/no and 1/0, case-insensitively. Any other text is a
                // conversion error, not false.
                if (isValidBooleanString(text))
                    obj = new Boolean(text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes") || text.equals("1"));
                else
                    throw new BizletConversionErrorException(clazz.getName(), new NumberFormatException("Can't convert boolean value :" + text));
            }
            else if (clazz == Float.class || clazz == float.class)
                obj = new Float(text);
            else if (clazz == Short.class || clazz == short.class)
                obj = new Short(text);
            else if (clazz == Byte.class || clazz == byte.class)
                obj = new Byte(text);
            else if (clazz == Date.class)
                obj = DateFormat.getDateInstance().parse(text); // date string must be in default locale format
            return obj;
        }
        catch(NumberFormatException ex)
        {
            // Number parse failures are reported with the target class name.
            throw new BizletConversionErrorException(clazz.getName(), ex);
        }
        catch(ParseException pex)
        {
            throw new BizletConversionErrorException(clazz.getName(), pex);
        }
    }

    protected boolean isValidBooleanString(String text)
    {
        if (!text.equalsIgnoreCase("true") &&
            !text.equalsIgnoreCase("false") &&
            !text.equalsIgnoreCase("yes") &&
            !text.equalsIgnoreCase("no") &&
            !text.equalsIgnoreCase("1") &&
            !text.equalsIgnoreCase("0") )
            return false;

        return true;
    }

    protected Object getBeanObject(Class clazz, String name) throws BizletException
    {
        System.err.println("----- getting bean object for : "  + clazz + " :::: " + name);

        // Each entry is the full remainder after "name.", so "cust.addr.city" yields "addr.city".
        // A property is set when an entry equals it or starts with it followed by "." or "[".
        Vector names = getBeanNames(name);
        if (names.isEmpty())
            return null; // no matching bean parameters found, return null
        try
        {
            PropertyDescriptor[] properties = Introspector.getBeanInfo(clazz).getPropertyDescriptors();
            int numOfPorperties = properties.length;
            // The bean class needs an accessible no-argument constructor. Any failure from here
            // on, including a matched property without a setter, fails the whole bean.
            Object bean = clazz.newInstance();
            // populate the bean properties
            Object[] args = new Object[1];
            for(int i=0; i<numOfPorperties; i++)
            {
                 String propertyName = properties[i].getName();
                 if (names.contains(propertyName) || hasNestedName(names, propertyName))
                 {
                    // found the property, look for the value
                    Object value = getObject(properties[i].getPropertyType(), name + "." + propertyName);
                    Method setMethod = properties[i].getWriteMethod();

                    args[0] = value;
                    setMethod.invoke(bean, args);
                 }
            }
            return bean;
        }
        catch(Exception ex)
        {
            // Every failure is wrapped, including conversion errors thrown by nested lookups.
            throw new BizletException( "Instantiating Bean class: " + clazz.getName(), ex);
        }
    }

    /**
        Retrieve all the bean property names of an object.
    */
    protected Vector getBeanNames(String prefix)
    {
        // The trailing dot keeps "cust" from matching "customer.x".
        String paramNamesPrefix = prefix + ".";
        int prefixLength = paramNamesPrefix.length();

        System.err.println("------------  paramNamesPrefix : " + paramNamesPrefix);
        Vector v = new Vector(5);

        Iterator itr = getRawParameterNames();

        while ( itr.hasNext() )
        {
            String key = (String) itr.next();
            if (key.startsWith(paramNamesPrefix))
            {
                String propertyName = key.substring(prefixLength);
                v.add(propertyName);
            }
        }

        return v;
    }

    /**
     * Later changes to the raw parameters are not reflected once the list has been built.
     */
    public Iterator getParameterNames()
    {
        if (m_paramNameList == null)
            constructParameterList();
        return m_paramNameList.iterator();
    }

    protected void constructParameterList()
    {
        // if already calculated, just reuse it
        if ( m_paramNameList != null )
            return;

        // Not deduplicated: "a.x" and "a.y" both add "a". The dot is checked before the bracket,
        // so "items[0].sku" adds "items[0]" while "items[2]" adds "items".
        m_paramNameList = new Vector(5);
        Iterator itr = getRawParameterNames();
        // strip property and index suffixes, keeping the root parameter name
        int idx = 0;
        while ( itr.hasNext() )
        {
            String param = (String) itr.next();
            // Requires the separator past position 0, so a name that starts with "." or "[" is
            // kept whole.
            if ( (idx=param.indexOf(".")) > 0 )
                m_paramNameList.addElement(param.substring(0, idx));
            else if ( (idx = param.indexOf("[")) > 0)
                m_paramNameList.addElement(param.substring(0, idx));
            else
                m_paramNameList.addElement(param);
        }
    }
}
