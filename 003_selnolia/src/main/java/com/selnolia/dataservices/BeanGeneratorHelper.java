/*
 * Generates Java bean source text for a data object by filling placeholder template segments from
 * BeanTemplates and printing them to a PrintWriter. Whenever a BeanGeneratorVisitor has been set,
 * each write method hands its values to the matching visitor call and skips the templates. A
 * caller is expected to write a file header, then a bean header, then element constants and
 * element methods, then the bean footer and file footer. The bean header resets a flag that limits
 * each bean to one generated-key getter, so it must come before that bean's element methods.
 */
package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsDataType;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * Holds one optional visitor and one per-bean flag, so a single instance should generate one bean
 * at a time.
 */
public class BeanGeneratorHelper {
    /**
     * When null, every write method uses BeanTemplates segments; once set, the same methods call
     * the visitor instead.
     */
    protected BeanGeneratorVisitor visitor;
    /**
     * Set after the first generated-key getter of a bean is emitted and cleared by
     * writeBizobjBeanHeader, so later generated-key fields of that bean get no second key getter.
     */
    protected boolean       m_generateKeyWritten = false;

    /**
     * Template path prints the footer segment unchanged, because it has no placeholders to fill.
     */
    public void writeFileFooter(PrintWriter pw, BeanTemplates beanTpl){
        if (visitor == null) {
            pw.print(beanTpl.getFileFooterSegement());
        }else {
            visitor.visitFileFooter(pw);
        }
        
    }

