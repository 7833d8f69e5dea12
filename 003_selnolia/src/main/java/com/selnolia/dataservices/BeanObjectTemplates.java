/*
 * Holds Java source fragments for building bean classes in the com.selnolia.bean.simple package,
 * each marked with ${NAME} placeholders that must be filled in before the text is valid Java. A
 * generated file is assembled in a fixed order: FILE_HEADER_SEGMENT, one class header (element,
 * abstract or business object), any number of member segments, BEAN_FOOTER_SEGMENT, then
 * FILE_FOOTER_SEGMENT. The headers leave the class brace open and only the bean footer closes it.
 * The generated methods use m_dsElement, m_dsContext, getOuterBean(), add() and generateKeys(),
 * none of which any segment declares, so the chosen parent class has to supply them.
 */
package com.selnolia.dataservices;

public interface BeanObjectTemplates extends BeanIRdTemplates
{
    /**
     * Supplies the package line, the imports every member segment relies on, and the class
     * Javadoc, which is already closed, so a class header must come next. The ${DATAOBJACCESS}
     * line has no newline of its own, so the following " * " lands on the same line unless the
     * filled-in value ends with one.
     */
    public static final String FILE_HEADER_SEGMENT
        = "/**\n"
        + " * \n"
        + " *\n"
        + " **/\n"
        + "package com.selnolia.bean.simple;\n\n"
        + "import java.io.File;\n"
        + "import java.io.Reader;\n"
        + "import java.io.InputStream;\n"
        + "import java.math.BigDecimal;\n"
        + "import java.sql.Timestamp;\n"
        + "import java.util.Vector;\n"
        + "import java.util.ListIterator;\n"     
        + "import com.selnolia.dataservices.DataBeanIterator;\n"
        + "import com.selnolia.dataservices.BusinessObject;\n"
        + "import com.selnolia.dataservices.DsElement;\n"
        + "import com.selnolia.dataservices.DataListBean;\n"
        + "import com.selnolia.api.dataservices.IData;\n"
        + "import com.selnolia.dataservices.DataBean;\n"
        + "import com.selnolia.dataservices.DsElementIterator;\n"
        + "import com.selnolia.dataservices.DataObjectType;\n"
        + "import com.selnolia.api.dataservices.InvalidBizobjException;\n"
        + "import com.selnolia.api.dataservices.DataServicesException;\n"    
        + "import com.selnolia.api.exception.ICCException;\n"
        + "import com.selnolia.dataservices.DsContext;\n\n"

        + "/**\n"
        + " * Concrete implementation of the ${BIZOBJ} data object.\n"
        + " * ${DATAOBJDESC}\n"
        + " * \n"
        + " * <p><b>Access:</b> ${DATAOBJACCESS}"
        + " * \n" 
        + " * @see <a href=\"{@docRoot}/../indexdocs/html/${BIZOBJ}Bean.html\">Business Object Definition</a>\n"
        + " * \n"
        + " * <p><em>This file was automatically generated from the ${BIZOBJ}\n"
        + " * data object by com.selnolia.dataservices.BeanGenerator\n"
        + " * Based on schema version ${DATAOBJVERSION}\n"
        + " * Please do not modify this file directly.\n"
        + " * If you wish to modify or extend the behavior of this\n"
        + " * class, please create a sub class.</em></p>\n *\n **/\n\n";

   /**
    * Opens ${ELEMENT}Bean as a DsElementBean subclass whose only constructor forwards a DsElement
    * to super. getDsElementName returns the element name as a literal, so ${ELEMENT} must be
    * filled the same way in all three places it appears.
    */
   public static final String DSELEMENT_BEAN_HEADER_SEGMENT
         = "public class ${ELEMENT}Bean extends DsElementBean\n"
         + "{\n"
         + "    public ${ELEMENT}Bean(DsElement el)\n"
         + "    {\n"
         + "        super(el);\n"
         + "    }\n\n"

