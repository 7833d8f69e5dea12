package com.selnolia.reference.apps.configurator;

import com.selnolia.api.apps.configurator.IExpansionHandler;
import com.selnolia.api.apps.configurator.IItemBean;
import com.selnolia.api.appservices.rulesEngine.IProperty;
import com.selnolia.api.appservices.rulesEngine.IState;
import com.selnolia.api.appservices.rulesEngine.IStateEntry;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.apps.configurator.main.ConfigState;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ParentExpander implements IExpansionHandler 
{
	private static final Logger log = LogManager.getLogger(ParentExpander.class);

	public ParentExpander() { }

    public String handle(IState iState, ArrayList args)
	{
		String ret = "";

		if (args.size() > 0)
		{
			ConfigState state = (ConfigState)iState;
			String propName = (String)args.get(0);
			String defaultString = "";		// default value to show if the property is empty
			String pictureString = null;	// format to apply to numeric properties
			boolean doModelLookup = true;		// if the property is not found locally, also look in the relevant ModelBean
			IStateEntry se = null;
			IProperty prop = null;
			IItemBean curItem = (IItemBean)iState.getCurrentObject();
			String path = null;

			if (args.size() > 1) defaultString = (String) args.get(1);
			if (args.size() > 2) pictureString = (String) args.get(2);
			if (args.size() > 3) {
				String test = (String) args.get(3);
				if (test.equalsIgnoreCase("false")) {
					doModelLookup = false;
				}
			}

			if (propName.startsWith("."))
			{
				propName = curItem.getFullName() + propName;
			}
			else if (propName.startsWith("*.") && propName.indexOf(".", 2) > 0)
			{
				// get the model; typically a relative reference such as *.item.property
				// is prefixed with the model name to make an absolute reference.
				propName = state.getModel().getFullName() + propName.substring(1);
			}
			else if (propName.indexOf('.') <= 0)
			{
				// just a symbolic reference. Get from local properties.
				se = state.getStateEntry(curItem.getFullName(), propName);
			}

			if (se == null)
			{
				// Not found in the local item object. Presumably an attributed reference.
				if (doModelLookup)
				{
					// If the property is not found, and the fourth argument is not "false",
					// we retrieve it from the model object.
					int idx = propName.lastIndexOf('.');
					path = curItem.getFullName();
					String name = propName;
					if (idx >= 0)
					{
						path = propName.substring(0,idx);
						name = propName.substring(idx + 1);
					}
					try {
						IItemBean ib = state.getModel().getObject(path);
						if (ib != null) {
							prop = ib.getProperties().get(name);
						}
					} catch (SelnoliaException e) {
						; // yes, we're guessing
					}
				}
				if (prop == null)
				{
					// go back up the hierarchy looking for *any* local entry.
					// Note we never get to the model in this code.
					int idx = -1;
					if ( (idx = propName.lastIndexOf(".")) < 0)
					{
						path = curItem.getFullName();
					}
					else
					{
						path = propName.substring(0, idx);
						propName = propName.substring(idx + 1);
					};
					while ((se == null) && (path.length() > 0))
					{
						se = state.getStateEntry(path, propName);

						if ((idx = path.lastIndexOf(".")) >= 0)
						{
							path = path.substring(0,idx);
						}
						else
						{
							path = "";
						}
					}  
					// we either found a value or we hit the root item
					// in which case we're done.

					if (se != null) {
						prop = se.getProperty();
					}
				}
			}
			else
			{
				prop = se.getProperty();
			}

			if (prop != null)
			{
				try 
				{
					Object [] v = new Object[1];
					String fmtString = "{0}"; // the default format type
					v[0] = prop.getValue();
					switch (prop.getType()) 
					{
						case 0 : 
							fmtString = "{0}";
							break;
						case 1 : 
							if (pictureString == null || pictureString.trim().length() == 0)
							{
								pictureString = "#.#";
							}
							fmtString = "{0,number," + pictureString + "}";
							break;
						case 3 : 
							if (pictureString == null || pictureString.trim().length() == 0)
							{
								pictureString = "integer";
							}
							fmtString = "{0,number," + pictureString + "}";
							break;
						default :
							break;
					}
					ret = MessageFormat.format(fmtString, v);
				}
				catch (Exception e) {
					log.error("Parse error formatting a message" + e.toString());
					if (iState.getLog() != null) {
						iState.log(e.toString());
					}
					ret = defaultString;
				}
			} 
			else 
			{
				ret = defaultString;
			}
		} 
		return ret;
	}
}
