/*
 * Base behaviour for configurator model nodes, keeping most of an item's state (quantity, flags,
 * prices, names, constraint-table data) as named entries in one property list that typed getters
 * and setters read and write. Most flag and field getters catch BadTypeException, log it and fall
 * back to a fixed default, so callers see false, 0, null or 1.0 rather than an error. Text can
 * carry ${...} tokens: getAndExpandProperty(String, IState) sends ${func(args)} tokens to an
 * expansion handler looked up by name and hands older ${name:default:picture} strings to
 * handleSimpleExpansion, while getExpandedDescription picks which display string to expand.
 * Pricing reads a flat price or numbered tier properties, constraint tables are read back from
 * index-suffixed properties, and reset() drops transient properties so the item can be reused.
 */
package com.selnolia.apps.configurator.bean;

import com.selnolia.api.apps.appUtils.util.PriceFormat;
import com.selnolia.api.apps.configurator.IExpansionHandler;
import com.selnolia.api.apps.configurator.IItemBean;
import com.selnolia.api.apps.configurator.IModelBean;
import com.selnolia.api.appservices.rulesEngine.BadTypeException;
import com.selnolia.api.appservices.rulesEngine.IListType;
import com.selnolia.api.appservices.rulesEngine.IProperty;
import com.selnolia.api.appservices.rulesEngine.IPropertyList;
import com.selnolia.api.appservices.rulesEngine.IRule;
import com.selnolia.api.appservices.rulesEngine.IState;
import com.selnolia.api.appservices.rulesEngine.IStateEntry;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.configurator.main.ConfigState;
import com.selnolia.apps.configurator.model.ConfigProperties;
import com.selnolia.apps.configurator.model.ConfigProperty;
import com.selnolia.apps.configurator.util.ConfigUtils;
import com.selnolia.bean.simple.IRdPromotionSelectionBySKUDate;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Subclasses report their kind through getType(), which this class uses only to pick the
 * display-name property in getExpandedDescription and in toString and toXML; the rest of the
 * IItemBean behaviour here is driven by property names.
 */
public abstract class AbstractItemBean implements IItemBean{
	private static final Logger log =
		    LogManager.getLogger(AbstractItemBean.class);

	/**
	 * Backing store for every property-based accessor below; setProperties can swap it for another
	 * list, and cloneMembers gives each clone its own cloned list.
	 */
	protected IPropertyList m_propList = new ConfigProperties();

	/**
	 * Raw list of IRule objects; getRulesList reports it as null while it is empty, and cloneRules
	 * copies its rules one by one.
	 */
	protected ArrayList	 m_rulesList = new ArrayList();

	/**
	 * Numeric id kept outside the property list, so reset() leaves it untouched;
	 * getExpandedDescription passes it to the model to find this item's parent.
	 */
	protected int id = 0;

	/**
	 * Constraint table objects set from outside; cloneMembers hands the same list reference to the
	 * clone rather than a copy.
	 */
	protected ArrayList m_constraintTables = null;

	/**
	 * Promotion for this item, cleared by reset() and not copied by cloneMembers.
	 */
	protected IRdPromotionSelectionBySKUDate m_promotionBean = null;

	/**
	 * Auxiliary and tiered price lists are plain holders filled by callers; reset() sets both back
	 * to null and cloneMembers does not copy them.
	 */
	protected List m_auxPrices = null;

	protected List m_tieredPrices = null;

	public AbstractItemBean() {
		// do nothing.
	}

	/**
	 * Each set overload forwards to m_propList with the matching value type, and the typed getters
	 * further down read these entries back.
	 */
	public void set(String name,String value) {		
		m_propList.set(name, value);
	}

	public void set(String name, IListType value) {
		m_propList.set(name, value);
	}

	public void set(String name, double value) {
		m_propList.set(name, value);
	}
	
	public void set(String name, int value) {
		m_propList.set(name, value);
	}

	/**
	 * Dates go through the list's own date setter and are read back by getDateProperty through
	 * getLong.
	 */
	public void setDate(String name, Long value) {
		m_propList.setDate(name, value);
	}
	
	public void set(IProperty prop) {
		m_propList.set(prop);
	}

	public void set(IPropertyList props) {
		m_propList.set(props);
	}

	/**
	 * Replaces the backing list with the given object itself, not a copy, so later writes through
	 * this item are seen by anyone else holding that list.
	 */
	public void setProperties(IPropertyList props) {
		m_propList = props;
	}

	/**
	 * Finds where a property name starting at idx ends: normally at the first ':' or '}', but at
	 * the matching quote when the name begins with a quote, so a quoted name may contain ':' or
	 * '}'. The scan starts one character after idx, skips any character following a backslash, and
	 * returns an index into s. Example: in ${name:dflt} the name starts at 2 and the ':' at 6 is
	 * returned. With no end found the result is s.length()-1.
	 */
	private int findStringEnd(String s, int idx) {
		// find the end of the string brace at position idx.
		String part = s.substring(idx+1);
		int len = part.length();
		int i = 0;
		String endChars = ":}"; // these are the only place we can end for a ":"
		if (s.charAt(idx) == '\'')
			endChars = "'";
		else if (s.charAt(idx) == '"')
			endChars = "\"";
		
		while (i < len) {
			char ch = part.charAt(i);
			if (ch == '\\' && i+1 < len) {// handle backslashes
				i+=2;
				continue;
			} else if (endChars.indexOf(ch) >= 0)
				return i+idx+1;
			i++;
		}
		return i+idx;
	}