         + "    /**\n"
         + "     * For Internal use only \n"
         + "     * Implementing this method is required. It is used by\n"
         + "     * the construtor to verify that dselements are \n"
         + "     * of the proper type. It should return the name of \n"
         + "     * the expected dselement.\n"
         + "     **/\n"
         + "    public String getDsElementName()\n"
         + "    {\n"
         + "        return \"${ELEMENT}\";\n"
         + "    }\n\n";
         
    /**
     * Closes the class brace opened by a header segment and declares PACKAGE_NAME. The iterator
     * getters pass PACKAGE_NAME to getDataBeanIterator, so any class that includes them will not
     * compile without this footer. The literal matches the package line in FILE_HEADER_SEGMENT.
     */
    public static final String BEAN_FOOTER_SEGMENT
         = "\n   /** \n"
         + "    * For Internal use only \n"
         + "    **/\n"
         + "   private static final String PACKAGE_NAME = \"com.selnolia.bean.simple\";\n"
         + "}\n";
         
    /**
     * Emitted after the closing class brace, so it ends the file as a trailing comment that holds
     * the $LOG$ keyword.
     */
    public static final String FILE_FOOTER_SEGMENT
         = "/**\n"
         + " * $LOG$\n"
         + " **/\n";
    
    public static final String ENTITLEMENT_CHECK_SEGMENT
    	 = "";

	/**
	 * Placed through ${DEPRECATED_VECTOR_METHOD_MESSAGE} in LIST_GETTER_SEGMENT and
	 * TOP_LEVEL_LIST_GETTER_SEGMENT, where five spaces come before it, so it starts without its
	 * own indent. It carries its own ${ITEMNAME}, so it has to be inserted before ${ITEMNAME} is
	 * replaced; otherwise that placeholder stays in the generated Javadoc.
	 */
	public static final String DEPRECATED_VECTOR_METHOD_MESSAGE
		= "/** \n"
		+ "     * Provided for backwards compatability. Please\n"
		+ "     * use get${ITEMNAME}Iterator().\n"
		+ "     * @deprecated (For performance reason)\n"
		+ "     **/\n";
    ///////////////    ABSTRACT
    public static final String ABSTRACT_BIZOBJ_BEAN_HEADER_SEGMENT 
        = "public ${ABSTRACT}class Abstract${BIZOBJ}Bean extends ${PARENT_ABSTRACT}${PARENTBIZOBJ}\n"
        + "{\n"
        + "    /** \n"
        + "     * Default constructor \n"
        + "     **/\n"
        + "    public Abstract${BIZOBJ}Bean()\n"
        + "    throws DataServicesException \n"
        + "    {\n"
        + "        super();\n"
        + "    }\n\n"

        + "    /** \n"
        + "     * This constructor is provided for backwards compatability. Please\n"
        + "     * do not use this consrtuctor. \n"
        + "     **/\n"
        + "    protected Abstract${BIZOBJ}Bean(DataBean dataBean)\n"
        + "    throws DataServicesException \n"
        + "    {\n"
        + "        super(dataBean);\n"
        + "    }\n\n"

        + "    /** \n"
        + "     * This constructor is provided for backwards compatability. Please\n"
        + "     * do not use this consrtuctor. \n"
        + "     **/\n"
        + "    protected Abstract${BIZOBJ}Bean(DsElement dsElement)\n"
        + "    {\n"
        + "        super(dsElement);\n"
        + "    }\n\n"
     
        + "    /**\n"
        + "     * Provides a name identifying the bean type. \n"
        + "     **/\n"
        + "    public String getBizobjName()\n"
        + "    {\n"
        + "        return \"${BIZOBJ}\";\n"
        + "    }\n\n";
        
