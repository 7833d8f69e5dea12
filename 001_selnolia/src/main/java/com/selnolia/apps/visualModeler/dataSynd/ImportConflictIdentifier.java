package com.selnolia.apps.visualModeler.dataSynd;

import com.selnolia.api.apps.visualModeler.IBizConfigList;
import com.selnolia.api.apps.visualModeler.IBizModel;
import com.selnolia.api.apps.visualModeler.IBizModelGroup;
import com.selnolia.api.apps.visualModeler.IBizProperty;
import com.selnolia.api.apps.visualModeler.IBizRule;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;

import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Identifies the conflicts with the items(nodes,list,props,rules) involved in the xml & existing items in application.
 * The results are returned in an ImportConflictInfo object.
 *
 */
public class ImportConflictIdentifier {
	
	private static final Logger log = LogManager.getLogger( ImportConflictIdentifier.class.getName() );
	/**Existing model group node to the item which is getting imported
	 */
    private IBizModelGroup m_importingMGnode = null;
    
    /**Flag to check if the path is valid (i.e. if path contains folder names which are not present in application)
     */
    private boolean m_mgPathExist = true;
    
    /**Root modelgroup
     */
    private IBizModelGroup rootMG = null;
    
    /**Flag to check if the current node(from xml) is ModelGroup or Model
     */
    boolean m_impMG;
    
    /**ImportConflictInfo Object used to maintain the conflicting items
     */
    private ImportConflictInfo conflicts = new ImportConflictInfo();
    
    /**Version of the xml
     */
    private int m_ixmlVersion;
    /**
     * Basic constructor
     */
    public ImportConflictIdentifier(){
       
        try {
			// If this lookup throws, rootMG stays null and is looked up again in identifyConflicts.
			this.rootMG = lookupRootModelGroup();
		} catch (ICCException e) {
			log.error("Unable to look up the root model group.", e);
		}
    }

    private static IBizModelGroup lookupRootModelGroup() throws ICCException {
        IBizModelGroup mg = (IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class);
        return (IBizModelGroup) mg.getRootModelGroup();
    }
    /**
	 * This method checks for the conflicts(Name conflicts) between Xml and items in import database
	 * and returns a structure containing the conflicting items 
	 *
     * @param root  The root node of the xml 
     * @param impMGId The ModelGroup id of the node which is getting imported (Node in the destination tree)
     * @param impType The type of import (1 - Import under selected folder , 0 - Import from root )
     * 
     * @return ImportConflictInfo object containing the conflicting items
     * @throws ICCException 
     */
    
    public ImportConflictInfo identifyConflicts(Element root,Long impMGId,int impType) throws ICCException {
    	
    	 log.info("BEGIN: Checking for conflicts in Importing.");
    	 if (this.rootMG == null) {
    		 this.rootMG = lookupRootModelGroup();
    	 }
    	 String version = root.getAttribute("version");
    	
    	if (dataSyndUtil.exist(version)){
    	     
        	 // A non-numeric version attribute throws NumberFormatException here. Any parsed value
        	 // other than 1 gets the scoped per-group lookups in checkChldItemsInConflict, while 1
        	 // always gets the wider find* lookups.
        	 this.m_ixmlVersion = new Integer(version).intValue();
    		 this.identifyConflictsInNewVersion(root,impMGId,impType);
    	}else{
    		 // Without a version attribute the xml is read in the old flat layout, and version 1
    		 // makes every property, list and rule check use findProperty, findList and findRule.
    		 this.m_ixmlVersion = 1;
    		 this.identifyConflictsInOldVersion(root,impMGId,impType);
    	}
    	 log.info("END: Checking for conflicts in Importing.");
    	// Conflicts build up in one field for the life of this object, so a second call returns
    	// the first import's conflicts as well. Use a new identifier for each import.
    	return conflicts;
    	 
    }
    
