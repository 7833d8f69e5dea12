/*
 * Expands a configurator property reference into formatted text. The arguments are the property
 * name, an optional default string, an optional MessageFormat picture and an optional "false" flag
 * that turns off the model lookup. The name is first resolved against the current item or the
 * model, then looked up either as a state entry or as a property on a model object. The property's
 * type code selects a MessageFormat pattern, and when the property cannot be found or formatted
 * the default string is returned.
 */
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

public class PropertyExpander implements IExpansionHandler
{
    private static final Logger log = LogManager.getLogger(PropertyExpander.class);
    
    public PropertyExpander()
    {
    }
    
    @Override
    public String handle(IState iState, ArrayList args)
    {
        // Returned unchanged when no arguments are given.
        String ret = "";
		if ( args.size() > 0 )
		{
			ConfigState state = (ConfigState) iState;

			String propName = (String) args.get(0);
			String defaultString = "";
			String pictureString = null;
			boolean doModelLookup = true;
				
			IStateEntry se = null;
			IProperty prop = null;
			IItemBean curItem = (IItemBean)state.getCurrentObject();
	    
			   if (args.size() > 1)
		       		defaultString = (String) args.get(1);
	   
			   if (args.size() > 2)
		       		pictureString = (String) args.get(2);
			   // Only a fourth argument equal to "false", in any letter case, turns the model
			   // lookup off.
			   if (args.size() > 3){
		       		String test = (String) args.get(3);
		       		if (test.equalsIgnoreCase("false"))
		       			doModelLookup  = false;
	   			}

	   		   //handle relative property lookups
	   			if(propName.startsWith(".")){
	   				// Examples: ".color" on current item "M.Frame" becomes "M.Frame.color", and
	   				// "*.Frame.color" becomes the model's full name plus ".Frame.color". A "*."
	   				// name with no further dot is left unchanged, and a name without any dot is
	   				// looked up directly as a state entry on the current item.
	   				propName = curItem.getFullName()+propName;
	   			}else if (propName.startsWith("*.") && 
	   				(propName.indexOf(".",2) > 0))
	   			{
	   				//strip the model name from the 0 position to the first . and replace with the full model name.
	   				propName = state.getModel().getFullName() + propName.substring(1);	   			
	   			}else if(propName.indexOf('.') <= 0)
	   			{
	   				//unqualified name: look up the state entry on the current item
	   				se = state.getStateEntry(curItem.getFullName(), propName);
	   				
	   			}
			   // se can only be non-null here for names without a dot whose state entry was found
			   // on the current item.
			   if (se == null){
		   			if (doModelLookup){
						// Splits at the last dot, so "M.Frame.color" gives path "M.Frame" and name
						// "color". A name without a dot keeps the current item's full name as its
						// path.
						int idx = propName.lastIndexOf('.');
		   				String path = curItem.getFullName();
						String name = propName;
						if (idx >= 0){
							path = propName.substring(0,idx);
							name = propName.substring(idx+1);
						}
						// A SelnoliaException from getObject is ignored, leaving prop null so that
						// the state-entry fallback runs.
						try{
							IItemBean ib = state.getModel().getObject(path);
							if (ib != null)
								prop = ib.getProperties().get(name);
							
						}catch(SelnoliaException e){}
						if (prop == null){
							se =state.getStateEntry(propName);
							if ( se != null )
								prop = se.getProperty();
						}
					}
		   			else{
		   				se =state.getStateEntry(propName);
		   				if ( se != null )
		   					prop = se.getProperty();
		   			}
			   }else{
			   		prop = se.getProperty();
			   }
			   
			   if ( prop != null ) {  
			      try {

					 Object[] v = new Object[1];   

					 String fmtString = "{0}";

					 // MessageFormat receives this single value as argument {0}.
					 v[0]  = prop.getValue();
					
		             /********************************************************
		    			*  Builds the MessageFormat pattern for the property type:
		    			*	numeric values use the picture parameter if given,
		    			*	otherwise a default number pattern;
		    			*	dates use the picture parameter if given,
		    			*	otherwise the default date format;
		    			*	everything else is formatted as is.
		    		    **********************************************************/

		    		    switch ( prop.getType() ) {
		    			
		    			// When no picture is given, code 3 uses the integer number style;
		    			// otherwise the picture becomes the number subformat, e.g.
		    			// "{0,number,#,##0}".
		    			case 3:
		    		    	    if ( pictureString == null || pictureString.trim().length() == 0 ) {
		    		    	    	fmtString = "{0,number,integer}";
		    		    	    }
		    		    	    else {
		    		    	    	fmtString = "{0,number," + pictureString + "}" ;
		    		    	    }

		    		       break;   
		    				    
		    			case 1:
		    					
		    		    	     if ( pictureString == null || pictureString.trim().length() == 0 ) {
		    		    	     	  // The default pattern shows at most one decimal place, so
		    		    	     	  // 2.5 prints "2.5" and 3.0 prints "3".
		    		    	     	  fmtString = "{0,number,#.#}";
		    		    		 }
		    		    	     else {
		    		    	     	fmtString = "{0,number," + pictureString + "}" ;
		    		    	     }

		    			// Code 1 falls through to here after setting its pattern, and any other
		    			// code keeps "{0}".
		    			default:
		    				    break;
		    					
		    				// With a picture, it is used as the date subformat, e.g.
		    				// "{0,date,yyyy-MM-dd}"; without one, the default date style is used.
		    				case 6:

		    		    	    if ( pictureString == null || pictureString.trim().length() == 0 ) {
		    		    	    	fmtString = "{0,date}";
		    		    	    }
		    		    	    else {
		    		    	    	fmtString = "{0,date," + pictureString + "}" ;
		    		    	    }
		    		    }
					

						// A picture that is not a valid pattern, or a value the subformat cannot
						// handle, throws into the catch below.
						ret = java.text.MessageFormat.format(fmtString,v);
					} 
					catch ( Exception e ) {						
						log.error("Parse error formatting a message" + e.toString()); 
						// Writes to the state's log only when it has one; the default string is
						// returned either way.
						if ( state.getLog() != null )
							state.log(e.toString());							
						ret = defaultString;
					  	
					}	
				}
				 else {
				 	ret = defaultString;
				 }
		}
	   return ret;	
	}
}
