/*
 * Wraps a parent ParameterAccessor and turns its string values into simple Java types. A lookup
 * first asks the parent for the raw value as Object. A value already of the requested type is
 * returned unchanged, strings are parsed into wrappers or Date, and any other mismatch throws.
 * Class names given as strings are resolved through a static cache shared by all instances.
 */
package com.selnolia.dcm.bizlet;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class SimpleDataTypeAccessor implements ParameterAccessor {
    /**
     * Maps class names to resolved Class objects. Entries are never removed, and Hashtable's
     * methods are synchronized.
     */
    protected static Hashtable classNameMap=new Hashtable();
    protected Vector m_paramNameList=null;
    protected ParameterAccessor m_parentAccessor;

    public SimpleDataTypeAccessor(ParameterAccessor accessor){
	m_parentAccessor = accessor;
    }
    
    public Object getObject(Class type,String name) throws BizletException{
	System.err.println("=========== getting object :"+type+"   :::   "+name);
	Object obj=null; 
	obj=getSingularObject(type,name);
	System.err.println("========== returning object : "+obj);
	return obj;
    }

    public Object getObject(String className,String parameterName) throws BizletException{
	return getObject(mapClassName(className),parameterName);
    }

    public Class mapClassName(String className) throws BizletUnsupportedConversionException {
	// A cached class skips Class.forName. A miss is resolved once and stored, and a name that
	// cannot be found is wrapped in BizletUnsupportedConversionException.
	Class objectClass=(Class)classNameMap.get(className);
	if(objectClass==null) {
	    try {
		objectClass=Class.forName(className);
		
		classNameMap.put(className,objectClass);
	    }catch (ClassNotFoundException ex) {
		throw new BizletUnsupportedConversionException(className,ex);
	    }
	    
	}
	return objectClass;
    }

    protected Object getSingularObject(Class type,String name) throws BizletException{
	// Asking the parent for Object.class means the parent never rejects the value on type, and
	// conversion happens here instead.
	Object rawValue=m_parentAccessor.getObject(Object.class,name);
	Object value=null;
	// A missing parameter gives null, not an error.
	if(rawValue!=null) {
	    // For example, the String "12" requested as Long.class is not assignable, so it is parsed
	    // to 12L.
	    if(type.isAssignableFrom(rawValue.getClass())) {
		value=rawValue;
	    }else{
		// Only strings are converted; any other value of the wrong type throws.
		if(rawValue instanceof String) 
		    value=convertStringToAtomicObject((String)rawValue,type);
		else
		    throw new BizletUnsupportedConversionException("Can't convert " + rawValue.getClass().getName()+ " to " + type.getName());
	    }
	}
	return value;		   
    }

    /**
     * Types not listed here return null; a listed wrapper's primitive type converts as the wrapper.
     * For example, "42" with Integer.class gives 42, while "4.2" gives a conversion error.
     */
    protected Object convertStringToAtomicObject(String text, Class type) throws BizletUnsupportedConversionException,BizletConversionErrorException {
	Object obj=null;
	try {
	    // Types are compared by identity, so a subclass of a listed type falls through and returns
	    // null.
	    if(type==String.class) {
		obj=text;
	    }else if(type==java.lang.Integer.class || type==int.class) {
		obj=new Integer(text);
	    }else if(type==java.lang.Long.class || type==long.class) {
		obj=new Long(text);
	    }else if(type==java.lang.Double.class || type==double.class) {
		System.err.println("---- converting double : "+text);
		obj=new Double(text);
		System.err.println("---- to Double : "+obj.toString());		
	    }else if(type==java.lang.Boolean.class || type==boolean.class) {
		// Text outside the six accepted words, such as "maybe", throws before any Boolean is
		// built.
		if(!isValidBooleanString(text))
		    throw new BizletConversionErrorException(type.getName(),new NumberFormatException("Can't convert boolean value :"+text));
		// After validation, "yes", "1" and "TRUE" give true, and "no", "0" and "false" give false.
		obj=new Boolean(text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes") || text.equals("1"));
	    }else if(type==java.lang.Float.class || type==float.class) {
		obj=new Float(text);
	    }else if(type==java.lang.Short.class || type==short.class) {
		obj=new Short(text);
	    }else if(type==java.lang.Byte.class || type==byte.class) {
		obj=new Byte(text);
	    }else if(type==java.util.Date.class) {
		// Parsed with the default-locale date format, and a mismatch raises ParseException, which
		// is wrapped below.
		obj=DateFormat.getDateInstance().parse(text);
	    }
	    return obj;
	}catch(NumberFormatException ex) {
	    // Number parsing failures, such as "abc" for Long, are reported with the requested type's
	    // name.
	    throw new BizletConversionErrorException(type.getName(),ex);
	}catch(ParseException pex) {
	    throw new BizletConversionErrorException(type.getName(),pex);
	}
    }

    /**
     * Accepts true/false, yes/no and 1/0, ignoring case.
     */
    protected boolean isValidBooleanString(String text) {
	if(!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false") &&
	   !text.equalsIgnoreCase("yes") && !text.equalsIgnoreCase("no") &&
	   !text.equalsIgnoreCase("1") && !text.equalsIgnoreCase("0")
	   ) 
	    return false;
	return true;
    }
   
    /**
     * Names come from the parent unchanged.
     */
    public Iterator getParameterNames() throws BizletException {
	return m_parentAccessor.getParameterNames();
    }

}