    /**
	 * This method checks for the conflicts(Name conflicts) between Xml(New Version)and items in import database
	 * and records the conflicting items 
	 *
     * @param root  The root node of the xml 
     * @param impMGId The ModelGroup id of the node which is getting imported (Node in the destination tree)
     * @param impType The type of import (1 - Import under selected folder , 0 - Import from root )
     * 
     * @throws ICCException 
     */
    private  void identifyConflictsInNewVersion(Element root,Long impMGId,int impType) throws ICCException {
    	
    	//Extracting the MODELGROUP and MODEL Child Nodes of the root.
    	//These models and modelgroups may use property, list and Rules and
    	//we have to check the constraints imposed by these items
    	NodeList nodelist = root.getChildNodes();
    	int size = nodelist.getLength();
    	Node node;
    	String xmlversion =  root.getAttribute("version");
    	for(int i =0;i<size;i++){
    		 node = nodelist.item(i);
   		 String tagName = node.getNodeName();
         if (tagName.equals("MODELGROUP")){
        	// m_impMG must be set before the checks run, because checkChldItemsInConflict only
        	// does the scoped property, list and rule checks while a MODELGROUP is being imported.
        	m_impMG = true;
        	defineImportingRootModelGroup((Element)node,impMGId,impType,xmlversion);
        	// defineImportingRootModelGroup has just set m_importingMGnode. If a PATH segment was
        	// missing, it holds the deepest group that was found and m_mgPathExist is false.
        	checkConflictsInXMLModelGroup((Element)node,m_importingMGnode,m_importingMGnode.getId(),true);
        	
         }else if (tagName.equals("MODEL")){
        	m_impMG = false; 
        	defineImportingRootModelGroup((Element)node,impMGId,impType,xmlversion);
        	checkConflictsInXMLModel((Element)node,m_importingMGnode.getId());
         
         }
    
    	}
    }
    
    
    /**
	 * This method checks for the conflicts(Name conflicts) between Xml(Old Version)and items in import database
	 * and records the conflicting items 
	 *
     * @param root  The root node of the xml 
     * @param impMGId The ModelGroup id of the node which is getting imported (Node in the destination tree)
     * @param impType The type of import (1 - Import under selected folder , 0 - Import from root )
     * 
     * @throws ICCException 
     */
    private  void identifyConflictsInOldVersion(Element root,Long impMGId,int impType) throws ICCException {
			
		
		if (impType == 0 ) { //if Import is from Root MG the import Model Group node is root MG.
	  		  m_importingMGnode = rootMG;
	  	
	  	}else { //else the Import Model Group node is the selected model group from the tree
	  		m_importingMGnode = (IBizModelGroup)OMWrapper.getObject(IBizModelGroup.class,impMGId);
	  	}
			
		
		NodeList nodelist = root.getChildNodes();
		int size = nodelist.getLength();
		Node node;
		String tagName;
		for(int i =0;i<size;i++){
			
			 node = nodelist.item(i);
			 tagName = node.getNodeName();
			 if(tagName.equals("PROPERTIES")){
				NodeList childNodelist =  ((Element)node).getElementsByTagName("PROPERTY");
				int chldsize = childNodelist.getLength();
				for(int j=0;j<chldsize;j++){
					Element childElem = (Element)childNodelist.item(j);
					// Old-version items are checked against the selected group id. Models are only
					// looked up when impMGId is not null.
					checkChldItemsInConflict(childElem,impMGId);
					
				}
			}else if(tagName.equals("LISTS")){
				NodeList childNodelist =  ((Element)node).getElementsByTagName("LIST");
				int chldsize = childNodelist.getLength();
				for(int j=0;j<chldsize;j++){
					Element childElem = (Element)childNodelist.item(j);
					checkChldItemsInConflict(childElem,impMGId);
					
				}
				
			}else if(tagName.equals("RULES")){
				NodeList childNodelist =  ((Element)node).getElementsByTagName("RULE");
				int chldsize = childNodelist.getLength();
				for(int j=0;j<chldsize;j++){
					Element childElem = (Element)childNodelist.item(j);
					checkChldItemsInConflict(childElem,impMGId);
					
				}
			}else if(tagName.equals("MODEL")){
				checkChldItemsInConflict((Element)node,impMGId);
			}
			
		}
		
    }
    /**
	 * This method recursively checks a ModelGroup node of the Xml and its children
	 * for conflicts(Name conflicts) with items in import database
	 *
     * @param node  The node in Xml being checked 
     * @param currentMG The ModelGroup under which the node is looked up
     * @param parentId The id of the parent item, or null if it does not exist in the application
     * @param xmlRootMG true if the node is the topmost ModelGroup of the Xml
     * 
     * @throws ICCException 
     */
  
