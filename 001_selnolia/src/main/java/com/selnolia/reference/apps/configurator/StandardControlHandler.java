/*
 * Turns a configurator HTTP request into option picks and item updates. handleSelnoliaRequest
 * passes every parameter name to handleStandardPicks, which fills the picks map with quantities
 * keyed by item id, and afterwards hands all names to handleExtensions. Each extension method
 * checks the name's prefix itself and acts only on its own parameters: file lists, timestamped
 * notes and uploaded-file lists are written as newline-joined text to an option item's UEV
 * selection, and set_ and gzip_ parameters create or update typed properties. Item ids are parsed
 * from parameter names, so a non-numeric id throws NumberFormatException.
 */
package com.selnolia.reference.apps.configurator;

import com.selnolia.api.apps.configurator.IControlHandler;
import com.selnolia.api.apps.configurator.IItemBean;
import com.selnolia.api.apps.configurator.IModelBean;
import com.selnolia.api.apps.configurator.IOptionClassBean;
import com.selnolia.api.apps.configurator.IOptionItemBean;
import com.selnolia.api.appservices.productService.util.ProdMgrUtils;
import com.selnolia.api.appservices.rulesEngine.IProperty;
import com.selnolia.api.appservices.rulesEngine.IPropertyList;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.apps.configurator.model.ConfigProperty;
import com.selnolia.appservices.rulesEngine.ListType;
import com.selnolia.base64.Base64;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StandardControlHandler implements IControlHandler
{
    private static final Logger log = LogManager.getLogger(StandardControlHandler.class);

	/**
	 * Both lifecycle hooks do nothing in this handler.
	 */
	public void initializeControl(IModelBean model, IOptionClassBean control){}
	public void resetControl(IModelBean model, IOptionClassBean ocb){}
	
	protected String formatTS(Timestamp ts)
	{
		// Maps a null timestamp to an empty string instead of passing it to ProdMgrUtils.
		if ( ts == null )
			return "";
		else
			return ProdMgrUtils.formatTS(ts);
	}

	/**
	 * Decodes a gzip_ parameter value: MIME Base64, then gzip if the bytes start with the gzip
	 * header, then Java deserialization of a single String. Any failure is logged and yields null.
	 */
	private static String decodeStringObject(String encoded)
	{
		try
		{
			byte[] bytes = java.util.Base64.getMimeDecoder().decode(encoded);
			InputStream in = new ByteArrayInputStream(bytes);
			// Checks for the two gzip magic bytes, so a value that was serialized without
			// compression is read directly.
			if (bytes.length >= 2 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b)
				in = new GZIPInputStream(in);
			ObjectInputStream ois = new ObjectInputStream(in) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException
				{
					// Only java.lang.String is resolved, and any other class in the stream throws
					// InvalidClassException, so readObject can only return a String or fail.
					if (!String.class.getName().equals(desc.getName()))
						throw new InvalidClassException(desc.getName(), "unexpected type");
					return super.resolveClass(desc);
				}
				@Override
				protected Class<?> resolveProxyClass(String[] interfaces)
					throws IOException, ClassNotFoundException
				{
					// Dynamic proxy classes are always rejected.
					throw new InvalidClassException("proxy", "unexpected type");
				}
			};
			try
			{
				return (String) ois.readObject();
			}
			finally
			{
				ois.close();
			}
		}
		catch (Exception e)
		{
			log.error("Error decoding parameter value: " + e.toString());
			return null;
		}
	}
	protected void processSetExtension(IModelBean mBean,
	SelnoliaRequest request, String parmName)
	throws SelnoliaException
	{
		// Expected form is prefix_type_property, e.g. "set_int_12.width" or "set_string_color".
		// The name must contain a second underscore, or the substring call throws.
		if (parmName.startsWith("set_") || parmName.startsWith("gzip_")){
			String[] values = request.getParameterValues(parmName);

			if (values.length > 0){
				int idx1 = parmName.indexOf("_");
				int idx2 = parmName.indexOf("_",idx1+1);


				// For "set_int_12.width" this gives type "int" and fullPropertyName "12.width".
				String type = parmName.substring(idx1+1,idx2);
				String fullPropertyName = parmName.substring(idx2+1);

				int idSeperatorIdx = fullPropertyName.lastIndexOf(".");
				String propertyName = null;
				IItemBean item = null;

				ConfigProperty newProp =  null;
				// Only the first value is used, except for lists, which take every value.
				String value = values[0];

				// A failed decode turns value into null, which is then passed on as it is.
				if (parmName.startsWith("gzip_"))
					value = decodeStringObject(value);


				// "12.width" targets the item with id 12 and property "width"; a name without a
				// dot targets the model bean itself.
				if (idSeperatorIdx > 0){
					String id = fullPropertyName.substring(0,idSeperatorIdx);
					propertyName = fullPropertyName.substring(idSeperatorIdx+1);
					item = mBean.getObject(Integer.parseInt(id));
				}else{
					propertyName = fullPropertyName;
					item = mBean;
				}

				// Each recognised type builds a global property with its own type code (string 0,
				// numeric 1, list 2, int 3, long 4); any other type leaves newProp null and
				// nothing is set.
				if (type.equals("string")){
					newProp =  new ConfigProperty(propertyName,value, 0);
					newProp.setScope("global");

				}else if (type.equals("int")){
					// A value that does not parse as a number throws NumberFormatException here,
					// before the item is touched.
					newProp =  new ConfigProperty(propertyName,
						new Integer(value), 3);
					newProp.setScope("global");

				}else if (type.equals("long")){
					newProp =  new ConfigProperty(propertyName,
						new Long(value), 4);
					newProp.setScope("global");

				}else if (type.equals("numeric")){
					newProp =  new ConfigProperty(propertyName,
						new Double(value), 1);
					newProp.setScope("global");

				}else if (type.equals("list")){
					// The first value starts the list and the remaining values are appended in
					// request order.
					ListType aList = new ListType("dummy",value);
					for (int i = 1; i < values.length;i++){
						aList.addListValue(values[i]);
					}

					newProp =  new ConfigProperty(propertyName,
						aList, 2);
					newProp.setScope("global");
				}

				if (item != null && newProp != null){
					IPropertyList props = item.getProperties();

					// An existing property is updated by converting the value according to the
					// existing property's type code; only codes 0, 1 and 3 are handled, so
					// existing properties with other codes stay unchanged and newProp is
					// discarded.
					if (props.exist(propertyName)){				
						IProperty prop = props.get(propertyName);
						switch(prop.getType()){
							case 0:
								item.set(propertyName,value);
								break;
							case 1:
								item.set(propertyName,Double.parseDouble(value));
								break;
							case 3:
								item.set(propertyName,Integer.parseInt(value));
								break;
						}

					}else{
						// A property that did not exist before is marked transient before it is
						// added to the item.
						newProp.setTransient();
						item.set(newProp);

					}
				}
			}
		}
	}
	/**
	 * Merges the currentUevFile_<id> and uploadUevFile_<id> values into the option item's UEV
	 * selection, one entry per line.
	 */
	protected void processFileListExtension(IModelBean mBean,
		SelnoliaRequest request, String parmName)
		throws SelnoliaException
	{
	   StringBuffer notes = new StringBuffer();
	   int added = 0;
	   HashMap fileProcessed = new HashMap();
	   if (parmName.startsWith("currentUevFile") || parmName.startsWith("uploadUevFile")){
			// We have a bean id, make sure that we haven't 
			// already processed any
			int idx = parmName.indexOf("_");
			// The id is the text after the first underscore, so "uploadUevFile_42" targets item
			// 42.
			int id = Integer.parseInt(parmName.substring(idx+1));
			Integer fileId = new Integer(id);
			
			if ( fileProcessed.get(fileId) == null )
			{
				// We have not already processed, put the id in the hashmap
				fileProcessed.put(fileId,parmName);
				IItemBean item = null;	
				if ( ( item = mBean.getObject(id)) != null){
					IOptionItemBean ib = (IOptionItemBean)item;
					// Both parameter lists are read whatever the triggering name is, so the same
					// result is produced from either name.
					for (int i=0; i < 2; i++){
						String[] values = null;
						if (i==0){
							values = request.getParameterValues("currentUevFile_" + id);
						}else{
							values = request.getParameterValues("uploadUevFile_" + id);
						}
						for (int j=0; values != null && j < values.length;j++){
						   String curValue = values[j].trim();
						   if ( curValue.length() > 0 && !curValue.equalsIgnoreCase("None") )
						   {
								String oldValue = ib.getUEVSelection();
								String addValue = null;
					
								if ( oldValue.trim().equalsIgnoreCase("none") )
									oldValue = "";

								if (!values[j].startsWith("file://") && !values[j].startsWith("http://"))
									addValue = "file://"+values[j];
								else
									addValue = values[j];
								// added counts kept entries, so every entry after the first one is
								// preceded by a newline.
								if ( added++ == 0 )
								{
									notes.append(addValue);
								}
								else
								{
									notes.append("\n").append(addValue);
								}
						   }
						}
					}
					// Replaces the previous selection completely with the rebuilt list.
					ib.setUEVSelection(notes.toString());
				}
	
			}
	   }

	}
	/**
	 * Rebuilds an option item's UEV notes from the currentUevMessage_<id> lines, kept as they are,
	 * followed by new addUevMessage_<id> lines, which are stamped with time and user.
	 */
	protected void processNotesExtension(IModelBean mBean,
		SelnoliaRequest request, String parmName)
		throws SelnoliaException
	{
	   StringBuffer notes = new StringBuffer();
	   int added = 0;
	   HashMap notesProcessed = new HashMap();
	   if (parmName.startsWith("currentUevMessage") || parmName.startsWith("addUevMessage")){
			// We have a bean id, make sure that we haven't 
			// already processed any
			int idx = parmName.indexOf("_");
			int id = Integer.parseInt(parmName.substring(idx+1));
			Integer noteId = new Integer(id);
			
			if ( notesProcessed.get(noteId) == null )
			{
				// We have not already processed, put the id in the hashmap
				notesProcessed.put(noteId,parmName);
				IItemBean item = null;	
				if ( ( item = mBean.getObject(id)) != null){
					IOptionItemBean ib = (IOptionItemBean)item;
					String[] values = request.getParameterValues("currentUevMessage_" + id);
					
					long curTime = System.currentTimeMillis();
					Timestamp t = new Timestamp(curTime);
					// One timestamp is taken per call and shared by every note added in it.
					String timeString = formatTS(t);
					String addValue = null;
					
					int i;
					
					// Existing notes are trimmed and kept; empty lines and "none" in any letter
					// case are dropped.
					for (i=0; values != null && i < values.length;i++){
						addValue = values[i].trim();
						
						if ( addValue.length() > 0 && !addValue.equalsIgnoreCase("none") )
							if ( added++ == 0 ) {
								notes.append(addValue);
							} else {
								notes.append("\n").append(addValue);
							}

					}

					values = request.getParameterValues("addUevMessage_" + id);
					
					for (i=0; values != null && i < values.length;i++){
						String curValue = values[i].trim();
						if ( curValue.length() > 0 && !curValue.equalsIgnoreCase("None") )
						{
							SelnoliaAppEnv.getCurrentSession();
							// A new note "check size" becomes "<formatted time>:<user full
							// name>:check size".
							addValue = timeString + ":" + User.getCurrentUser().getUserFullName() + 
								":" + curValue;
							if ( added++ == 0 ) {
								notes.append(addValue);
							} else {
								notes.append("\n").append(addValue);
							}
						}

					}
					
					ib.setUEVSelection(notes.toString());
				}
	
			}
	   }

	}	
	/**
	 * Builds an option item's file list from the currentFileUploads_<id> values and the
	 * semicolon-separated newFileUploads_<id> string, without repeated entries.
	 */
	protected void processFileUploadExtensions(IModelBean mBean,
		SelnoliaRequest request, String parmName)
		throws SelnoliaException
	{
	   StringBuffer files = null;

	   int added = 0;
	   HashMap filesProcessed = new HashMap();
	   HashSet URIsProcessed = new HashSet();
	   if (parmName.startsWith("currentFileUploads") || parmName.startsWith("newFileUploads")){
			log.debug("!!!! Processing parameter " + parmName);
			files = new StringBuffer();
			// We have a bean id, make sure that we haven't 
			// already processed any
			int idx = parmName.indexOf("_");
			int id = Integer.parseInt(parmName.substring(idx+1));
			Integer fileId = new Integer(id);
			
			if ( filesProcessed.get(fileId) == null )
			{
				// We have not already processed, put the id in the hashmap
				filesProcessed.put(fileId,parmName);
				IItemBean item = null;	
				if ( ( item = mBean.getObject(id)) != null){
					IOptionItemBean ib = (IOptionItemBean)item;

					String curValue;
					String addValue;

					log.debug("Getting values for parameter currentFileUploads_" + id);
					String[] values = request.getParameterValues("currentFileUploads_" + id);

					for (int i = 0; values != null && i < values.length; i++) {
						
						addValue = values[i].trim();
						if (addValue.length() > 0 && !addValue.equalsIgnoreCase("none")) {
							// Records every kept current entry so that the same URI in the new
							// list is skipped.
							URIsProcessed.add(addValue);
							if (added++ == 0) {
								files.append(addValue);
							} else {
								files.append("\n").append(addValue);
							}

						}
					}

					log.debug("Done currentFileUploads_ part: files value is " + files);

					
					String newFileList = request.getParameter("newFileUploads_" + id);

					// A missing newFileUploads_ parameter is treated as an empty list.
					StringTokenizer strtok = new StringTokenizer(newFileList == null ? "" : newFileList, ";");
					while (strtok.hasMoreTokens()) {
					    curValue = strtok.nextToken();
					
						if ( curValue.length() > 0 && !curValue.equalsIgnoreCase("None") )
						{
							addValue = curValue;
							
							// Example: current ["a"] and new "a;b;b" produce "a\nb".
							if (!URIsProcessed.contains(addValue)) {
								log.debug("Adding " + addValue);
								URIsProcessed.add(addValue);
								if ( added++ == 0 ) {
									files.append(addValue);
								}
								else {
									files.append("\n").append(addValue);
								}
							}
					   }
					}
					
					
					log.debug("Final value of files for option item " + id + " is " + files);
		
					// The joined list replaces the item's previous UEV selection.
					ib.setUEVSelection(files.toString());
				}
	
			}
	   }
	}
	
    // Handles a single request parameter: uev*, qtyselect*, originalQty:<id> or control<id>
    public void handleStandardPicks(IModelBean model,
		    					SelnoliaRequest request,
	    					 	Map picks,
		    					String name) throws SelnoliaException
    {
    	request.getParameterNames();
    	// clearcontrol names a control id whose selection is reset to "none"; when it is absent,
    	// -1 matches no control.
    	String clearRequest = request.getParameter("clearcontrol");
    	int clearId = -1;
    	if (clearRequest != null && clearRequest.length() > 0){
    		clearId = Integer.parseInt(clearRequest);
    	}

    	if (name.startsWith("uev")){
				String[] values = request.getParameterValues(name);
				// Stores only the first value of each uev parameter, under the parameter name.
				picks.put(name,values[0]);

    	}else if (name.startsWith("qtyselect")){
			
 		// Each value is an item id whose new quantity is in quantity<id> and whose prior quantity,
 		// if any, is in originalQty:<id>.
 		String[] values = request.getParameterValues(name);
 		for (int i = 0; i < values.length; i++) {
			String item = values[i];

    		String quantityString = request.getParameter("quantity" + item);
    		String oldValue = request.getParameter("originalQty:" + item);

		   	// A pick is recorded only for a positive quantity that is either new or differs from
		   	// the original as trimmed text, so original "2" with quantity "2" adds nothing and
		   	// with "3" adds 3.
		   	if (quantityString != null && !quantityString.trim().equals("") ) {
			   	  Integer quantity = new Integer(quantityString.trim());
			   	  // if there was no original quantity this is an item being
			   	  // placed into the config for the first time
			   	  if (oldValue != null && !oldValue.trim().equals("")){
			   	  	if (!oldValue.trim().equals(quantityString.trim()) &&
			   	  		quantity.intValue() > 0)
  			   	  		picks.put(item,quantity);
			   	  }else{

			   	  	if (quantity.intValue() > 0)
  			   	  		picks.put(item,quantity);
			   	  }
				}
			}
    	} else if (name.startsWith("originalQty:")) {
			// picks a changed quantity for items already in the model

			String oldValue = request.getParameter(name);
			// 12 is the length of "originalQty:", so "originalQty:57" gives item id "57".
			String itemIdStr = name.substring(12);
			String newValue = request.getParameter("quantity" + itemIdStr);
			int id = Integer.parseInt(itemIdStr);
			// A missing originalQty value with a non-empty quantity throws NullPointerException on
			// the trim.
			if (newValue != null && !newValue.trim().equals("") && !oldValue.trim().equals(newValue.trim()))
	   		{
	   			model.getParentObject(id);
				picks.put(itemIdStr,new Integer(newValue.trim()));
	   		}
    	}else if (name.startsWith("childprops:")){
    	}else if (name.startsWith("childbom:")){    	
    	}else if (name.startsWith("control")){    	
    		// "control7" gives control id 7; the remaining text must be numeric.
    		String controlIdString = name.substring("control".length());
    	
    		int controlId = Integer.parseInt(controlIdString);

 		String[] values = request.getParameterValues(name);
	    	// A cleared control records -1 under "<id>none" and ignores the submitted values.
	    	if (controlId == clearId)
	    	{
			String noneControl =  name.substring("control".length()) + "none";	   	
			picks.put(noneControl,new Integer(-1));
	    	}else{

			
	     		for (int i = 0; i < values.length; i++) {
				    if (values[i].equals("none")){
					String noneControl =  name.substring("control".length()) + "none";	   	
					picks.put(noneControl,new Integer(-1));
				    }else if (values[i].length() > 4)
				    {
					// Values of four characters or fewer are ignored; for longer ones, the text
					// after the first four characters is the item id, e.g. "abcd42" gives "42".
					String item = values[i].substring(4);
					
						String quantityString = request.getParameter("quantity" + item);

						if (quantityString != null && !quantityString.trim().equals("") ) {
							Integer quantity = new Integer(quantityString.trim());
					      	picks.put(item,quantity);
					    } else {
							// -2 marks an item that was chosen without a quantity field.
							picks.put(item,new Integer(-2));
					    }
				            }
		        	}
	    	   }
	    	}

	 
    }


	
	protected void handleExtensions(IModelBean model, SelnoliaRequest request, Map picks) 
	throws SelnoliaException
	{

		Enumeration names = request.getParameterNames();

		while (names.hasMoreElements()) 
		{
			String name = (String)names.nextElement();
			
			// All four processors receive every name; each one checks its own prefix, so at most
			// the matching one acts.
			processFileListExtension(model,request,name);
			processNotesExtension(model,request,name);
			processFileUploadExtensions(model,request,name);
			processSetExtension(model,request,name);
			
		}
	}
    @Override
    public void handleSelnoliaRequest(IModelBean model,
    	SelnoliaRequest request,
    	Map picks)  throws SelnoliaException
    {
		Enumeration names = request.getParameterNames();

		while (names.hasMoreElements()) {
	
			String name = (String)names.nextElement();
			handleStandardPicks(model,request,picks,name);
	    }

		// Extensions run only after all standard picks have been collected from the full parameter
		// list.
		handleExtensions(model,request,picks);
     }
}
