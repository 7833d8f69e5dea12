/*
 * Copies servlet request parameters onto a bean by reflection, and checks that named String
 * getters hold non-blank text. setProperty gathers every parameter not in excludes and rewrites
 * the listed checkbox fields as Y or N. It then splits each name into a chain of getters ending in
 * a String setter. Objects resolved along a chain are cached by path for that call, so chains with
 * a shared prefix reach each object once. A missing method or null intermediate object drops that
 * parameter.
 */
package com.selnolia.api.apps.appUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.ServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BeanUtil {
	private static final Logger log = LogManager.getLogger(BeanUtil.class);
	
	public static void setProperty(Object bean, ServletRequest request, HashSet excludes, String[] booleanAttributes) {
		// set bean attributes.
		Hashtable cache = new Hashtable();
		Class beanClass = bean.getClass();
		Class[] parameterTypes = new Class[1];
		parameterTypes[0] = String.class;
		
		Class[] getterParameterTypes = new Class[0];
		Object[] getterArguments = new Object[0];
		
		Hashtable nameValPairs = new Hashtable();
		
		Enumeration names = request.getParameterNames();
		while ( names.hasMoreElements() ) {
			String name = (String) names.nextElement();
			if (! excludes.contains(name))
				nameValPairs.put(name, request.getParameter(name));
		}
		
		// Every listed attribute ends up present: only the exact value "on" becomes "Y", and an
		// absent or other value becomes "N".
		for (int i = 0; i < booleanAttributes.length; i++) {
			String name = booleanAttributes[i];
			String value = (String) nameValPairs.get(name);
			nameValPairs.remove(name);
			if (value != null && value.equals("on"))
				nameValPairs.put(name, "Y");
			else
				nameValPairs.put(name, "N");
		}
		
		//looping through name value pairs for attribute name and its value
		Enumeration enu = nameValPairs.keys();
		params: while (enu.hasMoreElements()) {
			String name = (String) enu.nextElement();
			String value = (String) nameValPairs.get(name);
			
			// Each '$' acts as a delimiter and empty tokens are skipped, so "Address$$City" gives
			// two tokens, getAddress then setCity.
			StringTokenizer st = new StringTokenizer(name, "$$");
			int cnt = st.countTokens();
			
			Class c = beanClass;
			Object obj = bean;
			
			String token = "";
			String path = "TOP";
			// walk the nested getters, caching each resolved object by its path
			for (int i = 1; i < cnt; i++) {
				token = st.nextToken();
				token=fixTokenForModularity(token);
				path += "." + token;
				Object tmpObj = cache.get(path);
				if (tmpObj == null) {
					String methodName = "get" + token;
					
					try {
						Method m = c.getMethod(methodName, getterParameterTypes);
						// Skips getters inherited from Object, such as the token "Class" resolving
						// to getClass.
						if (m.getDeclaringClass() == Object.class) continue params;
						obj = m.invoke(obj, getterArguments);
						// A null link drops the parameter and is not cached, so a later parameter
						// with the same path calls the getter again.
						if (obj == null) continue params;
						cache.put(path, obj);
					}
					catch(NoSuchMethodException e) {
						log.debug("No such method: " + methodName, e);
						continue params;
					}
					catch(IllegalAccessException e) {
						log.error("Illegal to access method: " + methodName);					
						e.printStackTrace();
					}
					catch(InvocationTargetException e) {
						e.printStackTrace();
					}				
				}
				else {
					obj = tmpObj;
				}
				// The next getter is looked up on the runtime class of the object just reached.
				c = obj.getClass();
			}
			
			token = st.nextToken();
			String methodName = "set" + token;
			Object[] arguments = new Object[1];
			arguments[0] = value;
			
			try {
				Method m = c.getMethod(methodName, parameterTypes);
				m.invoke(obj, arguments);
			}
			catch(NoSuchMethodException e) {
				log.debug("No such method: " + methodName, e);
			}
			catch(IllegalAccessException e) {
				log.error("Illegal to access method: " + methodName);				
				e.printStackTrace();
			}
			catch(InvocationTargetException e) {
				e.printStackTrace();
			}			
		}	
	}
	
	// Maps "IRd" style accessor tokens to their bean accessor names.
	private static String fixTokenForModularity(String token) {
		// "IRdAddress" becomes "AddressBean"; "OrderLineItemIRdTax" fails the first test and
		// becomes "OrderLineItemTaxBean".
		if (token.startsWith("IRd")) {
			token=token.substring(3)+"Bean";
		} 
		else if(token.startsWith("OrderLineItemIRd")) {
			token="OrderLineItem"+token.substring(16)+"Bean";
		}
		return token;
	}
	
	/**
	 * Returns false when any named getter returns null or only whitespace, and adds each such name
	 * to errors; a missing getter is logged but not counted as an error.
	 */
	public static boolean validateNonEmpty(Object bean, Set errors, String[] attributes) {
		Class c = bean.getClass();
		Class[] parameterTypes = new Class[0];
		Object[] arguments = new Object[0];
	
		boolean isValid = true;
		for (int i = 0; i < attributes.length; i++) {
			String name = attributes[i];
			
			String methodName = "get" + name;
			
			try {
				Method m = c.getMethod(methodName, parameterTypes);
				String value = (String) m.invoke(bean, arguments);
				
				if (value == null || value.trim().compareTo("") == 0) {
					isValid = false;
					errors.add(name);
				}
			}
			catch(NoSuchMethodException e) {
				log.debug("No such method: " + methodName, e);
				e.printStackTrace();				
			}
			catch(IllegalAccessException e) {
				log.error("Illegal to access method: " + methodName);				
				e.printStackTrace();
			}
			catch(InvocationTargetException e) {
				e.printStackTrace();
			}			
		}
		return isValid;
	}
	
	/**
	 * Only the exact string "Y" counts; null, "y" or "Yes" give false.
	 */
	static boolean isYes(String value) {
		if (value == null || (! value.equals("Y")))
			return false;
		else
			return true;
	}	
}
