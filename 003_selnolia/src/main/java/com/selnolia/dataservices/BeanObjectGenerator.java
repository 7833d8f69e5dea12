/*
 * Supplies the Java source text used to generate concrete data bean classes, each method returning
 * one fixed template string. Most templates carry ${...} tokens such as ${BIZOBJ}, ${PROPERTYNAME}
 * or ${ITEMNAME}, which this class never replaces itself. A generated file is assembled from a
 * file header (package and imports), one class header variant, per-property getter and setter
 * segments, the bean footer that closes the class and declares PACKAGE_NAME, and then the file
 * footer. The short methods at the end give naming parts and flags for this bean flavour: an empty
 * prefix, the Bean suffix and the base class names.
 */
package com.selnolia.dataservices;

/**
 * Bean flavour of the template set: isBeanObj reports true and both interface flags report false,
 * so these templates describe classes rather than interfaces.
 */
class BeanObjectGenerator extends AbstractBeanGenerator implements BeanObjectTemplates {

	/**
	 * The class Javadoc in this header needs ${BIZOBJ}, ${DATAOBJDESC}, ${DATAOBJACCESS} and
	 * ${DATAOBJVERSION}. The imports cover the types that the later segments refer to (Vector,
	 * ListIterator, DsElement, DsElementIterator, DsContext, DataServicesException).
	 */
	public String getFileHeaderSegment() {
		return
		"/**\n"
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
		+ " * <p><b>Access:</b> ${DATAOBJACCESS} * \n"
		+ " * @see <a href=\"{@docRoot}/../indexdocs/html/${BIZOBJ}Bean.html\">Business Object Definition</a>\n"
		+ " * \n" 
		+ " * <p><em>This file was automatically generated from the ${BIZOBJ}\n"
		+ " * data object by com.selnolia.dataservices.BeanGenerator\n" 
		+ " * Based on schema version ${DATAOBJVERSION}\n"
		+ " * Please do not modify this file directly.\n" 
		+ " * If you wish to modify or extend the behavior of this\n"
		+ " * class, please create a sub class.</em></p>\n" 
		+ " *\n" 
		+ " **/\n\n";
	}

	/**
	 * Header for a bean that wraps a single DsElement. The constructor passes the element to
	 * super, and getDsElementName returns the ${ELEMENT} name that the emitted Javadoc says the
	 * constructor checks. The class body is left open.
	 */
	public String getDsElementBeanHeaderSegment() {

		return
		"public class ${ELEMENT}Bean extends DsElementBean\n" 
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
	}

	/**
	 * Emits the closing brace of the class together with PACKAGE_NAME, so it must follow every
	 * member segment. The iterator segments refer to this constant, so a bean that contains them
	 * does not compile without this footer.
	 */
	public String getBeanFooterSegment() {
		return
		  "\n   /** \n"
		+ "    * For Internal use only \n" 
		+ "    **/\n"
		+ "   private static final String PACKAGE_NAME = \"com.selnolia.bean.simple\";\n"
		+ "}\n";
	}

	/**
	 * Emitted after the class has been closed: a comment block that holds the literal token $LOG$,
	 * which has no ${} form and is left as written.
	 */
	public String getFileFooterSegement() {

		return
		"/**\n" 
		+ " * $LOG$\n"
				+ " **/\n";
	}

	/**
	 * Javadoc that marks a method deprecated in favour of get${ITEMNAME}Iterator(). Its first line
	 * has no indent while its later lines do, so the caller controls where it starts.
	 */
	public String getDeprecatedVectorMethodMessage() {
		return
		"/** \n"
		+ "     * Provided for backwards compatability. Please\n"
		+ "     * use get${ITEMNAME}Iterator().\n"
		+ "     * @deprecated (For performance reason)\n" 
		+ "     **/\n";
	}

	/**
	 * ${ABSTRACT} is pasted directly before "class" and ${PARENT_ABSTRACT} directly before
	 * ${PARENTBIZOBJ}, with no space added. A non-empty ${ABSTRACT} therefore needs its own
	 * trailing space. Of the three constructors, the DsElement one declares no checked exception.
	 */
	public String getAbstractBizobjBeanHeaderSegment() {
		return 
		"public ${ABSTRACT}class Abstract${BIZOBJ}Bean extends ${PARENT_ABSTRACT}${PARENTBIZOBJ}\n" 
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
	}

	/**
	 * Concrete bean header that implements ${IACCINTERFACE} and forwards five constructors to
	 * super: none, DataBean, String recipe, DsElement, and DsElement with DsContext. Only the
	 * DsElement forms omit throws DataServicesException. getBizobjName returns the ${BIZOBJ}
	 * literal.
	 */
	public String getBizobjBeanHeaderSegement() {

		return 
		  "public ${ABSTRACT}class ${BIZOBJ}Bean extends ${PARENTBIZOBJ} implements ${IACCINTERFACE}\n"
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
	}