	/**
	 * Property substitution in strings without any nesting.
	 * Property names should be delimited by ${ and }.
	 * The property substitution can be a default value by
	 * making it a '${property':'default value'}' form.
	 * If the default value contains ':' or '}' then the property
	 * name should be enclosed in single or double quotes.
	 */
	public String getAndExpandProperty(IModelBean model, String value) {
		// Walks the value one character at a time; properties are looked up through the model's
		// item tree here, with no IState involved.
		int len = value.length();
		StringBuffer ret = new StringBuffer();
		int i = 0;

		while (i < len) {
			char ch = value.charAt(i);
			// A backslash copies the following character literally, so a backslash before $ keeps
			// ${ from opening a token; a lone trailing backslash is dropped.
			if (ch == '\\') {
				if (++i < len) {
					ch = value.charAt(i);
					ret.append(ch);
					i++;
				}
			} else if (ch == '$' && i + 1 < len && (value.charAt(i+1) == '{')) {
				int start = i + 2; // skip {
				int end = findStringEnd(value, start);
				String propName = value.substring(start,end);
				String defaultString = "";
				String pictureString = null;
				String fmtString = null;
				int idx = 0;
				IProperty prop = null;
				// i now points at the character that ended the name; a closing quote is stepped
				// over so the test below sees the ':' after it. Example: ${'a:b':x} gives the name
				// 'a:b, whose leading quote is stripped further down, and default x.
				i = end;
				ch = value.charAt(i);
				if (ch == '\'' || ch == '"') { // look for quotes
					i++;
					ch = value.charAt(i);
				}
				// Everything after the ':' up to '}' is the default text, and a second ':' inside
				// it splits off a format picture. Example: ${price:n/a:0.00} gives default n/a and
				// picture 0.00.
				if (ch == ':') {
					i++; // skip the ':'
					int defStart = i;
					int picIdx = 0;
					while (i < len && value.charAt(i) != '}') {
						i++;
					} 
					defaultString = value.substring(defStart,i);
					if ((picIdx = defaultString.indexOf(":")) >= 0) {
						pictureString = defaultString.substring(picIdx+1);
						defaultString = defaultString.substring(0,picIdx);
					}
				}
				if (propName.startsWith("'") || propName.startsWith("\""))
					propName = propName.substring(1);
				// A leading '.' appends the name to this item's full name, a leading '*' is
				// replaced by the model's full name with no dot added, and a name with no dot
				// becomes a property of this item; other dotted names are taken as full paths.
				// Example: for an item named M.A, color becomes M.A.color.
				if (propName.startsWith("."))
					propName = getFullName() + propName; 
				else if (propName.startsWith("*"))
					propName = model.getFullName() +
									propName.substring(1);
				else if (propName.lastIndexOf('.') < 0)
					propName = getFullName() + "." + propName;
				if (propName != null) {
					// Text before the last dot names the item and text after it the property; the
					// property is used only when the model has an item at that path with a
					// property list.
					String path = propName.substring(0,propName.lastIndexOf('.'));
					String name = propName.substring(propName.lastIndexOf('.')+1);
					IItemBean ib = model.getChild(path);
					if (ib != null && ib.getProperties() != null)
						prop = ib.getProperties().get(name);
				}

				// When no property is found, or formatting fails, the default text is written
				// instead; with no ':' part the default is empty, so the token simply disappears.
				if (prop != null) {
					try {
						Object[] v = new Object[1];
						v[0] = prop.getValue();
						fmtString = "{0}";
						// property types: 0 = string, 1 = numeric, 3 = integer
						switch(prop.getType()){											
							case 0:
								fmtString = "{0}";
								break;
							// Numeric values use the picture as a MessageFormat number pattern, or
							// #.# which keeps at most one fraction digit: 3.14159 prints as 3.1.
							case 1:
								if (pictureString != null && pictureString.trim().length() != 0)
									fmtString = "{0,number," + pictureString + "}";
								else
									fmtString = "{0,number,#.#}";

								break;
							// Integer values format with no fraction digits unless a picture is
							// given.
							case 3:
								if (pictureString != null && pictureString.trim().length() != 0)
									fmtString = "{0,number," + pictureString + "}";
								else
									fmtString = "{0,number,integer}";
								break;
							default:
								break;
						}
						// A picture MessageFormat rejects, or a value the pattern cannot format,
						// reaches the catch below, which logs it and writes the default text.
						ret.append(MessageFormat.format(fmtString, v));
					}catch (Exception e) {
							log.error("Parse error formatting a message" + e.toString());
							ret.append(defaultString);
					}
				} else ret.append(defaultString);
				// i sits on the token's closing '}' here, so this step moves past it.
				i++;
			} else {
				ret.append(ch);
				i++;
			}
		}

		return ret.toString();
	}
		
	/**
	 * Same ${name:default:picture} syntax as the model-based overload, but names are resolved
	 * through the ConfigState, and this item is the state's current object while the string is
	 * processed, after which the previous one is put back. It handles a whole string, which is how
	 * getAndExpandProperty deals with strings in the older form.
	 */
	private String handleSimpleExpansion(String value, IState iState) {
		ConfigState state = (ConfigState)iState;
		int len = value.length();
		StringBuffer ret = new StringBuffer();
		int i = 0;

		Object previousObject=iState.getCurrentObject();
		iState.setCurrentObject(this);
		
		while (i < len) {
			char ch = value.charAt(i);
			if (ch == '\\') {
				if (++i < len) {
					ch = value.charAt(i);
					ret.append(ch);
					i++;
				}
			} else if (ch == '$' && i + 1 < len && (value.charAt(i+1) == '{')) {
				int start = i + 2; // skip {
				int end = findStringEnd(value, start);
				String propName = value.substring(start,end);
				String defaultString = "";
				String pictureString = null;
				String fmtString = null;
				
				IStateEntry se = null;
				
				int idx = 0;
				IProperty prop = null;
				i = end;
				ch = value.charAt(i);
				if (ch == '\'' || ch == '"') { // look for quotes
					i++;
					ch = value.charAt(i);
				}
				if (ch == ':') {
					i++; // skip the ':'
					int defStart = i;
					int picIdx = 0;
					while (i < len && value.charAt(i) != '}') {
						i++;
					} 
					defaultString = value.substring(defStart,i);
					if ((picIdx = defaultString.indexOf(":")) >= 0) {
						pictureString = defaultString.substring(picIdx+1);
						defaultString = defaultString.substring(0,picIdx);
					}
				}
				if (propName.startsWith("'") || propName.startsWith("\""))
					propName = propName.substring(1);
				if (propName.startsWith(".")) {// Interpret relatiev to where in property
					propName = getFullName() + propName; 
				}
				else if (propName.startsWith("*")) // Interpret from the model
					propName = state.getModel().getFullName() +
									propName.substring(1);
				else if (propName.lastIndexOf('.') < 0) {
					// Interpret from same level as where in model
					propName = getFullName() + "." + propName;
				}

				// Lookup order: a state entry under the full name; then the property list of the
				// model child at the path; and only when no child exists at that path, a state
				// entry found by the bare property name under "*".
				se = state.getStateEntry(propName);
				if (se != null){
					prop = se.getProperty();
				} else {
					String path = propName.substring(0,propName.lastIndexOf('.'));
					String name = propName.substring(propName.lastIndexOf('.')+1);
			       
					IItemBean ib= state.getModel().getChild(path);
					if (ib != null) prop = ib.getProperties().get(name);
					else {
						se = state.getStateEntry("*", name); 
						if(null!=se) prop = se.getProperty();
					}
				}

				if (prop != null) {
					try {
						Object[] v = new Object[1];
						
						v[0] = prop.getValue();
						fmtString = "{0}";
						// property types: 0 = string, 1 = numeric, 3 = integer
						switch(prop.getType()){
							case 0:
								fmtString = "{0}";
								break;
							case 1:
								if (pictureString != null && pictureString.trim().length() != 0)
									fmtString = "{0,number," + pictureString + "}";
								else
									fmtString = "{0,number,#.#}";

								break;
							case 3:
								if (pictureString != null && pictureString.trim().length() != 0)
									fmtString = "{0,number," + pictureString + "}";
								else
									fmtString = "{0,number,integer}";
								break;
							default:
								break;
						}
						ret.append(MessageFormat.format(fmtString, v));
					}catch (Exception e) {
							log.error("Parse error formatting a message" + e.toString());
							// Formatting errors also go to the state's own log when it has one,
							// besides the class logger.
							if (iState.getLog() != null) {
								iState.log(e.toString());
							}
							ret.append(defaultString);
					}
				} else ret.append(defaultString);
				i++;
			} else {
				ret.append(ch);
				i++;
			}
		}

		iState.setCurrentObject(previousObject);
		return ret.toString();
	}

	/**
	 * Returns the index in s of the first '}' after position idx, skipping any character that
	 * follows a backslash, or -1 when there is none; unlike findStringEnd, ':' and quotes do not
	 * end the token, so a whole ${func(args)} body is captured. Example: for ${f(a)} with idx 2 it
	 * returns 6.
	 */
	private int findTokenEnd(String s, int idx) {
		// find the end of the string brace at position idx.
		String part = s.substring(idx+1);
		int len = part.length();
		int i = 0;
		int ret = -1;
		String endChars = "}"; // this is the only place we can end.
		
		while (i < len && ret < 0) {
			char ch = part.charAt(i);
			if (ch == '\\' && i+1 < len) // handle backslashes
				i+=2;
			else if (endChars.indexOf(ch) >= 0) 
				ret = i + idx + 1;
			else 
				i++;
		}
		return ret;
	}

