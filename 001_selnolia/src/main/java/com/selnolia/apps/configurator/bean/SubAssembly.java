/*
 * Represents a configurator item that points to another model, built either from explicit values
 * or from XML element attributes, and resolves that model by name through the model manager. The
 * model name is kept in the inherited property list under the key "_subassemblyName" rather than
 * in a field, so it is carried by whatever property list the bean holds. A subassembly type code
 * (model, class or item) and a loaded flag are kept as plain fields.
 */
package com.selnolia.apps.configurator.bean;

import com.selnolia.api.apps.configurator.ConfiguratorException;
import com.selnolia.api.apps.configurator.IItemBean;
import com.selnolia.api.apps.configurator.IModelBean;
import com.selnolia.api.apps.configurator.ISubAssembly;
import com.selnolia.api.appservices.rulesEngine.BadTypeException;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.apps.configurator.model.ConfigProperties;
import com.selnolia.apps.configurator.modelloader.ModelManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;

public class SubAssembly extends AbstractItemBean implements ISubAssembly {
	private static final Logger log = LogManager.getLogger(SubAssembly.class);

	private boolean modelLoaded = false;

	// 0 = model, 1 = class, 2 = item
	private int m_subassemblyType = 0;
	
	public SubAssembly() {
	}

	/**
	 * A non-empty itemId must parse as an int, or NumberFormatException propagates; model must not
	 * be null. The last ".xml" anywhere after the first character is cut off with everything after
	 * it, so "engine.xml" becomes "engine" and "a.xml.bak" becomes "a".
	 */
	public SubAssembly(
		String name,
		String description,
		String partId,
		String model,
		String itemId) {
		setName(name);
		setDescription(description);
		setSku(partId);
		if (itemId != null && itemId.length() > 0) {
			setItemKey(Integer.parseInt(itemId));	
		}
		if(model.lastIndexOf(".xml") > 0) 
			setModelName(model.substring(0, model.lastIndexOf(".xml")));
		else
			setModelName(model); 
	}

	/**
	 * Always reports type code 3 for this bean class.
	 */
	public int getType() {
		return 3;
	}

	public int getSubassemblyType() {
		return m_subassemblyType;
	}

	public void setSubassemblyType(int type) {
		this.m_subassemblyType = type;
	}

	/* Subassembly Name */
	public String getModelName() {
		// Returns null when the stored value under the name key is not string-typed.
		try {
			return m_propList.getString("_subassemblyName");
		}
		catch (BadTypeException e) {
			return null;
		}

	}

	public void setModelName(String value) {
		m_propList.set("_subassemblyName", value);
	}


	/**
	 * The "include" attribute supplies the model name and "partid" the SKU. An unrecognised type
	 * attribute leaves the default 0 (model). A missing type attribute makes getValue return null,
	 * and the resulting NullPointerException is caught and logged as an error.
	 */
	public SubAssembly(Attributes attrs) {
		this(
			attrs.getValue("name"),
			attrs.getValue("description"),
			attrs.getValue("partid"),
			attrs.getValue("include"),
			attrs.getValue("id"));
		try {
			if (attrs.getValue("type").equalsIgnoreCase("model")) {
				setSubassemblyType(0);
			}
			else if (attrs.getValue("type").equalsIgnoreCase("class")) {
				setSubassemblyType(1);
			}
			else if (attrs.getValue("type").equalsIgnoreCase("item")) {
				setSubassemblyType(2);
			}
		}
		catch (Exception e) {
			log.error(" Error in SubAssembly "+e.toString());
		}
	}

	public boolean isModelLoaded() {
		return modelLoaded;
	}

	public void setLoaded(boolean flag) {
		modelLoaded = flag;
	}

	/*
	 * Gets sub-assembly
	 */
	public IItemBean getModel() throws ConfiguratorException {
		// Resolves the stored model name through the shared ModelManager. When the manager throws
		// SelnoliaException, the result is null, so callers must check for a missing model.
		ModelManager modelManager;
 		IItemBean ret = null;
    	try {
      		  modelManager = ModelManager.getModelManager();
      		  IModelBean model = null;
      		  model = modelManager.getModel(getModelName());
      		  ret = model;
	        } 
	      	catch (SelnoliaException e) {
	          // model not available; return null
	        }        
	   return ret;
	}

	public void print() {
	}

	public Object clone() {
	    
	    SubAssembly clone = (SubAssembly) super.clone();
	    
	    // Gives the clone a property list obtained from ConfigProperties.clone, so setModelName
	    // and other property writes on the clone go to that copy.
	    clone.setProperties((ConfigProperties)((ConfigProperties)getProperties()).clone( ));
	    
	    //clone rules
	    clone.addRules(getRulesList());
	  
	    return clone;
	}
}