    /**
     * Opens ${BIZOBJ}Bean, extending ${PARENTBIZOBJ} and implementing ${IACCINTERFACE}. Five
     * constructors forward to super: no arguments, DataBean, recipe String, DsElement, and
     * DsElement with DsContext; the last one is public but marked deprecated. getBizobjName
     * returns ${BIZOBJ}, and the body stays open for the segments that follow.
     */
    public static final String BIZOBJ_BEAN_HEADER_SEGMENT 
        = "public ${ABSTRACT}class ${BIZOBJ}Bean extends ${PARENTBIZOBJ} implements ${IACCINTERFACE}\n"
        + "{\n"
        + "    /** \n"
        + "     * Default constructor \n"
        + "     **/\n"
        + "    public ${BIZOBJ}Bean()\n"
        + "    throws DataServicesException \n"
        + "    {\n"
        + "        super();\n"
        + "    }\n\n"

        + "    /** \n"
        + "     * This constructor is provided for backwards compatability. Please\n"
        + "     * do not use this consrtuctor. \n"
        + "     **/\n"
        + "    protected ${BIZOBJ}Bean(DataBean dataBean)\n"
        + "    throws DataServicesException \n"
        + "    {\n"
        + "        super(dataBean);\n"
        + "    }\n\n"

        + "    /** \n"
        + "     * Constructor bean with recipe other than default recipe.\n"
        + "     **/\n"
        + "    public ${BIZOBJ}Bean(String recipe)\n"
        + "    throws DataServicesException \n"
        + "    {\n"
        + "        super(recipe);\n"
        + "    }\n\n"

        + "    /** \n"
        + "     * This constructor is provided for backwards compatability. Please\n"
        + "     * do not use this consrtuctor. \n"
        + "     **/\n"
        + "    protected ${BIZOBJ}Bean(DsElement dsElement)\n"
        + "    {\n"
        + "        super(dsElement);\n"
        + "    }\n\n"

        + "    /** \n"
        + "     * This constructor is provided for optimization. Please\n"
        + "     * do not use this consrtuctor. \n"
        + "     * \n"
        + "     * @deprecated Use {@link #${BIZOBJ}Bean()} or {@link #${BIZOBJ}Bean(String)}\n"        
        + "     **/\n"
        + "   public ${BIZOBJ}Bean(DsElement dsElement, DsContext dsContext)\n"
        + "    {\n"
        + "        super(dsElement,dsContext);\n"
        + "    }\n\n"        

        + "    /**\n"
        + "     * For Internal use only \n"
        + "     * Implementing this method is required. It is used by\n"
        + "     * the construtor to verify that business objects are\n"
        + "     * of the proper type. It should return the name of\n"
        + "     * the expected business object.\n"
        + "     **/\n"
        + "    public  String getBizobjName()\n"
        + "    {\n"
            + "        return \"${BIZOBJ}\";\n"
            + "    }\n\n";

    public static final String LIST_GETTER_ITERATOR_SEGMENT
        = " \n"
	    + "    /** \n"
	    + "     * Gets the java.util.ListIterator for the list of ${ITEMNAME}Bean instance \n"
	    + "     * associated with this object instance \n"
	    + "     * \n"
        + "     * @return the java.util.ListIterator for the list of ${ITEMNAME}Bean \n"
        + "     * instance, otherwise null\n"
        + "     * \n"
        + "     * ${DEPRECATED_TOP_LEVEL_LIST_ITERATOR}"
	    + "     **/\n"
	    + "    public ListIterator get${ITEMNAME}Iterator()\n"
	    + "    {\n"
	    + "        DsElement listEl = m_dsElement.getByName(\"${PROPERTYNAME}\");\n"
        + "        return listEl.getDataBeanIterator(PACKAGE_NAME, this);\n"
	    + "    }\n\n";