	/**
	 * Strips every leading and trailing double quote, so ""x"" and "x" both become x; quotes
	 * inside the text stay.
	 */
	private String cleanString(String value) {
		while (value.startsWith("\""))
			value = value.substring(1);
		while (value.endsWith("\""))
			value = value.substring(0,value.length()-1);
		return value;
	}

	/**
	 * Splits value at each character listed in delim, except inside double quotes, and strips the
	 * outer quotes of each piece. A backslash hides the next character from both tests but stays
	 * in the piece. Example: "a,b",c gives a,b and c; a,,b gives a, an empty piece and b; a
	 * trailing delimiter adds no empty last piece, and an empty value gives an empty list.
	 */
	private ArrayList tokenizeStrings(String value, String delim) {
		ArrayList ret = new ArrayList();
		int len = value.length();
		int start = 0;
		char ch;
		boolean inString = false;
		
		int i = 0;
		
		while (i < len) {
			ch = value.charAt(i);
			if (ch == '\\') {
				// handle backslashes
				if (++i < len) {
					ch = value.charAt(i);
					i++;
				}
				continue;
			}  else if (ch == '"') {
				inString = !inString;
				i++;
				continue;
			}
			
			if (inString || (delim.indexOf(ch) < 0)) { //Not a token char
				i++;
				continue;
			}
			String arg = value.substring(start,i);
			start = i + 1;
			ret.add(cleanString(arg)); 
			i++;
		}
		if (start < len) {
			String arg = value.substring(start,len);
			ret.add(cleanString(arg));
		}
		return ret;
	}

	/**
	 *  Expands ${func(args)} tokens through the expansion handler named by func.
	 *  Falls back to simple property substitution for other tokens.
	 */
	public String getAndExpandProperty(String value, IState iState) {
		ConfigState state = (ConfigState)iState;
		int len = value.length();
		StringBuffer ret = new StringBuffer();
		int i = 0;

		while (i < len) {
			char ch = value.charAt(i);
			if (ch == '\\') {
				if (++i < len) {
					ch = value.charAt(i);
					ret.append(ch);
					i++;
				}
			} else if (ch == '$' && i + 1 < len && (value.charAt(i+1) == '{')) {
				int start = i + 2; // skip {
				// The token runs to the first unescaped '}'; an unclosed ${ falls to the else
				// branch below and is copied as plain text.
				int end = this.findTokenEnd(value, start);
				
				if (end > 0) {
					
					String expansionArgument = value.substring(start,end).trim();	
					// A token not ending in ')' makes the whole string count as the older syntax:
					// the partial result is discarded and the complete original value goes to
					// handleSimpleExpansion, whose result is returned.
					if (!expansionArgument.endsWith(")")) {
						log.warn("Usage of obsolete configurator string "+
								"substituion '" + expansionArgument + "' "+
								"use ${expand(propname[,defaultvalue[,"+
								"formatstring]]} instead");
						return handleSimpleExpansion(value,iState);
					}
					
					int l = expansionArgument.length();
					String replace = null;
					// func is the text before the first '(' and the arguments are everything
					// between it and the final ')', split at commas outside quotes. Example:
					// ${expand("_description")} calls the object OMWrapper returns for the name
					// expand with the single argument _description.
					start = expansionArgument.indexOf("("); 
					if (start >= 0) {
						String func = expansionArgument.substring(0,start);      
						String argString = expansionArgument.substring(start+1,l-1);
						ArrayList args = tokenizeStrings(argString,",");
						try {
							IExpansionHandler handler = (IExpansionHandler)OMWrapper.
																		getObjectByName(func);
							if (handler != null) {
								// The handler runs with this item as the state's current object,
								// and the finally restores the previous object even when handle
								// throws.
								Object previousObject=iState.getCurrentObject();
								iState.setCurrentObject(this);
								try {
									replace = (handler.handle(iState,args));
								} finally {
									iState.setCurrentObject(previousObject);
								}
								
							}
						} catch (Exception e) {
							// A failed lookup, an object that is not an IExpansionHandler, or an
							// exception from the handler puts the exception's text into the output
							// in place of the token.
							replace = e.toString();
						}
						// When no handler is found replace is still null, and StringBuffer.append
						// then writes the four characters null.
						ret.append(replace);
					}
				
					// Moves past the '}'; a token ending in ')' but holding no '(' writes nothing.
					i = end + 1;
				} else {
					// no substitution property appendthe token as normal chars.
					ret.append(ch);
					// Only the '$' is copied here; the '{' and the rest follow as ordinary
					// characters on later passes.
					i++;
				}
			} else { // not starting a propertysubstituion, just append the char
				ret.append(ch);
				i++;
			}
		}
		
		return  ret.toString();
	}


	/**
	 * given a model perform string substituion
	 * @param model
	 * @return the expanded description
	 * @throws BadTypeException
	 * @throws SelnoliaException
	 */
	public String getExpandedDescription(IState model) throws BadTypeException, 
															SelnoliaException {
		//description property with string substitution		
		ConfigState configState = (ConfigState)model;
		// This item is the state's current object while the expression is chosen and expanded, and
		// the previous object is restored before returning.
		Object previousObject=configState.getCurrentObject();
		configState.setCurrentObject(this);
		
		String ret = null;
		// This item's own UI: DISPLAY NAME is used when there is no nested configuration; with no
		// display name, the parent's class- or item-level display name is used, else the state's;
		// in every other case the default ${expand("_description")} expands the item's
		// description.
		String prop = getStringProperty("UI: DISPLAY NAME");
		String lookup = "UI: CLASS DISPLAY NAME";
		String expression = "${expand(\"_description\")}";

		// type 2 is an item
		if (getType() == 2)
			lookup = "UI: ITEM DISPLAY NAME";
		
		if (prop == null) {// default to class displayed name 
			IItemBean parent = configState.getModel().getParentObject(getId());
			if (parent != null)
				if ((prop = parent.getStringProperty(lookup)) == null) {
					if ((prop = model.getStringProperty(lookup)) != null) {
							expression = prop;
					}
				} else {
					expression = prop;
				}
		} else {
			if (getNestedConfiguration() == null) //no string substitution
				expression = prop;//only if nested configuration is null
		}
		// Every chosen string goes through the ${func(args)} expander, so display names may
		// themselves contain tokens.
		ret = getAndExpandProperty(expression, configState);
		configState.setCurrentObject(previousObject);
		return ret;
	}


	/**
	 * method invoked to fetch value of String property
	 * @param name - property name
	 * @return Property Value
	 */
	public String getStringProperty(String name)
			throws BadTypeException {
		// The typed getters pass BadTypeException on to the caller, unlike the flag and field
		// accessors further down, which catch it and return a default.
		return m_propList.getString(name);
	}

	/**
	 * Method to fetch value of Double property
	 * @param name property name
	 * @return double property Value
	 */
	public Double getNumericProperty(String name)
			throws BadTypeException {
		return m_propList.getNumeric(name);
	}

	/**
	* Method to fetch value of an Integer Property
	* @param name Property name
	*/
	public Integer getIntegerProperty(String name)
			throws BadTypeException {
		return  m_propList.getInteger(name);
	}