	/**
	 * Returns text identical, character for character, to getBizobjBeanHeaderSegement but kept as
	 * a separate literal. An edit to one does not reach the other, so update both if they are
	 * meant to stay the same.
	 */
	public String getBizobjBeanInheritHeaderSegement() {

		return 
		  "public ${ABSTRACT}class ${BIZOBJ}Bean extends ${PARENTBIZOBJ} implements ${IACCINTERFACE}\n"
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
	}

	/**
	 * List beans reuse the plain bizobj header, so they get the same constructors and
	 * ${IACCINTERFACE} clause, and any change to that template also changes list beans.
	 */
	public String getBizobjListBeanHeaderSegement() {
		return getBizobjBeanHeaderSegement(); 
	}

	public String getListGetterIteratorSegment() {
		return
	    " \n"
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
	}

	/**
	 * The generated getter returns null in three cases: no element named ${PROPERTYNAME}, zero
	 * current valid children, or a DataServicesException while counting. For example, an element
	 * that exists but has 0 valid children gives null rather than an empty ${PROPERTYNAME}Bean.
	 * Only a populated element is wrapped.
	 */
	public String getHeaderGetterSegment() {

		return
		"\n"
		+ "    /** \n"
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
	}

	/**
	 * add${PROPERTYNAME} takes an IData${PROPERTYNAME} and hands it straight to super.add. The
	 * generated method does no further work of its own.
	 */
	public String getHeaderSetterSegment() {

		return
		 "    /** \n"
		   + "     * Adds the IData${PROPERTYNAME} instance to associated it with \n"
		   + "     * this object instance. Once added, any operation on this instance will \n"
		   + "     * perform appropriate action in the associated ${PROPERTYNAME}Bean instance \n"
		   + "     * \n" + "     **/\n"
		   + "    public void add${PROPERTYNAME}(IData${PROPERTYNAME} bean)throws DataServicesException \n"
		   + "    {\n"
		   + "         super.add(bean);\n"
		   + "    }\n\n";
	}

	/**
	 * Because the emitted code can return null when the element is missing, ${DATATYPE} must be a
	 * reference type. A primitive type such as int would make the generated method fail to
	 * compile. Otherwise the value comes from the element's ${ACCESSOR} method.
	 */
	public String getDataGetterSegment() {
		return
		"\n"
	   +"   public ${DATATYPE} get${PROPERTYNAME}()\n"
	   +"   {\n"
	   +"       DsElement e = m_dsElement.getByName(\"${PROPERTYNAME}\");\n"
	   +"       if (e == null)\n"
	   +"       {\n"
	   +"           return (null);\n"
	   +"       }\n"
	   +"       return e.${ACCESSOR}();\n"
	   +"   }\n\n";
	}

	/**
	 * Has no placeholders, so every bean gets the same generateKeys, which only delegates to
	 * super. The emitted warning about calling restore() afterwards is part of the generated
	 * Javadoc.
	 */
	public String getKeyGetterSegment() {
		return
		"    /**\n"
	  + "     * Invoking this method will generate unique key for all data fields\n"
	  + "     * that are having key generator attached.\n"
	  + "     * <em>WARNING: Invoking {@link #restore()} after generateKeys()\n"
	  + "     *              invocation will result in undesirable effect.</em>\n"
	  + "     **/\n"
	  + "    public void generateKeys()throws DataServicesException \n"
	  + "    {\n"
	  + "        super.generateKeys();\n" 
	  + "    }\n\n";
	}

	/**
	 * Emits three list methods that all start from the element named ${PROPERTYNAME}. The indexed
	 * getter first checks 0 <= index < count and returns null if the index is out of range or
	 * counting throws. It then calls next() index+1 times; for index 2 that is three calls, which
	 * leaves itemEl on the third child. The getter's return type is ${ITEMNAME}Bean but it builds
	 * ${BASEITEMNAME}Bean, so the base bean must be that type or a subclass of it.
	 */
	public String getListGetterSegment() {

		return
		" \n"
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
	  + "        try\n" + "        {\n"
	  + "            return listEl.getCurrentNumValidChildren();\n"
	  + "        }\n" + "        catch(DataServicesException e)\n"
	  + "        {\n"
	  + "             return -1;\n"
	  + "        }\n" + "    }\n\n"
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
	}

	/**
	 * Top-level list variant with fixed method names (getCount, getVector, getIterator) instead of
	 * ${ITEMNAME}-based ones. Count again returns -1 on DataServicesException. Here the Vector
	 * method wraps children as ${ITEMNAME}Bean, not ${BASEITEMNAME}Bean.
	 */
	public String getTopLevelListGetterSegment() {
		return
		"\n"
	  + "    /** \n"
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
	}

	/**
	 * add${ITEMNAME} takes its parameter type from ${ITEMNAME} and, like the header setter,
	 * forwards straight to super.add.
	 */
	public String getListSetterSegment() {
		
		return
		" \n"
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
	}