    private void checkConflictsInXMLModelGroup(Element node,IBizModelGroup currentMG,Long parentId,boolean xmlRootMG) throws ICCException {
    	
    	// checkChldItemsInConflict reads m_importingMGnode, so the field is reset to this level's
    	// group on every recursive call.
    	m_importingMGnode = currentMG;
    	IBizModelGroup thisMG = currentMG;
 
    	Long thisItemId = null;
    	
    		// When the PATH does not exist in the application, only the direct children are
    		// checked, with a null parent. That leaves the unscoped checks for outside-tree or
    		// version-1 items, and models are skipped.
    		if (m_mgPathExist) {
    			//check for duplicates when not outside tree    		
    			Object id = checkChldItemsInConflict(node,parentId);
    			String nodeName = node.getNodeName();
    			if (nodeName.equals("MODELGROUP")){
    			if (id != null) {
    				thisMG = (IBizModelGroup)id;
    				m_importingMGnode = thisMG;
    				thisItemId = thisMG.getId();
    			}else{
    				// A group that is not found is new, so nothing under it can clash and its
    				// subtree is not walked. The topmost xml group is still walked, with a null
    				// parent id.
    				if (!xmlRootMG){
    					return;
    				}
    			}
    			}else {
    				if (id != null){
    					// For a MODEL, checkChldItemsInConflict returns the model's Long id, not
    					// the model object.
    					thisItemId = ((Long)id).longValue();
    				}
    			}
    			if(thisItemId != null || xmlRootMG){	
    	
    				NodeList childList = node.getChildNodes();
    				int size = childList.getLength();
    	   
    				for(int i =0;i<size;i++){
    					Node item = childList.item(i);
    					nodeName = item.getNodeName();
    					// Only element children are checked; text and comments are skipped.
    					if (item.getNodeType() == Node.ELEMENT_NODE) {
    						checkConflictsInXMLModelGroup((Element)item,thisMG,thisItemId,false);
    					}
    				}
    			}
    	
    	} else {
    	    	
    		NodeList childList = node.getChildNodes();
    		int size = childList.getLength();
    		for(int i =0;i<size;i++){
    		 
    			Node item = childList.item(i);
    			String nodeName = item.getNodeName();
    			if (!nodeName.equals("#text")) {
    				checkChldItemsInConflict((Element)item,null);
    			}
       
    		}  
    	}
    }
    

    /**
	 * This method checks a Model node of the Xml and its children
	 * for conflicts(Name conflicts) with items in import database
	 *
     * @param elem  The Model node in Xml being checked 
     * @param parentId The ModelGroup id under which the Model is imported
     * 
     * @throws ICCException 
     */
    
    private void checkConflictsInXMLModel(Element elem,Long parentId)  throws ICCException{
    	
    	if (m_mgPathExist){
    		
    		checkChldItemsInConflict(elem,parentId);
    		
    	}else{
    		
    		// With an unresolved path, the model's children get only the unscoped checks.
    		parentId = null;
    	}
    	
    	NodeList childNodes = elem.getChildNodes();
    	int size = childNodes.getLength();
    	
    	for(int i=0;i<size;i++){
    		
    		Node childItem = childNodes.item(i);
    		if (childItem.getNodeType() == Node.ELEMENT_NODE) {
    			checkChldItemsInConflict((Element)childItem,parentId);   			
    		}
    		
    	}

    	  	
    }
    