	/**
	* Method to fetch value of a List property
	* @param name Property name
	*/
	public IListType getListProperty(String name)
			throws BadTypeException {
		return m_propList.getList(name);
	}

	/**
	* Method to fetch value of a date property
	* @param name Property name
	*/
	public Long getDateProperty(String name)
			throws BadTypeException {
		return m_propList.getLong(name);
	}

	public IPropertyList getProperties() {
		return m_propList;
	}

	/**
	 * Only a positive _isPickRemoved counts as removed; a null result, zero, a negative value or a
	 * wrongly typed entry read as not removed.
	 */
	public boolean getIsPickRemoved() {
		boolean ret = false;
		try {
			Integer v = getIntegerProperty("_isPickRemoved");
			if (v != null && v.intValue() > 0) 
				ret = true;
		} catch (BadTypeException ex) {
			log.error("Unable to access _isPickRemoved property " +
								ex.toString());
		}
		return ret;
	}
	/**
	 * Stores the flag as 1 or 0 so getIsPickRemoved can read it back as an integer.
	 */
	public void setIsPickRemoved(boolean removeit) {
		if(!getProperties().exist("_isPickRemoved"))
			set("_isPickRemoved", 0);
		if (!removeit) set("_isPickRemoved", 0);
		else set("_isPickRemoved", 1);
	}

	/**
	 * A BadTypeException is logged and reported as null, which getExpandedDescription treats as
	 * having no nested configuration.
	 */
	public String getNestedConfiguration() {
		String ret = null;
		try {
			ret = getStringProperty("_nestedConfiguration");
		} catch (BadTypeException ex) {
			log.error("Unable to access nested configuration property " +
								ex.toString());
		}
		return ret;
	}

	/**
	 * The property is marked transient after it is set, so reset() deletes it instead of resetting
	 * it; this needs the stored property to be a ConfigProperty, as it is cast to one.
	 */
	public void setNestedConfiguration(String nestedConfiguration) {
		set("_nestedConfiguration",nestedConfiguration);
		ConfigProperty cp = (ConfigProperty)getProperties().
								get("_nestedConfiguration");
		cp.setTransient();
	}

	public String getNestedProperties() {
		String ret = null;
		try {
			ret = getStringProperty("_nestedProperties");
		} catch (BadTypeException ex) {
			log.error("Unable to access nested properties " +
							ex.toString());
		}	
		return ret;
	}
	
	/**
	 * Same transient marking as the nested configuration, so reset() drops the nested properties
	 * too.
	 */
	public void setNestedProperties(String nestedProperties) {
		set("_nestedProperties",nestedProperties);
		ConfigProperty cp = (ConfigProperty)getProperties().
								get("_nestedProperties");
		cp.setTransient();	
	}

	public IRdPromotionSelectionBySKUDate getPromotion() 
			throws SelnoliaException{
		return m_promotionBean;
	}

	public void setPromotion(IRdPromotionSelectionBySKUDate promoBean) {
		m_promotionBean = promoBean;
	}

	/**
	 * An empty rule list is reported as null, so callers must expect null; addRules and cloneRules
	 * both accept it.
	 */
	public ArrayList  getRulesList() {
		if (m_rulesList.size() == 0)
			return null;
		return m_rulesList;
	}

	public void addRule(IRule rule) {
		m_rulesList.add(rule);		
	}

	/**
	 * A null list is ignored, which lets cloneMembers pass on the null that cloneRules returns for
	 * an item with no rules.
	 */
	public void addRules(ArrayList rules) {
		if (rules != null)
			m_rulesList.addAll(rules);
	}

	public String toString() {
		return "node type " +  getType();
	}

	public String toXML() {
		return"<node type='"+getType()+"' />";
	}
	/**
	 * Base kind code 0; getExpandedDescription looks up the item-level display name only when a
	 * subclass returns 2.
	 */
	public int getType() {
		return 0; 		  
	}

	/**
	 * Absent or non-positive _rulePick means false, and a wrongly typed value is logged and also
	 * reads as false.
	 */
	public	boolean getIsRulePick() {
		
		try {
			if(!(this.m_propList.exist("_rulePick")))
				return false;
			int val = m_propList.getInt("_rulePick");
			if (val <= 0) return false;
			else return true;
		}catch (BadTypeException bte) {
			log.error("bad type for getIsRulePicked");
			return false;
		}
	}
	public void	setIsRulePick(boolean isRulePick) {
		if (isRulePick)
			this.m_propList.set("_rulePick", 1);
		else 
			this.m_propList.set("_rulePick", 0);
	}

	/**
	 * Same rule as getIsRulePick, applied to _transientItem; this item-level flag is separate from
	 * the per-property transient marks that reset() checks.
	 */
	public	boolean getIsTransient() {
		
		try {
			if(!(this.m_propList.exist("_transientItem")))
								return false;
			int val = (this.m_propList.getInt("_transientItem"));
			if (val <= 0) return false;
			else return true;
		}catch (BadTypeException bte) {
			log.error("bad type for getIsTransient");
			return false;
		}
		
	}
	public void	setIsTransient(boolean isTransient){
		if (isTransient)
			this.m_propList.set("_transientItem", 1);
		else 
			this.m_propList.set("_transientItem", 0);
	}
	