    /**
     * The emitted getter returns null in three cases: the element is missing, it has zero valid
     * children, or counting its children throws DataServicesException. Only otherwise does it wrap
     * the element in a new ${PROPERTYNAME}Bean. For example, a header that was never expanded has
     * a count of 0, so the getter gives null rather than an empty bean.
     */
    public static final String HEADER_GETTER_SEGMENT
        = "\n    /** \n"
        + "     * Gets the ${PROPERTYNAME}Bean instance associated with \n"
        + "     * this object instance \n"
        + "     * \n"
        + "     * @return the number of ${PROPERTYNAME}Bean instance, otherwise null\n"
        + "     **/\n"
        + "    public ${PROPERTYNAME}Bean get${PROPERTYNAME}Bean()\n"
        + "    {\n"
        + "        DsElement itemEl = m_dsElement.getByName(\"${PROPERTYNAME}\");\n"
        + "        if( itemEl == null)\n"
        + "            return null;\n"
        + "        // handle unexpanded element\n"
        + "        try\n"
        + "        {\n"
        + "            if (itemEl.getCurrentNumValidChildren() == 0)\n"
        + "            {\n"
        + "                return null;\n"
        + "            }\n"
        + "        }\n"
        + "        catch(DataServicesException e)\n"
        + "        {\n"
        + "             return null;\n"
        + "        } \n"
        + "        return new ${PROPERTYNAME}Bean(itemEl);\n"
        + "    }\n\n";

    /**
     * The emitted add method takes an IData${PROPERTYNAME} and only passes it to the parent's add,
     * which decides where the object is stored.
     */
    public static final String HEADER_SETTER_SEGMENT
        = "    /** \n"
        + "     * Adds the IData${PROPERTYNAME} instance to associated it with \n"
        + "     * this object instance. Once added, any operation on this instance will \n"
        + "     * perform appropriate action in the associated ${PROPERTYNAME}Bean instance \n"
        + "     * \n"
        + "     **/\n"
        + "    public void add${PROPERTYNAME}(IData${PROPERTYNAME} bean)throws DataServicesException \n"
        + "    {\n"
        + "         super.add(bean);\n"
        + "    }\n\n";

    /**
     * ${ACCESSOR} names the DsElement method that reads the value. Because the getter returns null
     * when the field element is missing, ${DATATYPE} must be a reference type, or the generated
     * code will not compile.
     */
    public static final String DATA_GETTER_SEGMENT
        ="\n   public ${DATATYPE} get${PROPERTYNAME}()\n"
        +"   {\n"
        +"       DsElement e = m_dsElement.getByName(\"${PROPERTYNAME}\");\n"
        +"       if (e == null)\n"
        +"       {\n"
        +"           return (null);\n"
        +"       }\n"
        +"       return e.${ACCESSOR}();\n"
        +"   }\n\n";

    /**
     * Emits a public generateKeys that only delegates to the parent implementation and declares
     * DataServicesException.
     */
    public static final String KEY_GETTER_SEGMENT
        = "    /**\n"
        + "     * Invoking this method will generate unique key for all data fields\n"
        + "     * that are having key generator attached.\n"
        + "     * <em>WARNING: Invoking {@link #restore()} after generateKeys()\n"
        + "     *              invocation will result in undesirable effect.</em>\n"
        + "     **/\n"
        + "    public void generateKeys()throws DataServicesException \n"
        + "    {\n"
        + "        super.generateKeys();\n"
        + "    }\n\n";
         

