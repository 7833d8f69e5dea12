/*
 * Implements the rule function "lookup". It reads a lookup expression from a string property of
 * the current item, expands it into a key, and finds that key in lookupValues.properties under the
 * web application. The key's entry is a comma-separated list of property names. For each name, the
 * value stored under "key.name" is converted, set on the current item as a transient property, and
 * recorded in the configuration state. handle returns how many properties were set, or a negative
 * code that tells why the lookup stopped.
 */
package com.selnolia.apps.configurator.functionHandlers;

import com.selnolia.api.apps.configurator.IItemBean;
import com.selnolia.api.appservices.rulesEngine.IListType;
import com.selnolia.api.appservices.rulesEngine.IProperty;
import com.selnolia.api.appservices.rulesEngine.IState;
import com.selnolia.api.appservices.rulesEngine.IStateEntry;
import com.selnolia.api.appservices.rulesEngine.IValue;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.configurator.bean.ModelBean;
import com.selnolia.apps.configurator.main.ConfigState;
import com.selnolia.apps.configurator.model.ConfigProperty;
import com.selnolia.apps.configurator.model.ConfigValue;
import com.selnolia.dcm.core.SelnoliaContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LookupFunctionHandler extends AbstractRuleFunctionHandler
{
	private static final Logger log = LogManager.getLogger(LookupFunctionHandler.class);
	private static final String m_name = "lookup";

	public String getFuncName()
	{
		return m_name;
	}

	public int getType()
	{
		return 1;
	}

	/**
	 * Returns null rather than an empty Properties when the file is missing or unreadable; handle
	 * reports that case as -1.
	 */
	private Properties init(File fileName)
	{
		Properties props = new Properties();

  try (FileInputStream in = new FileInputStream(fileName)) {
      props.load(in);
  }
  catch (IOException ioe) {
      props = null;
  }

  return props;
	}

	/**
	 * Reuses the Properties cached in context attributes only when both the properties and a
	 * last-modified Long are present and the file's modification time still equals that Long.
	 * Otherwise it reloads from disk. A missing file has lastModified 0, so it forces a reload
	 * that returns null.
	 */
	private Properties getProperties()
	{
		Properties properties = null;
		File lookupPropsFile = null;
		SelnoliaContext context = SelnoliaContext.getContext();
		String fileName = context.adjustFileName("WEB-INF/properties/lookupValues.properties");
		Long lastModified = null;


		if ( ((properties = (Properties) context.getAttribute("com.selnolia.apps.configurator.functionHandlers.lookupProps.Properties")) != null)
				&& ((lastModified = (Long) context.getAttribute("com.selnolia.apps.configurator.functionHandlers.lookupProps.lastModified")) != null))
		{
			long lastMod = lastModified.longValue();
			File newFile = new File(fileName);

			if (newFile.lastModified() != lastMod) {
				properties = init(newFile);
			}

		} else {
			lookupPropsFile = new File(fileName);
			properties = init(lookupPropsFile);
		}

		return properties;
	}

	/**
	 * StringTokenizer drops empty entries and keeps whitespace, so "a,,b " gives ["a", "b "], and
	 * a name with a space will not match a model property.
	 */
	private ArrayList buildPropNames(String propNameList)
	{
		String propName = null;
		ArrayList ret = new ArrayList();
		StringTokenizer st = new StringTokenizer(propNameList, ",");
		while (st.hasMoreTokens())
		{
			propName = st.nextToken();
			ret.add(propName);
		}

		return ret;
	}


	/**
	 * For each name, the type the model declares picks the conversion: 0 keeps the string (even
	 * null), 1 parses a Double, and 2 fills a new list object from the object manager with the raw
	 * value. A name the model does not declare is stored as type 3 with an Integer, but only when
	 * a value exists. A conversion that throws, such as a null or non-numeric number, is skipped
	 * and not counted.
	 */
	private int setProps(ConfigState state, IItemBean item, ModelBean model, Properties props, String key, ArrayList propNames)
	{
		int ret = 0;
		String propName = null;
		ConfigProperty p = null;
		String value = null;

		for (int i = 0; i < propNames.size(); i++) {
			propName = (String) propNames.get(i);
			p = model.getPropertyInfo(propName);
			value = (String) props.get(key + "." + propName);
			IStateEntry se = state.getStateEntry(item.getFullName(), propName);
			ConfigProperty newProp = null;

System.out.println("Prop: " + propName + "=" + value);

			if (p != null) {
				try {

					// property types: 0 = string, 1 = number, 2 = list
					if (p.getType() == 0) {
							String v = value;
							newProp = new ConfigProperty(propName, v, 0);
							newProp.setTransient();
							item.set(newProp);
					}
					else if (p.getType() == 1) {
							Double v = new Double(value);
							newProp = new ConfigProperty(propName, v, 1);
							newProp.setTransient();
							item.set(newProp);
					}
					else if (p.getType() == 2) {
							IListType v = (IListType) OMWrapper.getObjectByName(IListType.class.getName());
							newProp = new ConfigProperty(propName, v, 2);
							v.setListValue(value);
							v.setListName(propName);
							newProp.setTransient();
							item.set(newProp);
					}

					ret++;
				} catch (Exception e) {
					// ignore this exception
				}
			} else {
				if (value != null) {
					try {
						newProp = new ConfigProperty(propName, new Integer(value), 3);
						newProp.setTransient();
						item.set(newProp);
						ret++;
					} catch (Exception e) {
						// ignore
					}
	  		}
			}

			// An existing state entry for this item and name takes the new property; otherwise a
			// new entry is added with flag 1. When no property was built, nothing is recorded.
			if (se != null && newProp != null) {
					se.setProperty(newProp);
			} else if (newProp != null) {
					state.add(item.getFullName(), newProp, 1);
			}
		}

		return ret;
	}

	/**
	 * Codes are: a positive count of properties set; 0 when the key has no entry; -1 when the file
	 * could not be loaded; -2 when prop is not a non-null string property; -3 with no current
	 * item; -4 for a null prop; -5 on any exception. For example, a key listing "a,b" where both
	 * values convert gives 2.
	 */
	public IValue handle(IState state, String prop)
	{
		ConfigState configState = (ConfigState) state;
		String key = null;
		String lookup = null;
		int count = 0;

		try
		{
			if (prop != null)
			{
				IItemBean ib = (IItemBean) state.getCurrentObject();
				if (ib != null) {
					IProperty p1 = ib.getProperties().get(prop);
					if (p1 != null && p1.getType() == 0 && p1.getValue() != null)
					{
						lookup = (String) p1.getValue();
						// The property's string value is treated as an expression and expanded
						// against the state; the result is the key used in the properties file.
						key = ib.getAndExpandProperty(lookup, configState);
						Properties props = getProperties();
System.out.println("Key: " + key);
						if (props != null) {
							String propNameList = (String) props.get(key);
System.out.println("propNameList: " + propNameList);
							if (propNameList != null) {
								ArrayList propNames = buildPropNames(propNameList);
								count = setProps(configState, (IItemBean)configState.getCurrentObject(), (ModelBean)configState.getModel(), props, key, propNames);
							} else {
								count = 0;
							}
						} else {
								count = -1;
						}
					} else {
							count = -2;
					}
				} else {
						count = -3;
				}
			} else {
					count = -4;
			}

		}
		catch (Exception e)
		{
			// Ignore exeptions
			count = -5;
		}

		log.debug("Count ==> " + count);
		// The count is wrapped as a Double with type code 1, the same code setProps uses for
		// numeric properties.
		return new ConfigValue(new Double(count), 1);
	}
}