	/**
	 * If ${PROPERTYNAME} is not found directly, the generated setter fetches the ${PARENTNAME}
	 * element, calls expand with m_dsContext and getOuterBean(), and only then looks the property
	 * up inside that parent. The second lookup depends on running after the expand. The value is
	 * finally written with the ${MUTATOR} method.
	 */
	public String getDataSetterSegment() {
		
		return
	    "\n"
	   +"   public void set${PROPERTYNAME}(${DATATYPE} value)throws DataServicesException \n"
	   +"   {\n"
	   +"       DsElement e = m_dsElement.getByName(\"${PROPERTYNAME}\");\n"
	   +"       if (e == null)\n"
	   +"       {\n"
	   +"           e = m_dsElement.getByName(\"${PARENTNAME}\");\n"
	   +"           e.expand(m_dsContext, getOuterBean());\n"
	   +"           e = e.getByName(\"${PROPERTYNAME}\");\n"
	   +"       }\n"
	   +"       e.${MUTATOR}(value);\n"
	   +"       return;\n"
	   +"   }\n\n";
	}

	/**
	 * Uses the same lookup-and-expand path as the normal setter but writes through
	 * setObjectValueDirect instead of ${MUTATOR}. The emitted Javadoc states that such a value is
	 * not kept by a persist operation. There is no ${MUTATOR} token in this template.
	 */
	public String getDataAllowTemporarySetterSegment() {
		
		return
		
	    "\n"
	   +"    /** \n"
	   +"     * Sets temporary value the to data field ${PROPERTYNAME}.\n"
	   +"     * This value will not be reflected if any persist operation is performed\n"
	   +"     * on the object instance \n"
	   +"     * \n"
	   +"     **/\n"
	   +"   public void setTemp${PROPERTYNAME}(${DATATYPE} value)throws DataServicesException \n"
	   +"   {\n"
	   +"       DsElement e = m_dsElement.getByName(\"${PROPERTYNAME}\");\n"
	   +"       if (e == null)\n"
	   +"       {\n"
	   +"           e = m_dsElement.getByName(\"${PARENTNAME}\");\n"
	   +"           e.expand(m_dsContext, getOuterBean());\n"
	   +"           e = e.getByName(\"${PROPERTYNAME}\");\n"
	   +"       }\n"
	   +"       e.setObjectValueDirect(value);\n"
	   +"       return;\n"
	   +"   }\n\n";
	}

	/**
	 * The empty string means bean classes receive no entitlement-check code from this template
	 * set.
	 */
	public String getEntitlementCheckSegment() {
		return "";
	}
	
	/**
	 * Appends "Bean.java" to the given name, for example "Order" gives "OrderBean.java". A null
	 * name is concatenated as "null" rather than rejected.
	 */
	public String getFileName(String objName) {
		return objName + "Bean.java";
	}
	/**
	 * The empty prefix means generated bean names start with the object name itself.
	 */
	public String getObjPrefix() {
		return "";
	}
	/**
	 * Suffix appended by getQualifiedName. It matches the "Bean" written after ${BIZOBJ} and
	 * ${ELEMENT} in the class headers.
	 */
	public String getObjSuffix() {
		return "Bean";
	}
	/**
	 * Base class name for single-object beans. Its class is imported by the file header.
	 */
	public String getBaseObjName() {
		return "DataBean";
	}
	/**
	 * Base class name for list beans. The file header also imports this type.
	 */
	public String getBaseListObjName() {
		return "DataListBean";
	}
	/**
	 * Marks this template set as producing beans.
	 */
	public boolean isBeanObj() {
		return true;
	}
	/**
	 * Reports false for the IRd interface flag.
	 */
	public boolean isIRdInterface() {
		return false;
	}
	/**
	 * Reports false for the IAcc interface flag, even though the bizobj headers emit an implements
	 * ${IACCINTERFACE} clause.
	 */
	public boolean isIAccInterface() {
		return false;
	}
	/**
	 * Prefix for IRd names. It is returned as a fixed value even though isIRdInterface is false.
	 */
	public String getIRdPrefix() {
		return "IRd";
	}
	/**
	 * File suffix returned for IRd names.
	 */
	public String getIRdSuffix() {
		return ".java";
	}
	/**
	 * Prefix for IAcc names. It is returned as a fixed value even though isIAccInterface is false.
	 */
	public String getIAccPrefix() {
		return "IAcc";
	}
	/**
	 * File suffix returned for IAcc names.
	 */
	public String getIAccSuffix() {
		return ".java";
	}
	/**
	 * Builds the class name by wrapping the name in getObjPrefix and getObjSuffix, for example
	 * "Order" gives "" + "Order" + "Bean" = "OrderBean".
	 */
	public String getQualifiedName(String name) {
		// A null name is returned as null instead of reaching the concatenation, which would
		// otherwise produce "nullBean".
		if(name == null) return null;
		return getObjPrefix()+name+getObjSuffix();
	}

}