    /**
     * Emits three methods for the list held under ${PROPERTYNAME}. The indexed getter returns null
     * for a negative index, for an index at or above the valid-child count, or when counting
     * fails. Otherwise it calls next() index+1 times: index 2 means three calls and the third
     * child. The count method returns -1 on DataServicesException, so callers can tell a failure
     * from an empty list (0). The Vector method wraps every child as ${BASEITEMNAME}Bean while the
     * indexed getter declares ${ITEMNAME}Bean, so the base type must be assignable to the item
     * type.
     */
    public static final String LIST_GETTER_SEGMENT
        = " \n"
        + "    /** \n"
        + "     * Gets the ${ITEMNAME}Bean instance  associated with \n"
        + "     * this object instance at given index \n"
        + "     * \n"
        + "     * @return the number of ${ITEMNAME}Bean instance, otherwise null\n"
        + "     * \n"
        + "     * @deprecated (For performance reason)\n"
        + "     **/\n"
        + "    public ${ITEMNAME}Bean get${ITEMNAME}Bean(int index)\n"
        + "    {\n"
        + "        DsElement listEl = m_dsElement.getByName(\"${PROPERTYNAME}\");\n"
        + "        try\n"
        + "        {\n"
        + "            if (index>=listEl.getCurrentNumValidChildren() || index<0)\n"
        + "                return null;\n"
        + "        }\n"
        + "        catch(DataServicesException e)\n"
        + "        {\n"
        + "             return null;\n"
        + "        } \n"
        + "        DsElementIterator iter = listEl.children(); \n"    
        + "        DsElement itemEl = null;\n"
        + "        for (int i = 0; i <= index; i++)\n"
        + "        {\n"
        + "              itemEl = iter.next();\n"
        + "        }\n"
        + "        return new ${BASEITEMNAME}Bean(itemEl);\n"
        + "    }\n\n"

        + "    /** \n"
        + "     * Gets the number of ${ITEMNAME}Bean instance associated with \n"
        + "     * this object instance \n"
        + "     * \n"
        + "     * @return the number of ${ITEMNAME}Bean instance associated \n"
        + "     * \n"
        + "     * ${DEPRECATED_TOP_LEVEL_LIST_COUNT}"
        + "     **/\n"
        + "    public int get${ITEMNAME}Count()\n"
        + "    {\n"
        + "        DsElement listEl = m_dsElement.getByName(\"${PROPERTYNAME}\");\n"
        + "        try\n"
        + "        {\n"
        + "            return listEl.getCurrentNumValidChildren();\n"
        + "        }\n"
        + "        catch(DataServicesException e)\n"
        + "        {\n"
        + "             return -1;\n"
        + "        }\n"
        + "    }\n\n"

        + "     ${DEPRECATED_VECTOR_METHOD_MESSAGE}"
        + "    public Vector get${ITEMNAME}Vector()\n"
        + "    {\n"
        + "        DsElement listEl = m_dsElement.getByName(\"${PROPERTYNAME}\");\n"
        + "        Vector vector = new Vector();\n"
        + "        for (DsElementIterator iter = listEl.children(); iter.hasNext(); )\n"
        + "        {\n"
        + "            DsElement itemEl = iter.next();\n"
        + "            vector.addElement(new ${BASEITEMNAME}Bean(itemEl));\n"
        + "        }\n"
        + "        return vector;\n"
        + "    }\n\n";

    /**
     * Same logic as LIST_GETTER_SEGMENT plus an iterator, but with fixed method names getCount,
     * getVector and getIterator. A class can therefore include this segment at most once, because
     * a second copy would declare duplicate methods. The count reflects whatever was restored, and
     * it is -1 when counting throws.
     */
    public static final String TOP_LEVEL_LIST_GETTER_SEGMENT
        = "\n    /** \n"
        + "     * Gets the number of ${PROPERTYNAME}Bean instance associated with \n"
        + "     * this object instance \n"
        + "     * The number will depend on DataContext setting, if DataContext \n"
        + "     * was used in restore operation\n"
        + "     * @see com.selnolia.api.dataservices.DataContext \n"
        + "     **/\n"
        + "    public int getCount()\n"
        + "    {\n"
        + "        DsElement listEl = m_dsElement.getByName(\"${PROPERTYNAME}\");\n"
        + "        try\n"
        + "        {\n"
        + "            return listEl.getCurrentNumValidChildren();\n"
        + "        }\n"
        + "        catch(DataServicesException e)\n"
        + "        {\n"
        + "             return -1;\n"
        + "        }\n"
        + "    }\n\n"