    /**
     * Fills ${BIZOBJ}, ${DATAOBJDESC}, ${DATAOBJACCESS} and ${DATAOBJVERSION} in that order,
     * defaulting a null description to a fixed sentence.
     */
    public void writeFileHeader(PrintWriter pw, BeanTemplates beanTpl, String bizObjName, String description, String access, float dataObjVersion){
        if (visitor == null) {
            String header = substitute(beanTpl.getFileHeaderSegment(), "${BIZOBJ}", bizObjName);                
            if (description == null) {
                description = "Description not available";
            }
            header = substitute(header,"${DATAOBJDESC}",description);
            // An access code of exactly "R" gets the read-only wording; any other code is echoed
            // with a legend, e.g. "RW" becomes "RW. (R=Read, W=Write, I=Insert, D-Delete)".
            if (access != null && access.equals("R")) {
                header = substitute(header,"${DATAOBJACCESS}","R.(Instances are read only. The persist data behind this \n *  object cannot be modified through this object.)</p>\n");
            }else {
                header = substitute(header,"${DATAOBJACCESS}",access+". (R=Read, W=Write, I=Insert, D-Delete)</p>\n");
            }
            header = substitute(header,"${DATAOBJVERSION}", String.valueOf(dataObjVersion));
            pw.print(header);
        }else {
            visitor.visitFileHeader(pw);
        }

    }
    /**
     * Chooses one of three header segments from the parent name and the top-level list flag, then
     * fills the abstract marker and the interface placeholders the template flags enable.
     */
    public void writeBizobjBeanHeader(PrintWriter pw, BeanTemplates beanTpl, String beanName, int dataObjType, boolean isTopLevelList, boolean isTopLevelListHeader, boolean isAbstract, String parentObjName){
        String header = null;
        // Resetting here starts each bean with no generated-key getter written;
        // writeElementMethods relies on this to emit at most one per bean.
        m_generateKeyWritten = false;
        if (visitor == null) {

            // With a parent and no top-level list, the bean extends the named parent through the
            // inherit header.
            if (parentObjName != null && !isTopLevelList) {
                header = substitute(beanTpl.getBizobjBeanInheritHeaderSegement(), "${BIZOBJ}", beanTpl.getObjPrefix()+beanName );
                header = substitute(header, "${PARENTBIZOBJ}", parentObjName);
            }else if(isTopLevelList){
                    if (parentObjName == null || "".equals(parentObjName.trim())) {
                        header = substitute(beanTpl.getBizobjListBeanHeaderSegement(), "${BIZOBJ}", beanTpl.getObjPrefix()+beanName );
                    }else {
                        header = substitute(beanTpl.getBizobjBeanInheritHeaderSegement(), "${BIZOBJ}", beanTpl.getObjPrefix()+beanName );
                    }
                    header = substitute(header, "${PARENTBIZOBJ}", parentObjName);
            }else{
                header = substitute(beanTpl.getBizobjBeanHeaderSegement(), "${BIZOBJ}", beanTpl.getObjPrefix()+beanName);
                header = substitute(header, "${PARENTBIZOBJ}", beanTpl.getBaseObjName());
            }
            
            // The trailing space in "abstract " keeps it apart from the following keyword in the
            // template.
            if (isAbstract) {
                header = substitute(header, "${ABSTRACT}", "abstract ");
            }else {
                header = substitute(header, "${ABSTRACT}", "");
            }

            // Replaces ${IRDINTERFACE} with the IRd prefix plus the bean name.
            if (beanTpl.isIAccInterface()) {
                header = substitute(header, "${IRDINTERFACE}", beanTpl.getIRdPrefix()+beanName);
            }

            // This branch runs before the isBeanObj branch, so if both flags are set,
            // ${IACCINTERFACE} gets the IAcc prefix and the later substitution finds nothing to
            // replace.
            if (beanTpl.isIDataInterface()) {
                header = substitute(header, "${IACCINTERFACE}", beanTpl.getIAccPrefix()+beanName);
                // Builds the interface list from the parent name, e.g. parent "Order" gives
                // "Order,IDataList" for a top-level list and "Order,IData" otherwise.
                if (isTopLevelList) {
                    if (parentObjName == null || parentObjName.equals("")) {
                        parentObjName = "IDataList";
                    }else {
                        parentObjName = parentObjName + ",IDataList" ;      
                    }
                        header = substitute(header, "${IDATAINTERFACE}", parentObjName);
                    
                }else{
                    if (parentObjName == null) {
                        parentObjName = "IData";
                    }else {
                        parentObjName = parentObjName + ",IData";
                    }
                    header = substitute(header, "${IDATAINTERFACE}", parentObjName);
                }
            }

            // Only has an effect when ${IACCINTERFACE} is still present, i.e. when the IData
            // branch above did not fill it.
            if (beanTpl.isBeanObj()) {
                header = substitute(header, "${IACCINTERFACE}", beanTpl.getIDataPrefix()+beanName);
            }

            pw.print(header);
        }else {
            // The visitor gets "abstract" with no trailing space, unlike the template path.
            String abs = null;
            if (isAbstract) {
                abs = "abstract";
            }else {
                abs = "";
            }
            // The visitor's parent is the given parent name with "Bean" appended, and null for
            // top-level lists or beans without a parent.
            String parentName = null;
            if (parentObjName != null && !isTopLevelList) {
                parentName = parentObjName+"Bean";
            }else {
                parentName = null;
            }
            visitor.visitBizObjBeanHeader(pw, beanName, parentName, abs );
        }
    }
    /**
     * Writes element constants.
     */
    public void writeStaticElementConstants(PrintWriter pw, BeanTemplates beanTpl,
        DataObject dataObject, float dataObjVersion) {
		// Walks the descriptors in order and emits one documented String constant per distinct
		// plain data field name.
		Vector descriptors = dataObject.getDescriptors();
		Enumeration enumElem = descriptors.elements();
		ArrayList dataFieldList = new ArrayList();
		
		while (enumElem.hasMoreElements()){
				DataMap dataMap = (DataMap)enumElem.nextElement();
				// Skips HEADER, LINK and LIST elements, and non-reference fields whose parent name
				// is not the same String reference as their original parent name.
				if (dataMap.getType() == DsDataType.HEADER || 
						dataMap.getType() == DsDataType.LINK ||
						dataMap.getType() == DsDataType.LIST || 
						(dataMap.getParentName() != dataMap.getOrgParentName() &&
						!dataMap.isReferenceField())){
					// process only data element
				}else if (dataFieldList.contains(dataMap.getName())){
					//ignore duplicate
				}else {
					// Records the name before printing so a later descriptor with the same name is
					// skipped; the lookup is a linear scan of the list.
					dataFieldList.add(dataMap.getName());
					pw.print("   /** \n");
					pw.print("    * Name of the data field property:"+dataMap.getName()+"\n");
					if (dataMap.getDescription() == null) {
						pw.print("    * Description not available\n");
					} else {
						pw.print("    * "+dataMap.getDescription()+"\n");
					}
					pw.print("    * This string constant can be used in dynamic query generation \n");
					pw.print("    * @see com.selnolia.api.dataservices.QueryHelper \n");
					pw.print("    **/ \n");
					// Emits e.g. public static final String ACCOUNT_ID="accountId"; where the
					// constant name comes from toUpperWithUnderScore and the value is the raw
					// field name.
					pw.print("   public static final String "+toUpperWithUnderScore(dataMap.getName())+"=\""+dataMap.getName()+"\";\n");
					pw.print("   \n");
				}
			}
    	
    }
    /**
     * Turns a camel-case name into an upper-case constant name by putting an underscore before
     * each capital after the first character, e.g. "accountId" becomes "ACCOUNT_ID" and "ABC"
     * becomes "A_B_C".
     */
    private String toUpperWithUnderScore(String s){
    	StringBuffer sbuf = new StringBuffer(s);
    	
    	if (s.length() == 0) return s;

		sbuf = new StringBuffer(s);
		// Starting at 1 keeps a leading capital from gaining a leading underscore.
		for (int ndx = 1; ndx < sbuf.length(); ndx++) {
			char c = sbuf.charAt(ndx);
			if (c >= 'A' && c <= 'Z') {
				// The extra increment steps past the character that moved right after the insert;
				// without it the same capital would be seen again and the loop would never end.
				sbuf.insert(ndx, '_');
				ndx++;
			}			
		}

		return sbuf.toString().toUpperCase();
    }
    /**
     * Emits the accessor methods for one descriptor: lists and headers go to their own writers,
     * and plain fields get a getter, optional setters, a one-time key getter and, for one case,
     * entitlement accessors. accessorList is supplied by the caller and keeps growing across
     * calls, so a name already in it raises an error.
     */
    public void writeElementMethods(PrintWriter pw, BeanTemplates beanTpl, HashMap joinKeyPairMap, DataMap dataMap, String parentObjName, float dataObjVersion, boolean isSqlDataObject, ArrayList accessorList) throws DataServicesException{
        String propertyName;
        String accessor;
        String mutator;
        String dataType;
        String methodStr=null;
        boolean suppressMethodsOnKeyField = false;
        
        // Non-reference fields whose parent name is not the same String reference as their
        // original parent name get no methods at all.
        if (!dataMap.isReferenceField() && dataMap.getParentName() != dataMap.getOrgParentName()) return;

        int elementType = dataMap.getType();

        // For data object versions below 5, only fields whose parent name equals parentObjName are
        // generated.
        if (dataObjVersion < 5&& !parentObjName.equals(dataMap.getParentName())) return;


        // Element type code 2 is routed to writeListGetter and type code 3 to writeHeaderGetter;
        // all other codes are treated as scalar fields.
        if (elementType == 2) {
            writeListGetter(pw, beanTpl, dataMap, false, dataObjVersion);
        }else if(elementType == 3){
            // reference fields without a linked data object get no header getter
            if (dataMap.isReferenceField() && dataMap.getLinkedDataObjectName() == null ) {

            }
            else {
                writeHeaderGetter(pw, beanTpl, dataMap, dataObjVersion);
            }
        }else{

            propertyName = capitalize(dataMap.getName());
            accessor = getAccessor(dataMap.getType());
            dataType = getJavaAccessorDataType(dataMap.getType());
            mutator = getMutator(dataMap.getType());

            // check to see if this field is a key field in a rd view and its references
            // in a parent object. If so we need to avoid doing methods for the field.
            if (joinKeyPairMap != null) {
                // Suppression applies only when the join map sends this field's name to the same
                // name and the field is a key; e.g. a map entry "id" to "id" on key field "id"
                // suppresses it, while "id" to "parentId" does not.
                String srcJoinFieldName = (String)joinKeyPairMap.get(dataMap.getName());    
                if (srcJoinFieldName != null && dataMap.isKey() && srcJoinFieldName.equals(dataMap.getName()) ) {
                    suppressMethodsOnKeyField = true;    
                }
            }

            if (visitor == null) {
                // The getter text is built even when suppressed, but it is printed only if
                // suppression is off.
                methodStr = substitute(beanTpl.getDataGetterSegment(), "${PROPERTYNAME}", propertyName);
                methodStr = substitute(methodStr, "${DATATYPE}", dataType);
                methodStr = substitute(methodStr, "${ACCESSOR}", accessor);
                if (!suppressMethodsOnKeyField) {
                    // check for duplicate accessor getters
                    if (beanTpl.isBeanObj() && accessorList.contains(dataMap.getName()) ) {
                        String[] args = {dataMap.getName(), dataMap.getParentName()};
                        throw new DataServicesException(
                            MessageFormat.format(DsUtil.getRBundle().getString("CMGT_DUPLICATE_DATA_FIELD_NOT_ALLOWED"), args)); 
                    }
                    
                    if (beanTpl.isBeanObj()) {
                        accessorList.add(dataMap.getName());
                    }
                    
                    // The Javadoc block is printed only when the getter segment is non-empty, so
                    // an empty segment produces no stray comment.
                    if (beanTpl.getDataGetterSegment() != null && 
                        beanTpl.getDataGetterSegment().length() > 0 ) 
                    {
                        pw.print(writeDsElementGetterMethodComment(dataMap));
                    }
                    pw.print(methodStr);
                }
            }else {
                visitor.visitDataGetter(pw, dataType, propertyName, accessor);
            }

            // A setter is generated for insertable fields and for generated keys, even if the
            // latter are not insertable.
            if (dataMap.insertOk() || dataMap.isGeneratedKey()) {
                // Mutator types differ from accessor types only for BLOB and CLOB, which take a
                // File instead of an InputStream or Reader.
                dataType = getJavaMutatorDataType(dataMap.getType());
                if (visitor == null) {

                    methodStr = substitute(beanTpl.getDataSetterSegment(), "${PROPERTYNAME}", propertyName);
                    methodStr = substitute(methodStr, "${PARENTNAME}", dataMap.getParentName());
                    methodStr = substitute(methodStr, "${DATATYPE}", dataType);
                    methodStr = substitute(methodStr, "${MUTATOR}", mutator);
                    if (!suppressMethodsOnKeyField) {
                        if (beanTpl.getDataSetterSegment() != null && 
                            beanTpl.getDataSetterSegment().length() > 0) 
                        {
                            pw.print(writeDsElementSetterMethodComment(dataMap));
                        }
                        pw.print(methodStr);
                    }
                }else {
                    visitor.visitDataSetter(pw, propertyName, dataType, dataMap.getParentName(), mutator);
                }
                // The key getter is emitted once per bean, for SQL data objects only, on the first
                // generated-key field that reaches this point.
                if (!m_generateKeyWritten && isSqlDataObject && dataMap.isGeneratedKey()) {
                    if (visitor == null) {
                        if (!suppressMethodsOnKeyField) {
                            pw.print(beanTpl.getKeyGetterSegment());
                        }
                    }else {
                          visitor.visitKeyGetter(pw);
                    }
                    // The flag is set even when output was suppressed, so a suppressed key field
                    // still uses up the bean's one key getter.
                    m_generateKeyWritten = true;
                }
            }
            
            // Only the template path emits the temporary setter; the visitor receives no call for
            // it.
            if (dataMap.isAllowSetTemporary()) {
                if (visitor == null) {
                    methodStr = substitute(beanTpl.getDataAllowTemporarySetterSegment(), "${PROPERTYNAME}", propertyName);
                    methodStr = substitute(methodStr, "${PARENTNAME}", dataMap.getParentName());
                    // dataType is the mutator type if the setter branch ran and the accessor type
                    // otherwise, e.g. a BLOB field gets File when insertable and InputStream when
                    // not.
                    methodStr = substitute(methodStr, "${DATATYPE}", dataType);
                    pw.print(methodStr);
                }
            }
            
            
            // Entitlement accessors are tied to the exact property "AccessKey" on the parent
            // "C3PrimaryRW".
            if (propertyName.equals("AccessKey") && parentObjName.equals("C3PrimaryRW")) {
                writeEntitlementAccessors(pw, beanTpl);        
            }



        }


    }
    