    /**
	 * This method checks for the conflicts(Name conflicts) between Xml and items in import database
	 * and records the conflicting items 
	 *
     * @param item  The item(node) in Xml for which the conflict is being checked 
     * @param parentId The id of the parent item, or null if it does not exist in the application
     * 
     * @return the matching ModelGroup, the id of the matching Model, or null
     * @throws ICCException 
     */
    
    private Object checkChldItemsInConflict(Element item,Long parentId) throws ICCException{
    	Object thisItemId = null;
    	
    	    	
    		String nodeName = item.getNodeName();
    		String itemName = item.getAttribute("NAME");
    		String defOutsideTree = item.getAttribute("DefinedOutsideTree");
    		if (defOutsideTree == null) defOutsideTree = "";
    		if (nodeName.equals("PROPERTY")){
    				if (dataSyndUtil.isUIProperty(itemName)){
    					return null;
    				}
    				//as outside tree items are being kept in topmost  modelgroup always
    				if  (!defOutsideTree.equals("true") && m_ixmlVersion != 1) 
    				{
    					if (m_impMG) {
    						if (parentId != null) {
    							IBizProperty prop = (IBizProperty)m_importingMGnode.findPropertyInThisModelGroup(itemName);
    							if (prop != null) {
    								String sourceType = item.getAttribute("TYPE");
    								String destType = prop.getPropertyTypeAsString();
    								// A property clashes only if its TYPE differs. The same name
    								// with the same type is not recorded. Lists and rules below
    								// clash on the name alone.
    								if (!sourceType.equals(destType)){
    									conflicts.addPropConflict(prop,sourceType);
    								}
    							}
    						}
    					}
    				} else {
    					IBizProperty prop = (IBizProperty)m_importingMGnode.findProperty(itemName);
    					if (prop != null){
    						String sourceType = item.getAttribute("TYPE");
    						String destType = prop.getPropertyTypeAsString();
    						if (!sourceType.equals(destType)){
    							conflicts.addPropConflict(prop,sourceType);
    						}
    					}
    				}
    		}else if (nodeName.equals("LIST")){
    				if  (!defOutsideTree.equals("true") && m_ixmlVersion != 1 ) {
    					if (m_impMG) {
    						if (parentId != null) {
    							IBizConfigList list = (IBizConfigList)m_importingMGnode.findListInThisModelGroup(itemName);
    							if (list != null){
    								conflicts.addListConflict(list);
    							}
    						}
    					}
    				} else {
    					IBizConfigList list = (IBizConfigList)m_importingMGnode.findList(itemName);
    					if(list != null){
    						conflicts.addListConflict(list);
    					} 
    				}
    		} else if (nodeName.equals("RULE")){
    				if  (!defOutsideTree.equals("true") && m_ixmlVersion != 1) {
    					if (m_impMG) {
    						if (parentId != null) {
    							IBizRule rule = (IBizRule)m_importingMGnode.findRuleInThisModelGroup(itemName);
    							if(rule != null){
    								conflicts.addRuleConflict(rule);
    							} 
    						}
    					}
    				} else {
    					IBizRule rule = (IBizRule)m_importingMGnode.findRule(itemName);
    					if(rule != null){
    						conflicts.addRuleConflict(rule);
    					} 
    				}
    		
    		} else if (nodeName.equalsIgnoreCase("MODEL")){
    				if (parentId != null){
    					thisItemId = m_importingMGnode.findModelInThisModelGroup(itemName);
    				
    				}
    				if (thisItemId != null){
    					IBizModel model = (IBizModel)thisItemId;
    					conflicts.addModelConflict(model);
    					// The caller needs the id of the model as a Long.
    					thisItemId = model.getId();
    				}
    		}else if (nodeName.equalsIgnoreCase("MODELGROUP")){
    				if (parentId != null){
    				String isRoot = item.getAttribute("ROOTMG");
    				// An xml group marked ROOTMG="true" matches the current group itself when that
    				// group's parent id is -1, instead of being looked up by name under it.
    				if (dataSyndUtil.exist(isRoot) && isRoot.equals("true") && ((m_importingMGnode.getParentId().longValue())== -1)){    							
    					thisItemId = m_importingMGnode;
    				}else{
    					thisItemId = m_importingMGnode.findModelGroup(itemName);
    				}
    			
    				
    				}
    	 	
    	}
    	// Returns an IBizModelGroup for MODELGROUP, a Long for MODEL, and null for everything else
    	// or when nothing matched.
    	return thisItemId;
    	
    }
 