        + "     ${DEPRECATED_VECTOR_METHOD_MESSAGE}"
        + "    public Vector getVector()\n"
        + "    {\n"
        + "        DsElement listEl = m_dsElement.getByName(\"${PROPERTYNAME}\");\n"
        + "        Vector vector = new Vector();\n"
        + "        for (DsElementIterator iter = listEl.children(); iter.hasNext(); )\n"
        + "        {\n"
        + "            DsElement itemEl = iter.next();\n"
        + "            vector.addElement(new ${ITEMNAME}Bean(itemEl));\n"
        + "        }\n"
        + "        return vector;\n"
        + "    }\n"
        + "    /** \n"
        + "     * Gets the java.util.ListIterator for the list of ${PROPERTYNAME}Bean instance \n"
        + "     * associated with this object instance \n"
        + "     * \n"
        + "     * @return the java.util.ListIterator for the list of ${PROPERTYNAME}Bean \n"
        + "     * instance, otherwise null\n"
        + "     **/\n"
        + "    public ListIterator getIterator()\n"
        + "    {\n"
        + "        DsElement listEl = m_dsElement.getByName(\"${PROPERTYNAME}\");\n"
        + "        return listEl.getDataBeanIterator(PACKAGE_NAME, this);\n"
        + "    }\n\n";

    /**
     * The emitted add${ITEMNAME} takes an IData${ITEMNAME} and passes it unchanged to the parent's
     * add.
     */
    public static final String LIST_SETTER_SEGMENT
        = " \n"
        + "    /** \n"
        + "     * Adds the IData${PROPERTYNAME} instance to associated it with \n"
        + "     * this object instance. Once added, any operation on this instance will \n"
        + "     * perform appropriate action in the associated ${ITEMNAME}Bean instance \n"
        + "     * \n"
        + "     **/\n"
        + "    public void add${ITEMNAME}(IData${ITEMNAME} bean)throws DataServicesException \n"
        + "    {\n"
        + "         super.add(bean);\n"
        + "    }\n\n";

    /**
     * If the field element does not exist yet, the emitted setter fetches ${PARENTNAME}, expands
     * it with m_dsContext and getOuterBean(), and only then looks the field up again. Reversing
     * those steps would look it up before it exists. ${MUTATOR} names the DsElement method that
     * stores the value.
     */
    public static final String DATA_SETTER_SEGMENT
        = "\n   public void set${PROPERTYNAME}(${DATATYPE} value)throws DataServicesException \n"
        + "   {\n"
        + "       DsElement e = m_dsElement.getByName(\"${PROPERTYNAME}\");\n"
        + "       if (e == null)\n"
        + "       {\n"
        + "           e = m_dsElement.getByName(\"${PARENTNAME}\");\n"
        + "           e.expand(m_dsContext, getOuterBean());\n"
        + "           e = e.getByName(\"${PROPERTYNAME}\");\n"
        + "       }\n"
        + "       e.${MUTATOR}(value);\n"
        + "       return;\n"
        + "   }\n\n";

    /**
     * Finds or creates the field through the same expand path as DATA_SETTER_SEGMENT, but writes
     * with setObjectValueDirect instead of ${MUTATOR}. The generated Javadoc states that this
     * value is not carried into a persist operation.
     */
    public static final String DATA_ALLOW_TEMPORARY_SETTER_SEGMENT
        = "\n    /** \n"
        + "     * Sets temporary value the to data field ${PROPERTYNAME}.\n"
        + "     * This value will not be reflected if any persist operation is performed\n"
        + "     * on the object instance \n"
        + "     * \n"
        + "     **/\n"
        + "   public void setTemp${PROPERTYNAME}(${DATATYPE} value)throws DataServicesException \n"
        + "   {\n"
        + "       DsElement e = m_dsElement.getByName(\"${PROPERTYNAME}\");\n"
        + "       if (e == null)\n"
        + "       {\n"
        + "           e = m_dsElement.getByName(\"${PARENTNAME}\");\n"
        + "           e.expand(m_dsContext, getOuterBean());\n"
        + "           e = e.getByName(\"${PROPERTYNAME}\");\n"
        + "       }\n"
        + "       e.setObjectValueDirect(value);\n"
        + "       return;\n"
        + "   }\n\n";

}