    /**
     * Writes the normal list methods first, then the top-level list segment, whose item name is
     * the property name with its last "List" removed, e.g. "orderList" gives "Order".
     */
    public void writeTopLevelListGetter(PrintWriter pw, BeanTemplates beanTpl, DataMap dataMap, boolean isTopLevelList, float dataObjVersion){
        String methodString;
        String propertyName = capitalize(dataMap.getName());
        String itemName = null;
        methodString = null;
        // An index of 0 (a name that is just "List") or -1 leaves the whole property name as the
        // item name.
        int ix = propertyName.lastIndexOf("List");
        writeListGetter(pw, beanTpl, dataMap, isTopLevelList, dataObjVersion);
        if (ix > 0) {
            itemName = propertyName.substring(0, ix);
        }else {
            itemName = propertyName;
        }
        methodString = substitute(beanTpl.getTopLevelListGetterSegment(), "${PROPERTYNAME}", propertyName);
        methodString = substitute(methodString, "${ITEMNAME}",itemName);
        methodString = substitute(methodString, "${DEPRECATED_VECTOR_METHOD_MESSAGE}", beanTpl.getDeprecatedVectorMethodMessage());
        // Runs after the deprecation message is inserted, so any ${ITEMNAME} that message brings
        // in is blanked out instead of being left in the output.
        methodString = substitute(methodString, "${ITEMNAME}", "");
        pw.print(methodString);
    }
    /**
     * Writes list getter, iterator and setter text, first named after a linked data object when
     * there is one, then named after the field itself. For "memberList" linked to
     * "SubscriberList", the first pass uses item "Subscriber" and the second uses item "member"
     * with base item "Subscriber".
     */
    public void writeListGetter(PrintWriter pw, BeanTemplates beanTpl, DataMap dataMap, boolean isTopLevelList, float dataObjVersion){
        String methodString;
        String itemName = null;
        String propertyName = capitalize(dataMap.getName());
        String baseName = null;
        int ix = propertyName.lastIndexOf("List");

        boolean isAddMethodForListWritten = false;

        // The first pass runs only when a linked data object exists and the field name does not
        // start with that object's name.
        itemName = propertyName;
        methodString = null;

        // if the list links to another data object, also generate methods named after that object
        if (dataMap.getLinkedDataObjectName() != null && !dataMap.getName().startsWith(dataMap.getLinkedDataObjectName()) ) {
            // The linked object's name with its last "List" removed becomes both item and base
            // name, e.g. "SubscriberList" gives "Subscriber".
            itemName = dataMap.getLinkedDataObjectName();    

            // generate the base object name ie; contact.xml List ( subscriber.xml) returns subcriber in the method
            int listIdx = itemName.lastIndexOf("List");    
            if (listIdx > 0) {
                itemName = itemName.substring(0, listIdx);
            }

            baseName = itemName;

            if (visitor == null) {
                methodString = substitute(beanTpl.getListGetterSegment(), "${PROPERTYNAME}", propertyName);
                if (isTopLevelList) {
                    methodString = substitute(methodString, "${DEPRECATED_TOP_LEVEL_LIST_ITERATOR}", "@deprecated (For architectural reason)  Use {@link #getIterator()} \n");    
                    methodString = substitute(methodString, "${DEPRECATED_TOP_LEVEL_LIST_COUNT}", "@deprecated (For architectural reason)  Use {@link #getCount()} \n");        
                }else {
                    methodString = substitute(methodString, "${DEPRECATED_TOP_LEVEL_LIST_ITERATOR}", "\n");    
                    methodString = substitute(methodString, "${DEPRECATED_TOP_LEVEL_LIST_COUNT}", "\n");
                }
                // ${ITEMNAME} is replaced again after the deprecation message goes in, so
                // placeholders that the message adds are filled too.
                methodString = substitute(methodString, "${ITEMNAME}", itemName);
                methodString = substitute(methodString, "${BASEITEMNAME}", baseName);
                methodString = substitute(methodString, "${DEPRECATED_VECTOR_METHOD_MESSAGE}", beanTpl.getDeprecatedVectorMethodMessage());
                methodString = substitute(methodString, "${ITEMNAME}", itemName);
                pw.print(methodString);

                // generate the list setter
                methodString = substitute(beanTpl.getListSetterSegment(), "${ITEMNAME}", itemName);
                pw.print(methodString);
                isAddMethodForListWritten = true;

            }else {
                visitor.visitListGetter(pw, itemName, propertyName, baseName,"");
            }

            if (visitor == null) {
                methodString = substitute(beanTpl.getListGetterIteratorSegment(), "${PROPERTYNAME}", propertyName);
                if (isTopLevelList) {
                    methodString = substitute(methodString, "${DEPRECATED_TOP_LEVEL_LIST_ITERATOR}", "@deprecated (For architectural reason)  Use {@link #getIterator()} \n");    
                    methodString = substitute(methodString, "${DEPRECATED_TOP_LEVEL_LIST_COUNT}", "@deprecated (For architectural reason)  Use {@link #getCount()} \n");        
                }else {
                    methodString = substitute(methodString, "${DEPRECATED_TOP_LEVEL_LIST_ITERATOR}", "\n");    
                    methodString = substitute(methodString, "${DEPRECATED_TOP_LEVEL_LIST_COUNT}", "\n");
                }
                methodString = substitute(methodString, "${ITEMNAME}", itemName);
                pw.print(methodString);
            }else {
                visitor.visitListGetterIterator(pw, itemName, propertyName);
            }
        }

        // Second pass: the item name starts as the capitalized property name with its last "List"
        // removed, e.g. "OrderList" gives "Order".
        if (ix > 0) {
            itemName = propertyName.substring(0, ix);
        }

        // For a linked list, the second-pass item name comes from the raw, uncapitalized field
        // name instead, so "memberList" gives "member".
        if (dataMap.getLinkedDataObjectName() != null && !dataMap.getName().startsWith(dataMap.getLinkedDataObjectName()) ) {
            itemName = dataMap.getName();
            ix = itemName.lastIndexOf("List");
            if (ix > 0) {
                itemName = itemName.substring(0, ix);
            }
        }

        // Base name is the field-derived item name unless the linked case below replaces it with
        // the stripped linked object name.
        baseName = itemName;

        if (visitor == null) {
            methodString = substitute(beanTpl.getListGetterSegment(), "${PROPERTYNAME}", propertyName);
            if (isTopLevelList) {
                methodString = substitute(methodString, "${DEPRECATED_TOP_LEVEL_LIST_ITERATOR}", "@deprecated (For architectural reason)  Use {@link #getIterator()} \n");    
                methodString = substitute(methodString, "${DEPRECATED_TOP_LEVEL_LIST_COUNT}", "@deprecated (For architectural reason)  Use {@link #getCount()} \n");        
            }else {
                methodString = substitute(methodString, "${DEPRECATED_TOP_LEVEL_LIST_ITERATOR}", "\n");    
                methodString = substitute(methodString, "${DEPRECATED_TOP_LEVEL_LIST_COUNT}", "\n");
            }
            methodString = substitute(methodString, "${ITEMNAME}", itemName);
            if (dataMap.getLinkedDataObjectName() != null && !dataMap.getName().startsWith(dataMap.getLinkedDataObjectName())){
                baseName = dataMap.getLinkedDataObjectName();    
                int idx = baseName.lastIndexOf("List");
                if (idx > 0) {
                    baseName = baseName.substring(0,idx);
                }
            }
            methodString = substitute(methodString, "${BASEITEMNAME}", baseName);
            if (isTopLevelList) {
                methodString = substitute(methodString, "${DEPRECATED_TOP_LEVEL_LIST_ITERATOR}", "@deprecated (For architectural reason)  Use {@link #getIterator()} \n");    
                methodString = substitute(methodString, "${DEPRECATED_TOP_LEVEL_LIST_COUNT}", "@deprecated (For architectural reason)  Use {@link #getCount()} \n");        
            }else {
                methodString = substitute(methodString, "${DEPRECATED_TOP_LEVEL_LIST_ITERATOR}", "\n");    
                methodString = substitute(methodString, "${DEPRECATED_TOP_LEVEL_LIST_COUNT}", "\n");
            }
            methodString = substitute(methodString, "${DEPRECATED_VECTOR_METHOD_MESSAGE}", beanTpl.getDeprecatedVectorMethodMessage());
            methodString = substitute(methodString, "${DEPRECATED_VECTOR_METHOD_MESSAGE}", beanTpl.getDeprecatedVectorMethodMessage());

            // A final ${ITEMNAME} pass fills placeholders added by the deprecation message.
            methodString = substitute(methodString, "${ITEMNAME}", itemName);
            pw.print(methodString);
        }else {
            visitor.visitListGetter(pw, itemName, propertyName, baseName,"");
        }


        if (visitor == null) {
            methodString = substitute(beanTpl.getListGetterIteratorSegment(), "${PROPERTYNAME}", propertyName); 
            methodString = substitute(methodString, "${ITEMNAME}", itemName);
            if (isTopLevelList) {
                methodString = substitute(methodString, "${DEPRECATED_TOP_LEVEL_LIST_ITERATOR}", "@deprecated (For architectural reason)  Use {@link #getIterator()} \n");    
                methodString = substitute(methodString, "${DEPRECATED_TOP_LEVEL_LIST_COUNT}", "@deprecated (For architectural reason)  Use {@link #getCount()} \n");        
            }else {
                methodString = substitute(methodString, "${DEPRECATED_TOP_LEVEL_LIST_ITERATOR}", "\n");    
                methodString = substitute(methodString, "${DEPRECATED_TOP_LEVEL_LIST_COUNT}", "\n");
            }
            pw.print(methodString);

            // The setter was already written in the first pass for linked lists, so only unlinked
            // lists get it here.
            if (!isAddMethodForListWritten) {
                methodString = substitute(beanTpl.getListSetterSegment(), "${ITEMNAME}", itemName);   
                pw.print(methodString);
            }
        }else {
            visitor.visitListGetterIterator(pw, itemName, propertyName);
        }
    }
    /**
     * Emits header getter and setter text for a single referenced object, named after the linked
     * object when the field name does not start with it. With linked name "ContactList" and field
     * "primary", the getter and setter use "Contact" and a second getter uses "ContactList".
     */
    public void writeHeaderGetter(PrintWriter pw, BeanTemplates beanTpl, DataMap dataMap, float dataObjVersion){
            String propertyName = capitalize(dataMap.getName());
            String methodString;
            int ix = 0;

            boolean isAddMethodForHeaderWritten = false;

            methodString = null;

            // if the reference links to another data object, name the methods after that object
            if (dataMap.getLinkedDataObjectName() != null && !dataMap.getName().startsWith(dataMap.getLinkedDataObjectName()) ) {

                // Replaces the capitalized field name with the linked object's name, then removes
                // its last "List".
                propertyName = dataMap.getLinkedDataObjectName();    

                // generate the base object name ie; contact.xml ref returns contact
                ix = propertyName.lastIndexOf("List");    
                if (ix > 0) {
                    propertyName = propertyName.substring(0, ix);
                }
            }

            // On the template path the setter is always written with the first getter, which sets
            // the flag checked further down.
            if (visitor == null) {
                methodString = substitute(beanTpl.getHeaderGetterSegment(), "${PROPERTYNAME}", propertyName);
                pw.print(methodString);

                methodString = substitute(beanTpl.getHeaderSetterSegment(), "${PROPERTYNAME}", propertyName);
                pw.print(methodString);
                isAddMethodForHeaderWritten = true;
            }else {
                visitor.visitHeaderGetter(pw, propertyName);
            }

            if (dataMap.getLinkedDataObjectName() != null && !dataMap.getName().startsWith(dataMap.getLinkedDataObjectName()) &&
                    !propertyName.equals(dataMap.getLinkedDataObjectName())) 
            {
                // generate header getter for object.xml names as well.
                propertyName = dataMap.getLinkedDataObjectName();
                // Runs only when stripping changed the name, so a linked name with no "List" never
                // gets a duplicate getter.
                if (visitor == null) {
                    methodString = substitute(beanTpl.getHeaderGetterSegment(), "${PROPERTYNAME}", propertyName);
                    pw.print(methodString);
                    if (!isAddMethodForHeaderWritten) {
                        methodString = substitute(beanTpl.getHeaderSetterSegment(), "${PROPERTYNAME}", propertyName);
                        pw.print(methodString);
                    }
                }else {
                    visitor.visitHeaderGetter(pw,propertyName);
                }
            }

    }