    /**
	 * This method defines the Start(Parent) node of the Import.
	 *
     * @param elem  The MODELGROUP or MODEL node of the xml being imported
     * @param modelGroupKey The ModelGroup id of the node which is getting imported (Node in the destination tree)
     * @param importType The type of import (1 - Import under selected folder , 0 - Import from root )
     * @param version Xml version (New_Version / Old_Version)
     * 
     * @throws ICCException 
     */
    
    private void defineImportingRootModelGroup(Element elem,Long modelGroupKey,int importType, String version)  throws ICCException{
    	
    	 // Reset on every top-level node so that one node's unresolved path does not carry over to
    	 // the next.
    	 m_mgPathExist = true;
    	 
    	 StringTokenizer stpath;
    	 if(dataSyndUtil.exist(version)){
    		 String defOutsideTree = elem.getAttribute("DefinedOutsideTree");
    		 if (defOutsideTree == null) {
    			 defOutsideTree = "false";
    		  }
    		 
    		 // if Import From SelectedFolder
    		 // Path is not considered
    		 if (importType == 1 && !defOutsideTree.equals("true") ) {
    			 m_importingMGnode = (IBizModelGroup)OMWrapper.getObject(IBizModelGroup.class,modelGroupKey);
    		 }else {    //if Import from Root or item defined outside tree
    		 
    			 String path = elem.getAttribute("PATH");
				 //Getting the path from the node
    			 if (dataSyndUtil.exist(path)){ //Checking if path is Defined
    				 // The last PATH segment is the item itself, so only the segments before it
    				 // are walked from the root. For example, "A.B.C" walks A, then B. A path
    				 // without a dot, such as "C", resolves to the root group.
    				 int index = path.lastIndexOf(".");  					
    				 if (index != -1){ //Path is Defined	
    					 stpath = new StringTokenizer(path.substring(0,index),"."); 
    					 IBizModelGroup mg;
    					 m_importingMGnode = rootMG;
    					 while(stpath.hasMoreTokens()){
    						 mg = (IBizModelGroup)m_importingMGnode.findModelGroup(stpath.nextToken());
    						 if (mg != null) {
    							 m_importingMGnode = mg;   				 
    						 }else{
    							 // m_importingMGnode is left at the deepest group that was found,
    							 // and the caller still reads its id.
    							 m_mgPathExist = false;  //if Path is not in the application
    							 return;
    						 }
    					 }
    				 }else{
    					 m_importingMGnode = rootMG;
    				 }
    				 
    			 }else{ //Path is not defined
    				 
    				 m_importingMGnode = rootMG;
    			 }
    			 
    		 }
    	 }else{ //Old Version Import
    		 
    		 if (importType == 0) { //if Import is from Root MG
  	  		
    			 m_importingMGnode = rootMG;
  	
    		 }
    		 else m_importingMGnode = (IBizModelGroup)OMWrapper.getObject(IBizModelGroup.class,modelGroupKey);
    	 }
    	
}

    
}
