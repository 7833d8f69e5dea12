/*
 * Holds the source templates for each data object's read/write IAcc interface, with ${...}
 * placeholders such as ${BIZOBJ}, ${PROPERTYNAME}, ${ITEMNAME} and ${DATATYPE} that are filled per
 * object. Any constant redeclared here hides the BeanIRdTemplates constant of the same name when
 * read through this interface. Segments that add nothing to an interface are left empty, and the
 * setter templates declare abstract methods ending in semicolons.
 */
package com.selnolia.dataservices;

public interface BeanIAccTemplates
  extends BeanIRdTemplates
{
  /**
   * IData types used by the add templates need no import, because the IData interfaces are
   * generated into this same package.
   */
  String FILE_HEADER_SEGMENT =
    "/**\n" +
    " * Copyright (c) 1998-2003 Example Corp.  All rights reserved.\n" +
    " *\n" +
    " **/\n" +
    "package com.selnolia.bean.simple;\n" +
    "\n" +
    "import java.io.File;\n" +
    "import java.io.InputStream;\n" +
    "import java.io.Reader;\n" +
    "import java.math.BigDecimal;\n" +
    "import java.sql.Timestamp;\n" +
    "import java.util.ListIterator;\n" +
    "import com.selnolia.api.dataservices.IAccRoot;\n" +
    "import com.selnolia.api.dataservices.DataServicesException;\n" +
    "\n" +
    "/**\n" +
    " * Read/Write only interface to the ${BIZOBJ} data object.\n" + 
    " * ${DATAOBJDESC}\n" +
    " * \n" +
    " * <p><em>This file was automatically generated from the ${BIZOBJ}\n" +
    " * data object by com.selnolia.dataservices.BeanGenerator\n" +
    " * Please do not modify this file directly.\n" +
    " * If you wish to modify or extend the behavior of this\n" +
    " * class, please create a sub interface.</em></p>\n" +
    " **/\n" +
    "\n\n";

  /**
   * ${ELEMENT} names the interface itself, and the opened brace is closed by BEAN_FOOTER_SEGMENT.
   */
  String DSELEMENT_BEAN_HEADER_SEGMENT =
    "public interface ${ELEMENT} extends DsElementInterface\n" +
    "{\n\n";

  String BEAN_FOOTER_SEGMENT =
    "}\n";

  String FILE_FOOTER_SEGMENT =
    "/**\n" +
    " * $LOG$\n" +
    " **/\n";

  String KEY_GETTER_SEGMENT = 
    "    /**\n" +
    "     * Invoking this method will generate unique key for all data fields\n" +
    "     * that are having key generator attached.\n"+
    "     * WARNING: Invoking restore() after generateKeys() invocation will\n" +
    "     *          result in undesirable effect.\n" +
    "     **/" +
    "    public void generateKeys()throws DataServicesException;\n";

  /**
   * Pasted above the deprecated Vector getter, so it closes its own comment. ${ITEMNAME} names the
   * iterator method to use instead.
   */
  String DEPRECATED_VECTOR_METHOD_MESSAGE =
    "    /** \n" +
    "     * Provided for backwards compatability. Please\n" +
    "     * use get${ITEMNAME}Iterator().\n" +
    "     * @deprecated (For performance reason)\n" +
    "     **/\n";

  String ABSTRACT_BIZOBJ_BEAN_HEADER_SEGMENT =
    "public ${ABSTRACT}interface Abstract${BIZOBJ} extends ${PARENT_ABSTRACT}${PARENTBIZOBJ}\n" +
    "{\n\n";

  /**
   * Joins the read interface named by ${IRDINTERFACE} with IAccRoot. No space follows ${ABSTRACT},
   * so its value must carry its own trailing space.
   */
  String BIZOBJ_BEAN_HEADER_SEGMENT =
    "public ${ABSTRACT}interface ${BIZOBJ} extends ${IRDINTERFACE},IAccRoot\n" +
    "{\n\n";

  /**
   * Derived objects extend their parent interface and the read interface instead of naming
   * IAccRoot.
   */
  String BIZOBJ_BEAN_INHERIT_HEADER_SEGMENT =
    "public ${ABSTRACT}interface ${BIZOBJ} extends ${PARENTBIZOBJ},${IRDINTERFACE}\n" +
    "{\n\n";
  String LIST_GETTER_ITERATOR_SEGMENT =
    "";

  String HEADER_GETTER_SEGMENT =
    "";

  String DATA_GETTER_SEGMENT =
    "";

  /**
   * For PROPERTYNAME "Header" this declares addHeader(IDataHeader bean).
   */
  String HEADER_SETTER_SEGMENT =
"" +
" \n" +
"    /** \n" +
"     * Adds the IData${PROPERTYNAME} instance to associated it with \n" +
"     * this object instance. Once added, any operation on this instance will \n" +
"     * perform appropriate action in the associated IData${PROPERTYNAME} instance \n" +
"     * \n" +
"     **/\n" +
 "   public void add${PROPERTYNAME}(IData${PROPERTYNAME} bean)throws DataServicesException;\n\n";

  String LIST_GETTER_SEGMENT =
    "";

  /**
   * Takes the value of this interface's LIST_GETTER_SEGMENT, so top-level and nested list getters
   * produce the same text.
   */
  String TOP_LEVEL_LIST_GETTER_SEGMENT =
    LIST_GETTER_SEGMENT;

  String LIST_SETTER_SEGMENT =
"" +  
" \n" +
"    /** \n" +
"     * Adds the IData${ITEMNAME} instance to associated it with \n" +
"     * this object instance. Once added, any operation on this instance will \n" +
"     * perform appropriate action in the associated ${ITEMNAME}Bean instance \n" +
"     * \n" +
"     **/\n" +
"   public void add${ITEMNAME}(IData${ITEMNAME} bean)throws DataServicesException;\n\n";

  /**
   * ${DATATYPE} must resolve through java.lang or the file header imports (File, InputStream,
   * Reader, BigDecimal, Timestamp), or the generated interface will not compile.
   */
  String DATA_SETTER_SEGMENT =
"\n" +  
"   public void set${PROPERTYNAME}(${DATATYPE} value)throws DataServicesException;\n";

  /**
   * Declares setTemp${PROPERTYNAME} with the same ${DATATYPE} parameter as the regular setter.
   */
  String DATA_ALLOW_TEMPORARY_SETTER_SEGMENT =
" \n" +
"    /** \n" +
"     * Sets temporary value the to data field ${PROPERTYNAME}.\n" +
"     * This value will not be reflected if any persist operation is performed\n" +
"     * on the object instance \n" +
"     * \n" +
"     **/\n" +
"   public void setTemp${PROPERTYNAME}(${DATATYPE} value)throws DataServicesException;\n" +
"";
  
 
  String ENTITLEMENT_CHECK_SEGMENT =
    "";
      
  /**
   * Both generators here return null for null and otherwise wrap the name in their prefix and
   * suffix.
   */
  String getQualifiedName(String name);
  
}