    /**
     * Prints the entitlement segment or calls the visitor; writeElementMethods calls it for one
     * specific property and parent pair.
     */
    public void writeEntitlementAccessors(PrintWriter pw, BeanTemplates beanTpl){
        if (visitor == null) {
            pw.print(beanTpl.getEntitlementCheckSegment());
        }else {
            visitor.visitEntitlementCheck(pw);
        }
    }
    /**
     * Closes the bean body; it should follow all element methods for that bean.
     */
    public void writeBeanFooter(PrintWriter pw, BeanTemplates beanTpl){
        if (visitor == null) {
            pw.print(beanTpl.getBeanFooterSegment());
        }else {
            visitor.visitBeanFooter(pw);
        }
    }

    /**
     * Loads the class by name and builds it with its no-argument constructor; when loading or
     * building fails, the stack trace is printed and the current visitor is kept.
     */
    public void setVisitorClassName( String className ){
        try {
            Class clz = Class.forName(className);
            // A class that does not implement BeanGeneratorVisitor fails this cast, and the
            // ClassCastException is not caught here.
            BeanGeneratorVisitor visitor = (BeanGeneratorVisitor)clz.newInstance();
            setVisitor(visitor);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passing null switches every write method back to template output.
     */
    public void setVisitor( BeanGeneratorVisitor visitor ){
        this.visitor = visitor;
    }
    /**
     * Replaces every non-overlapping occurrence of old, scanning left to right, e.g. "a${X}b${X}"
     * with "${X}" replaced by "1" gives "a1b1".
     */
    protected static String substitute(String source, String old, String newString) {
        StringBuffer buf = new StringBuffer();
        int toIndex;
        int fromIndex = 0;
        
        // The search resumes just past the last match, so text inserted by newString is never
        // searched again within this call.
        while ((toIndex = source.indexOf(old, fromIndex)) != -1) {
            if (fromIndex != toIndex) {
                buf.append(source.substring(fromIndex, toIndex));
            }
            
            buf.append(newString);
            // Skips past the whole placeholder before the next search; the same-index check above
            // avoids appending empty text for adjacent matches.
            fromIndex = toIndex + old.length();
        }

        // Appends the tail after the last match, or the whole source when there was no match.
        buf.append(source.substring(fromIndex));

        return buf.toString();
    }

    /**
     * Header variant that takes a raw segment: it has no access placeholder and turns a null
     * description into an empty string rather than the default sentence.
     */
    public void writeFileHeader(PrintWriter pw, String headerSegment, String bizObjName, String description, float dataObjVersion){
        if (visitor == null) {
            String header = substitute(headerSegment, "${BIZOBJ}", bizObjName);
            if (description == null) {
                description = "";
            }
            header = substitute(header,"${DATAOBJDESC}",description);
            header = substitute(header,"${DATAOBJVERSION}", String.valueOf(dataObjVersion));
            pw.print(header);
        }else {
            visitor.visitFileHeader(pw);
        }

    }

    /**
     * Footer variant that prints a segment given by the caller instead of one from BeanTemplates.
     */
    public void writeFileFooter(PrintWriter pw, String footerSegement){
        if (visitor == null) {
             pw.print(footerSegement);
        }else {
            visitor.visitFileFooter(pw);
        }

    }
    /**
     * Upper-cases only the first character, e.g. "orderList" gives "OrderList"; empty strings come
     * back unchanged.
     */
    public String capitalize(String s) {
        if( s.length() == 0 ) return s;
        if( s.length() == 1 ) return s.toUpperCase();
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /**
     * Builds the getter name of the value API from the trimmed type description; type code 5 maps
     * straight to getDateValue, and a code outside the DESCRIPTIONS array throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getAccessor(int datatype) {
        if (datatype == 5) return "getDateValue";
        return "get" + DsDataType.DESCRIPTIONS[datatype].trim() + "Value";
    }

    /**
     * Mirror of getAccessor for setter names, with type code 5 mapping to setDateValue.
     */
    public String getMutator(int datatype) {
        if (datatype == 5) return "setDateValue";
        return "set" + DsDataType.DESCRIPTIONS[datatype].trim() + "Value";
    }

    /**
     * Java return type for generated getters: date, decimal, BLOB and CLOB get Timestamp,
     * BigDecimal, InputStream and Reader, and every other type uses its trimmed description.
     */
    public String getJavaAccessorDataType(int datatype) {
        switch (datatype) {
            case DsDataType.DATE:
                return "Timestamp";
            case DsDataType.DECIMAL: 
            		return "BigDecimal";    
            case DsDataType.BLOB:
                return "InputStream";
            case DsDataType.CLOB:
                return "Reader";
            default:
                return DsDataType.DESCRIPTIONS[datatype].trim();
        }
    }

    /**
     * Java parameter type for generated setters; it differs from the accessor type only in giving
     * File for both BLOB and CLOB.
     */
    public String getJavaMutatorDataType(int datatype) {
        switch (datatype) {
            case DsDataType.DATE:
                return "Timestamp";
            case DsDataType.DECIMAL: 
            		return "BigDecimal";    
            case DsDataType.BLOB:
                return "File";
            case DsDataType.CLOB:
                return "File";
            default:
                return DsDataType.DESCRIPTIONS[datatype].trim();
        }
    }
    

    
    /**
     * Writes element level comment for setter method.
     */
    private String writeDsElementSetterMethodComment(DataMap dataMap ) {
    		// Opens the Javadoc with a leading newline so it starts on its own line after the
    		// preceding output.
    		String text = "\n   /**\n"+
    						"    * Sets the data field property "+dataMap.getName()+".\n";
    		return appendDsElementMethodComment(text, dataMap, true);
    }
    
    /**
     * Writes element level comment for getter method.
     */
    private String writeDsElementGetterMethodComment(DataMap dataMap ) {
		// Getter comments pass false, so lookup notes are never added to them.
		String text = "\n   /**\n"+
						"    * Gets the data field property "+dataMap.getName()+".\n";
		return appendDsElementMethodComment(text, dataMap, false);
    }
    
    /**
     * Appends comment to setter/getter method
     */
    private String appendDsElementMethodComment(String text, DataMap dataMap, boolean isSetterMethod ) {
    	// Builds the rest of the Javadoc: the description, lookup notes for setters only, then a
    	// paragraph with encryption, scale and mandatory flags.
    	if (dataMap.getDescription() == null) {
    		text += "    * Description not available\n";
    	}else {
    		text += "    * "+dataMap.getDescription()+"\n";
    	}
    	// The lookup-code note is added only for setters whose external lookup source element name
    	// is non-empty; that name forms the linked getter, e.g. "Status" gives {@link
    	// #getStatus()}.
    	if (dataMap.isLookUpCode() && isSetterMethod) {
    		String lookupName = dataMap.getExternalLookUpSourceElementName();
    		if (lookupName != null && lookupName.length() > 0) {
    			text += "    * <p><em>This is a lookup code. Setting this value will alter \n"+
					"    *  the value returned by {@link #get"+lookupName+"()}\n"+
					"    *  The value returned will be the lookup string mapping defined\n"+
					"    *  in CMGT_LOOKUPS table</em></p>\n    *\n"+
					"    *  @exception DataServicesException if the value is not mapped in the \n"+    					
					"    *  lookup(CMGT_LOOKUPS) table\n";
    		}
    	}
		
    	// The lookup-string note follows the same rule; a field flagged as both lookup code and
    	// lookup string gets both notes.
    	if (dataMap.isLookUpString() && isSetterMethod) {
    		String lookupName = dataMap.getExternalLookUpSourceElementName();
    		if (lookupName != null && lookupName.length() > 0) {
    			text += "    * <p><em>This is a lookup string. Setting this value will alter \n"+    					
    					"    *  the value returned by {@link #get"+lookupName+"()}</em></p>\n"+
    					"    *  The value returned will be the lookup code mapping defined\n"+
						"    *  in CMGT_LOOKUPS table</em></p>\n    *\n"+
						"    *  @exception DataServicesException if the value is not mapped in the \n"+    					
						"    *  lookup(CMGT_LOOKUPS) table\n";    					
    		}
    	}
		
		// The paragraph always holds the mandatory or optional line, so it is never empty.
		text += "    * <p>\n";
			
    	if (dataMap.isOneWayEncrypted()) {
    		text += "    * <em>Encryption: 1-Way</em>\n";
    	}
    	if (dataMap.isTwoWayEncrypted()) {
			text += "    * <em>Encryption: 2-Way</em>\n";
    	}
    	// Scale is listed only when positive; a scale of 0 prints nothing.
    	if (dataMap.getScale() > 0) {
			text += "    * <em>Scale:"+dataMap.getScale()+"</em>\n";
    	}
    	if (dataMap.isMandatory()) {
    		text += "    * <em>Mandatory/Optional: Mandatory</em>\n";
    	}else {
    		text += "    * <em>Mandatory/Optional: Optional</em>\n";
    	}
    	
    	text += "    * </p>\n";
    	// The closing marker has no trailing newline because the method template is printed right
    	// after it.
    	text += "    **/";
    	
    	return text;
    }
	
}