	/**
	 * This is the logical name of the object in a given model.
	 */
	public String getName() {
		try {
			return (this.m_propList.getString("_name"));
		}catch (BadTypeException bte) {
			log.error("bad type for is rule picked");
			return null;
		}
	}
	/**
	 * A null name removes the property rather than storing null.
	 */
	public void setName(String value) {
		if(value == null)
			this.m_propList.remove("_name");
		else
			this.m_propList.set("_name", value);
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * Returns 0 when _itemKey has the wrong type.
	 */
	public int getItemKey() {
		try {
			return (this.m_propList.getInt("_itemKey"));
		}catch (BadTypeException bte) {
			log.error("bad type for getItemKey");
			return 0;
		}
	}
	public void setItemKey(int value) {
		this.m_propList.set("_itemKey", value);
	}

	/**
	 * Full dotted path of this item in the model; the names in ${...} tokens are resolved relative
	 * to it.
	 */
	public String getFullName() {
		try {
			return (this.m_propList.getString("_fullName"));
		}catch (BadTypeException bte) {
			log.error("bad type for getFullName");
			return null;
		}
	}
	public void setFullName(String value) {
		this.m_propList.set("_fullName", value);
	}


	public String getDescription() {
		try {
			return  (this.m_propList.getString("_description"));
		}catch (BadTypeException bte) {
			log.error("bad type for getDescription");
			return null;
		}
	}
	

	public void setDescription(String value) {
		this.m_propList.set("_description",value);
	}
	
	/**
	 * The SKU lives under UI: PRICING SKU, and getLeadTime uses it for dynamic lead-time lookups.
	 */
	public String getSKU() {
		try {
			return  (this.m_propList.getString("UI: PRICING SKU"));
		}catch (BadTypeException bte) {
			log.error("bad type for getSKU");
			return null;
		}
	}
	public void setSku(String value) {
		this.m_propList.set("UI: PRICING SKU", value);
	}

	public void setEntitlement(boolean entitled) {
		if (entitled)
			this.m_propList.set("_amEntitled", 1);
		else 
			this.m_propList.set("_amEntitled", 0);		
	}	

	/**
	 * Items count as entitled unless _amEntitled exists and holds zero or less; a wrongly typed
	 * value is logged and also counts as entitled.
	 */
	public boolean getEntitlement() throws SelnoliaException {
		
		if(this.m_propList.exist("_amEntitled")){
		try{
			int entitled = this.m_propList.getInt("_amEntitled");
			if (entitled > 0) return true;
			else return false;
		}catch (BadTypeException bte) {
			log.error("bad type for getEntitlement");
			return true;
		}
	}return true;
	}
	
	public void setPrice(double price) {
		this.m_propList.set("UI: PRICE", price);
	}
	
	/**
	 * With no UI: TIER COUNT, the flat UI: PRICE is returned, or 0.0 when absent. With tiers
	 * passing checkTieredPrices, a zero _quantity returns the first tier's unit price; otherwise
	 * the first tier whose range holds the quantity gives tier price times quantity, so tier
	 * results are totals while the flat price is returned as stored. Invalid tiers give 0.0.
	 */
	public double getPrice() throws SelnoliaException {
		Double tier = this.m_propList.getNumeric("UI: TIER COUNT");
		Double d = this.m_propList.getNumeric("UI: PRICE");
		if (tier != null){
			boolean valid = this.checkTieredPrices(tier.intValue());
			if (valid){
				int quantityVal = this.m_propList.getInt("_quantity");
				if (quantityVal != 0){					
					// Ranges are inclusive: tier 0 without a MIN covers 1 to MAX and the last tier
					// without a MAX covers MIN upward. Example: TIER0 MAX 9 PRICE 5 and TIER1 MIN
					// 10 PRICE 4 with quantity 12 skip tier 0 and return 48.
					for (int i=0; i<tier.intValue(); i++){
						int tierDiff = tier.intValue() - i;
						Double minVal = this.m_propList.getNumeric("UI: TIER"+i+" MIN");
						Double maxVal = this.m_propList.getNumeric("UI: TIER"+i+" MAX");						
						Double tierPrice = this.m_propList.getNumeric("UI: TIER"+i+" PRICE");
						if (minVal == null && i==0){
							if (quantityVal >= 1 && quantityVal  <= maxVal.intValue()){
								d = new Double (tierPrice.doubleValue() * quantityVal);																					
								return d;
							}
						} else if (maxVal == null && tierDiff == 1){							
							if (quantityVal >= minVal.intValue()){													
								d = new Double (tierPrice.doubleValue() * quantityVal);
								return d;
							}
						} else {
							if (quantityVal >= minVal.intValue() && quantityVal <= maxVal.intValue()){
								d = new Double (tierPrice.doubleValue() * quantityVal);
								return d;
							}
						}				
					} 	
				} else{ 
					d = this.m_propList.getNumeric("UI: TIER0 PRICE");	
					return d;
				}
			}
			else{
				log.error("Invalid tier pricing");
				return 0.0;
			}
		} else if (d==null) {
			return 0.0;
		} else return d;		
		// Reached when no tier holds the quantity; the flat UI: PRICE is then returned, or 0.0
		// when it is absent.
		return (d == null) ? 0.0 : d; 
	}

	public Integer getTabLevel() {
		try {
			return (this.m_propList.getInteger("_tabLevel"));
		}catch (BadTypeException bte) {
			log.error("bad type for getTabLevel");
			return null;
		}
	}
	
		public void setTabLevel(int lev){
			this.m_propList.set("_tabLevel", lev);
	}
	
	
	/**
	 * return true if the qunatity is greater than zero
	 */
	public boolean getIsSelected() {
		// Selection depends only on _quantity, and a wrongly typed quantity reads as 0, that is
		// not selected.
		return (getQuantity() > 0);
	}
	
	/**
	 * An explicit _isViewable flag wins, and a wrongly typed one falls through. Otherwise UI:
	 * OPTION CLASS VIEW set to HIDDEN or INVISIBLE, in any case, hides the item, and the derived
	 * answer is written to _isViewable, so later calls read that flag and no longer consult the
	 * view property.
	 */
	public boolean getIsViewable() {
		if (this.m_propList.exist("_isViewable")){			
			try {
				int view = (this.m_propList.getInt("_isViewable"));
				return (view > 0);
			}catch (BadTypeException bte) {
				log.error("bad type for getIsViewable");
			}
		}
		IProperty viewProperty = 
					m_propList.get("UI: OPTION CLASS VIEW");
		// type 0 is a string property
		if (viewProperty != null  &&
				viewProperty.getType() == 0) {
			String value = (String)viewProperty.getValue();
			if (value.equalsIgnoreCase("HIDDEN") || 
					value.equalsIgnoreCase("INVISIBLE")) {
				setIsViewable(false);
				return false;
			}
		}
		setIsViewable(true);
		return true;
	}

	public void setIsViewable(boolean viewable) {
		if (viewable)
			this.m_propList.set("_isViewable", 1);
		else 
			this.m_propList.set("_isViewable", 0);
	}

	public boolean getIsConstrained() {
		try {
			if(!(this.m_propList.exist("_isConstrained")))
				return false;
			int val = m_propList.getInt("_isConstrained");
			if (val <= 0) return false;
			else return true;
		}catch (BadTypeException bte) {
			log.error("bad type for getIsConstrained");
			return false;
		}
	}

	public void setIsConstrained(boolean constrained) {
		if (constrained)
			this.m_propList.set("_isConstrained", 1);
		else 
			this.m_propList.set("_isConstrained", 0);
	}
	
	public void setConstraintType(int type){
		this.m_propList.set("_constraintType", type);		
	}
	
	/**
	 * Defaults to 2 when absent or wrongly typed. This item-level value lives under
	 * _constraintType, apart from the per-table _constraintType0, _constraintType1 and so on read
	 * by getConstraintTableMessageType.
	 */
	public int getConstraintType(){
		int val = 2;
		  try {
			if (this.m_propList.exist("_constraintType")){				
				val = m_propList.getInt("_constraintType");
			}
		} catch (BadTypeException bte) {
			log.error("bad type for getConstraintType");
		}return val;
	}
	
	/**
	 * Only TRUE or YES, in any case, mean ignore; other text, absence or a wrongly typed value
	 * give false.
	 */
	public boolean getIgnoreInQuote() {	
	
		try {
			String v = (this.m_propList.getString("UI: IGNORE IN QUOTE"));
			if (v == null) return false;
			else 
				if(v.equalsIgnoreCase("TRUE") || 
					v.equalsIgnoreCase("YES"))
					return true;
			
		} catch (BadTypeException bte) {
			log.error("bad type for getIgnoreInQuote");
		}
		return false;
	}
		
    public double getLeadTime() {
    	// The lead time starts at 0 and is only replaced by a product lookup or by the item's own
    	// UI: LEAD TIME, depending on the source name.
    	double leadTime = 0.0;
    	
    	try {
    		String leadTimeSource = this.m_propList.getString("_leadTimeSource");
 	   
    		if (leadTimeSource == null) {
    		  // Fetched from ConfigUtils when the item has no source of its own, passing
    		  // STATIC_LEADTIME as the second argument, then stored on the item so later calls
    		  // skip the lookup.
    		  leadTimeSource = ConfigUtils.getProperty ("leadTimeSource", "STATIC_LEADTIME");
              this.m_propList.set("_leadTimeSource", leadTimeSource);
    		}
    	    
    	    if (leadTimeSource.equals("DYNAMIC_LEADTIME") || leadTimeSource.equals("OVERRIDE_LEADTIME")) {
    	 	   try {
    	 		    String productSKU = getSKU();
    	 		    // A missing or empty SKU skips the product lookup, and any exception from it
    	 		    // is swallowed, so leadTime stays 0 in both cases.
    	 		    if (productSKU != null && productSKU.length()>0) {
    			        ProductBeanWrapper pbWrapper = new ProductBeanWrapper();
    	                leadTime = pbWrapper.getLeadTime(productSKU);
  	 		        }
    	 	   } catch (Exception e) {
    				
    	 	   }
    	    }
    	    
    	    // static lead time is used for static sources and when an override found none
    	    if (leadTimeSource.equals("STATIC_LEADTIME") || 
    	        (leadTime == 0 &&
    	        leadTimeSource.equals("OVERRIDE_LEADTIME"))
    	        ) {
				// Static sources, and override sources whose lookup gave 0, use the item's own UI:
				// LEAD TIME; a wrongly typed value there is logged and the 0 kept.
				try {
					return (this.m_propList.getDouble("UI: LEAD TIME"));
				} catch (BadTypeException bte) {
					log.error("bad type for getLeadTime");
				}
			}
	   
    	} catch (BadTypeException bte) { 
		}

    	// Dynamic and override results arrive here; any other source name returns 0.
    	return leadTime;
    }
	
  /**
   * get the quantity for an item.
   * @return int quantity selected.
   */
  public int getQuantity() {
  	// _quantity drives both the selected state and the tier chosen by getPrice.
  	try {
			return this.m_propList.getInt("_quantity");
	   }catch (BadTypeException bte) {
			log.error("bad type for getQuantity");
			return 0;
		}
  }

  public void setQuantity(int q) {
  	this.m_propList.set("_quantity", q);
  }


  /**
   * Same TRUE or YES rule as getIgnoreInQuote, applied to UI: DEFAULT SELECTION.
   */
  public boolean getIsDefaultItem() {
  	if(this.m_propList.exist("UI: DEFAULT SELECTION")){
  		try{
			String v = (this.m_propList.getString("UI: DEFAULT SELECTION"));
			if (v == null) return false;
			else 
				if(v.equalsIgnoreCase("TRUE") || 
					v.equalsIgnoreCase("YES"))
					return true;
		}catch (BadTypeException bte) {
			log.error("bad type for getIsDefaultItem");		
		}
  	}
  	return false;
  }

  //LAST MODIFIED DATE FOR ITEM BEAN
	public long getLastModified() {
		// setLastModified stores a Long with type code 4, and this reads it back by casting the
		// raw value to Long, so the entry must hold a Long; a missing entry is logged and gives 0.
		Long ret = null;
		IProperty prop = this.m_propList.get("_lastModifiedDate");
		if (prop != null) {
			ret = (Long)prop.getValue();
		} else{
			log.error("bad type for getLastModified");
		}

		return ((ret == null) ? 0L : ret.longValue());
				
	}

	public void setLastModified(long d) {
		this.m_propList.set("_lastModifiedDate",new Long(d),4);
	}

  public double getRatio() {
  	// Defaults to 1.0 when _ratio is missing, null, or cannot be read.
  	double ratio = 1.0;
  	
  	try {
  		Double ratioDouble = getNumericProperty("_ratio");
  		if(ratioDouble!=null)
  			ratio = ratioDouble.doubleValue();
  	}catch (BadTypeException bte) {
   		log.error("bad type for getRatio");
	}catch (Exception e) {
   		log.error("Error in getting Ratio " + e.getMessage());
	}
  	return ratio;
  }
  
	public void setRatio(double r) {
	m_propList.remove("_ratio");
	m_propList.set("_ratio", r);
	}

	
  public double getRawRatio() {
		// Defaults to 1.0 unless _rawRatio exists; if it exists but getNumericProperty returns
		// null, the unboxing throws and the general catch logs it and keeps 1.0.
		double ratio = 1.0;				  	
	try {
		if(m_propList.exist("_rawRatio"))
			ratio = getNumericProperty("_rawRatio");
	}catch (BadTypeException bte) {
		log.error("bad type for getRawRatio");
	}catch (Exception e) {
		log.error("Error in getting raw Ratio " + e.getMessage());
	}
	return ratio;
  }
	
	public void setRawRatio(double r) {
	this.m_propList.set("_rawRatio", r);
	}
	
    /**
     * Dates are kept as decimal strings of a long written with Long.toString; an absent value
     * gives 0, while text that is not a number throws NumberFormatException, which is not caught
     * here.
     */
    public long getStartDate() {
        try {
            String v = (this.m_propList.getString("_startDate"));
            if (v == null) return 0L;
            return Long.parseLong(v);
        }catch (BadTypeException bte) {
            log.error("bad type for getStartDate");
			return 0L;
        }
    }

    public void setStartDate(long date) {
        this.m_propList.set("_startDate", Long.toString(date));
    }

	/**
	 * Same string storage and rules as getStartDate.
	 */
	public long getEndDate() {
        try {
            String v = (this.m_propList.getString("_endDate"));
            if (v == null) return 0L;
           return Long.parseLong(v);
        }catch (BadTypeException bte) {
            log.error("bad type for getEndDate");
			return 0L;
        }    
    }

    public void setEndDate(long date) {
        this.m_propList.set("_endDate", Long.toString(date));
    }
	
	/**
	 * Item-level message under _constraintMessage; per-table messages use _constraintMessage0,
	 * _constraintMessage1 and so on.
	 */
	public String getConstraintMessage() {
		try {
			 String v = (this.m_propList.getString("_constraintMessage"));
			 if (v == null) return null;
			else return v;
		}catch (BadTypeException bte) {
			 log.error("bad type for getConstraintMessage");
			return null;
		}		
	}
	
	public void setConstraintMessage(String message) {
		this.m_propList.set("_constraintMessage", message);
	}
	
	public ArrayList getConstraintTables() {
		return m_constraintTables;
	}

	public void setConstraintTables(ArrayList tables) {
		m_constraintTables = tables; 
	}
	
	// property types used below: 0 = string, 2 = list, 3 = integer
	public int getConstraintTableCount() {
		// Table i is stored as properties whose names end in i; the count is trusted only when
		// stored as type 3, and otherwise no tables are reported.
		try {
			if(!(m_propList.exist("_constraintCount")) || m_propList.
				get("_constraintCount").getType()!=3) 
							return 0; 
			else return m_propList.getInt("_constraintCount");
		}catch (BadTypeException bte) {
			log.error("bad type for getConstraintTableCount");
			return 0;
		}
	
	}
	
	/**
	 * Any index is accepted; a missing or non-string _constraintName entry gives null.
	 */
	public String getConstraintTableName(int i) throws IndexOutOfBoundsException {
		String propName = "_constraintName"+i;
		try{	
			if (!(m_propList.exist(propName)) || m_propList.get(propName).
				getType()!=0) return null;
			else return m_propList.getString(propName);
		}catch (BadTypeException bte) {
			log.error("bad type for getConstraintTableName");
			return null;
		}
	}
	
	//validation check for constraint start date
	public boolean isConstraintTableValid(int i) {
		// The start date is read only when both dates exist as strings, but the end date is always
		// read, so a table with only an end date passes a null start to isDateValid and counts as
		// valid. A BadTypeException from that read is logged and leaves the end null, which also
		// counts as valid.
		String startDatePropName = "_constraintStartDate"+i;
		String endDatePropName = "_constraintEndDate"+i;
		String startDate=null, endDate=null;
		try{	
			if (m_propList.exist(startDatePropName) && m_propList.exist(endDatePropName) &&
				m_propList.get(startDatePropName).getType()==0 && 
				m_propList.get(endDatePropName).getType()==0){
			    startDate = m_propList.getString(startDatePropName);
			} 								
			endDate   = m_propList.getString(endDatePropName);
		}catch (BadTypeException bte) {
			log.error("bad type for getConstraintTableName");
		} return isDateValid(startDate, endDate);
	}

	/**
	 * Parses the start date as yyyy-MM-dd in the default time zone and returns milliseconds since
	 * the epoch for midnight at the start of that day; a missing, non-string or unparsable value
	 * gives 0.
	 */
	public long getConstraintTableStart(int i) {
		String propertyName = "_constraintStartDate"+i;
		String dateStr=null;
		long ret = 0;
		try {
			Date d = null;																							  		
			if (this.m_propList.exist(propertyName) && this.m_propList.get(propertyName).
													getType() == 0) {
				dateStr = m_propList.getString(propertyName);
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				d = df.parse(dateStr);											
				ret = d.getTime();
			}
		} catch(Exception e){}
		return ret;
	}
		
	/**
	 * Same parsing for the end date, which also means midnight at the start of the end day, so
	 * isDateValid already treats that whole day as past.
	 */
	public long getConstraintTableEnd(int i){
		String propertyName = "_constraintEndDate"+i;
		String dateStr=null;
		long ret = 0;
		try {
			Date d = null;																							  		
			if (this.m_propList.exist(propertyName) && this.m_propList.get(propertyName)
											.getType() == 0) {
				dateStr = m_propList.getString(propertyName);
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				d = df.parse(dateStr);											
				ret = d.getTime();
			}
		} catch(Exception e){}
		return ret;		
	}

	/**
	 * Valid when either date is missing or blank; otherwise only when the current time lies
	 * strictly between the two parsed instants. A parse failure is logged and leaves the unparsed
	 * times at 0, so the end test fails and any unparsable date makes the table invalid.
	 */
	private boolean isDateValid(String startDate, String endDate) {
			 
		if (null != startDate && (startDate.trim().length() != 0) && 
			null != endDate && (endDate.trim().length() != 0)) {
		        
			long currentTime = System.currentTimeMillis();
			long startTime = 0;
			long endTime = 0;
			Date d = null;
			try{
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				d = df.parse(startDate);
				startTime = d.getTime();
				d = df.parse(endDate);
				endTime = d.getTime();
			}catch (ParseException pe) {
			   log.error("couldn't parse start date" + pe.getMessage());
			   pe.printStackTrace();
			}
			return (startTime < currentTime && currentTime < endTime);
		}else 
			return true;
	}	
			
	
	/**
	 * Message type of table i, 0 unless stored as an integer property.
	 */
	public int getConstraintTableMessageType(int i) throws IndexOutOfBoundsException {
		String propName = "_constraintType"+i;
		try{	
			if (!(m_propList.exist(propName)) || m_propList.get(propName).
				getType()!=3) return 0;
			else return m_propList.getInt(propName);
		}catch (BadTypeException bte) {
			log.error("bad type for getConstraintTableMessageType");
			return 0;
		}
	}
	
	public String getConstraintTableMessage(int i) throws IndexOutOfBoundsException {	
		String propName = "_constraintMessage"+i;
		try{	
			if (!(m_propList.exist(propName)) || m_propList.get(propName).
				getType()!=0) return null;
			else return m_propList.getString(propName);
		}catch (BadTypeException bte) {
			log.error("bad type for getConstraintTableMessage");
			return null;
		}
	}

	/**
	 * Column count of table i, 0 unless stored as an integer; used only as the initial BitSet size
	 * for that table's rows.
	 */
	public int getConstraintTableSize(int i) throws IndexOutOfBoundsException {
		String propName = "_constraintSize"+i;
		try{	
			if (!(m_propList.exist(propName)) || m_propList.get(propName).
				getType()!=3) return 0;
			else return m_propList.getInt(propName);
		}catch (BadTypeException bte) {
			log.error("bad type for getConstraintTableSize");
			return 0;
		}
	}


	/**
	 * Copies the values of _constraintDomain<i> in order into a new ArrayList; null when the
	 * property is missing or not a list.
	 */
	public ArrayList getConstraintTableDomain(int i) 
		throws IndexOutOfBoundsException {
			String propName = "_constraintDomain"+i;
			try{	
				ArrayList ret = null;
				if (m_propList.exist(propName) && m_propList.get(propName).
					getType()==2) {
				 IListType t = m_propList.getList(propName);
				 List l = t.getValues(); 
					 ret = new ArrayList(l.size());
					 for (int j = 0;j<l.size();j++) {
						ret.add(l.get(j));
					 }
				}
				return ret;
			}catch (BadTypeException bte) {
				log.error("bad type for getConstraintTableDomain");
				return null;
			}
	}
	

	/**
	 * Each list entry must be a String of 0s and 1s, cast and turned into one BitSet row where a
	 * '1' at position k sets bit k and any other character leaves it clear. Example: 1011 sets
	 * bits 0, 2 and 3. The table size is only a capacity hint, so a longer string still sets its
	 * higher bits.
	 */
	public ArrayList getConstraintTableInclusions(int i) 
											throws IndexOutOfBoundsException {
		String propName = "_constraintInclusions"+i;
		try{
			ArrayList ret = null;
			int size =  getConstraintTableSize(i);
			
			if (m_propList.exist(propName) && m_propList.get(propName).
				getType()==2) {
				IListType t = m_propList.getList(propName);
				List l = t.getValues(); 
				ret = new ArrayList(l.size());
				for (int j = 0;j<l.size();j++) {
					String bitvector = (String)l.get(j);
					BitSet constraintRow = new BitSet(size);
					for (int k = 0; k < bitvector.length(); k++) {
						if ( bitvector.charAt(k) == '1')
							constraintRow.set(k);
					}
					ret.add(constraintRow);
				}
			}
			return ret;
		}catch (BadTypeException bte) {
			log.error("bad type for getConstraintTableInclusions");
			return null;
		}
	}

	/**
	 * Same decoding of 0 and 1 strings into BitSet rows as getConstraintTableInclusions, read from
	 * _constraintExclusions<i>.
	 */
	public ArrayList getConstraintTableExclusions(int i) 
							throws IndexOutOfBoundsException {
								String propName = "_constraintExclusions"+i;
								try{
									ArrayList ret = null;
									int size =  getConstraintTableSize(i);								
									if (m_propList.exist(propName) && m_propList.get(propName).
										getType()==2) {
											 IListType t = m_propList.getList(propName);
											 List l = t.getValues();
											 ret = new ArrayList(l.size());
										 for (int j = 0;j<l.size();j++) {
											String bitvector = (String)l.get(j);
											BitSet constraintRow = new BitSet(size);
											for (int k = 0; k < bitvector.length(); k++) {
												if ( bitvector.charAt(k) == '1')
													constraintRow.set(k);
											}
											ret.add(constraintRow);
										 }
									}
									return ret;
								}catch (BadTypeException bte) {
									log.error("bad type for getConstraintTableExclusions");
									return null;
								}
	}
	
	//get aux list of prices
	public List getAuxPrices() {
		return m_auxPrices;
	}

	//set aux list of prices
	public void setAuxPrices (List auxPrices) {
		m_auxPrices = auxPrices;
	}
	
	//getTieredPrices
	public List getTieredPrices(){
		return m_tieredPrices;
	}
	
	//setTieredPrices
	public void setTieredPrices(List tieredPrices){
		m_tieredPrices = tieredPrices;
	}

	private ArrayList buildKeys(Set s) {
		ArrayList ret = new ArrayList();
		Iterator i = s.iterator();
		while (i.hasNext()) {
			Object v = null;
			try {
				v = i.next();
				ret.add(v);
			}catch (Exception e){
			}
		}
		return ret;
	}
	
	public void reset() {
		// iterate through all of the being managed propertiesand clear them.
		getFullName();//fullNameCalculation...
		// Keys are copied into a list first, so deleting transient entries does not disturb the
		// iteration over the list's own key set.
		ArrayList keys = new ArrayList(m_propList.keySet());
		int size = keys.size();

		m_auxPrices = null;
		m_tieredPrices = null;

		// Scan the keys in reverse order incase any are removed.
		for (int i=size-1; i>=0; i--) {
			String nextKey = (String)keys.get(i);
			ConfigProperty nextProp = (ConfigProperty)m_propList.get(nextKey);
			if (null != nextProp) {
				// Transient properties, such as the nested configuration and nested properties,
				// are deleted; every other property is asked to reset itself, while the id and
				// rules stay.
				if (nextProp.isTransient()) {
					// delete this one.
					m_propList.remove(nextKey);
				} else
					nextProp.reset();
			}
		}
		
		m_promotionBean = null;
	}

	public Object clone() {
		// should never be called.
		return null;
	}

	/**
	 * Clones each rule into a new list; a rule whose cast or clone throws is printed, logged and
	 * left out, so the copy may be shorter. A null input gives null.
	 */
	private ArrayList cloneRules(ArrayList rules) {
		ArrayList ret  = null;
		if (rules != null) {
			int size = rules.size();
			ret =  new ArrayList();
			for (int i = 0; i < size; i++) {
				IRule rule = null ;
				try {
					rule = (IRule)rules.get(i);
					ret.add(rule.clone());
				}catch (Exception e){
					e.printStackTrace();
					log.info("Uh oh");}
			}
		}
		return ret;
	}
	
	/**
	 * Fills a clone made elsewhere with cloned rules and a cloned property list, the same id and
	 * the same constraint-table list reference; promotion and price lists are not copied, and
	 * rules are appended to any the clone already holds.
	 */
	public void cloneMembers(AbstractItemBean clone) {
		ArrayList rulesList = cloneRules(getRulesList());
		clone.setProperties((IPropertyList)getProperties().clone());
		clone.addRules(rulesList);
		clone.setId(getId());
		clone.setConstraintTables(getConstraintTables());
	}

	public boolean exists(String propName) {
		return getProperties().exist(propName);
	}
	
	// retrieve the Tiered pricing quantities and prices
	public ArrayList getTieredPrices(ArrayList quantities, int numTiers){
		// Builds one display string per requested quantity that falls in a tier: the quantity,
		// nine non-breaking spaces, a dollar sign and the tier's unit price times that quantity as
		// formatted by PriceFormat. Results come in tier order and ascending quantity within a
		// tier, with quantities matched as Integer objects; invalid tiers give null.
		try{
			ArrayList returnQuantities = new ArrayList();
			ArrayList returnQuantityPrices = new ArrayList();
			PriceFormat pFormat = new PriceFormat();
			
			boolean valid = this.checkTieredPrices(numTiers);
			if (!valid) {
				log.error("Invalid pricing tier properties");
				return null;
			}
			for (int i=0; i<numTiers; i++){
				int tierDiff = numTiers - i;
				Double minVal = this.getNumericProperty("UI: TIER"+i+" MIN");
				Double maxVal = this.getNumericProperty("UI: TIER"+i+" MAX");
				Double priceVal = this.getNumericProperty("UI: TIER"+i+" PRICE");
				// Tier 0 without a MIN starts at quantity 1.
				if (minVal == null && i==0){
					minVal = new Double(1);
					for (int j=minVal.intValue(); j<=maxVal.intValue(); j++){
						Integer quantityVal = new Integer(j);
						if (quantities.contains(quantityVal)){
							returnQuantities.add(quantityVal);
							double multPrice = priceVal * (j);
							String tierString = j + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;$" + pFormat.formatPriceSansCurrencyCode(multPrice);
							returnQuantityPrices.add(tierString);		
						}						
						
					}				
				} else if (maxVal == null && tierDiff == 1){
					// The open-ended last tier runs to the largest requested quantity. Example:
					// tiers MAX 9 PRICE 5 and MIN 10 PRICE 4 with quantities 1, 5, 12 and 20 give
					// 1 and 5 from tier 0 and 12 and 20 from tier 1, priced 5, 25, 48 and 80.
					maxVal = new Double(-1);
					for (int j=0; j<quantities.size(); j++){
						Integer quantityVal = (Integer)quantities.get(j);
						if (quantityVal.intValue() >= maxVal.intValue())
							maxVal = new Double(quantityVal.doubleValue());
					}
					for (int k=minVal.intValue(); k<=maxVal.intValue(); k++){
						Integer newQuantVal = new Integer(k);
						if (quantities.contains(newQuantVal)){
							returnQuantities.add(newQuantVal);
							double multPrice = priceVal * (k);
							String tierString = k + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;$" + pFormat.formatPriceSansCurrencyCode(multPrice);
							returnQuantityPrices.add(tierString);		
						}
					}
				} else{
					// A tier with both bounds covers MIN to MAX inclusive.
					for (int j=minVal.intValue(); j<=maxVal.intValue(); j++){
						Integer quantityVal = new Integer(j);
						if (quantities.contains(quantityVal)){
							returnQuantities.add(quantityVal);
							double multPrice = priceVal * (j);
							String tierString = j + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;$" + pFormat.formatPriceSansCurrencyCode(multPrice);
							returnQuantityPrices.add(tierString);		
						}						
						
					}
				}					
			}
			quantities = returnQuantities;
			return returnQuantityPrices;
		}catch(BadTypeException bte){
			log.error("Bad Property Type");
			return null;
		}
	}

	// validate the tiered prices
	public boolean checkTieredPrices(int numTiers){
		// Every tier needs a price; a missing MIN is allowed only on tier 0 with a MAX, a missing
		// MAX only on the last tier with a MIN, and when both bounds are present none of the three
		// values may be negative. Zero tiers pass.
		try{
			for (int i=0; i<numTiers; i++){
				int tierDiff = numTiers - i;
				Double minVal = this.getNumericProperty("UI: TIER"+i+" MIN");
				Double maxVal = this.getNumericProperty("UI: TIER"+i+" MAX");
				Double priceVal = this.getNumericProperty("UI: TIER"+i+" PRICE");
				if (priceVal == null)
					return false;
				if (minVal == null || maxVal == null || priceVal == null){
					// only the first tier may lack a minimum and only the last a maximum
					if (minVal==null && maxVal!= null && i==0){					
					} else if (minVal!=null && maxVal==null && tierDiff==1){						
					} else return false;
				} else {
					if (minVal < 0 || maxVal < 0 || priceVal < 0){
						return false;
					}
					System.out.println("minVal = "+minVal.intValue());
					System.out.println("maxVal = "+maxVal.intValue());
					System.out.println("priceVal = "+priceVal.intValue());
				}
			}
		}catch(BadTypeException bte){
			log.error("Bad Property Type");
			return false;
		}
		return true;
	}
}
