/*
 * Holds the source-text fragments from which read-only IRd interfaces are built: a file header
 * with package, imports and javadoc, interface headers for the different kinds of object, getter
 * and permission-check declarations, and footers. The fragments carry ${NAME} placeholders such as
 * ${BIZOBJ}, ${PROPERTYNAME}, ${ITEMNAME} and ${DATATYPE} that must be replaced before the text is
 * valid Java. Each header segment opens a brace that only BEAN_FOOTER_SEGMENT closes, so every
 * header must be paired with exactly one bean footer. The setter and key segments are empty, so
 * read-only interfaces receive getters and permission checks only.
 */
package com.selnolia.dataservices;

/**
 * Templates for the IRd read only interfaces for data bean objects.
 *
 **/
public interface BeanIRdTemplates extends BeanTemplates
{

    //
    // Methods defined in the super interface...
    //
    public String getQualifiedName(String name);


    /**
     * The header ends with the interface's javadoc but no declaration, so one of the header
     * segments must follow it directly. ${BIZOBJ} appears twice and ${DATAOBJDESC} once. The
     * imports cover types such as BigDecimal, Timestamp and ListIterator that the getter segments
     * can name.
     */
    final static String FILE_HEADER_SEGMENT =
        "/**\n" +
        " * Copyright (c) 1998-2003 Examplesoft.  All rights reserved.\n" +
        " *\n" +
        " **/\n" +
        "package com.selnolia.bean.simple;\n" +
        "\n" +
        "import java.io.File;\n" +
        "import java.io.Reader;\n" +
        "import java.io.InputStream;\n" +
        "import java.math.BigDecimal;\n" +
        "import java.sql.Timestamp;\n" +
        "import java.util.ListIterator;\n" +
        "import com.selnolia.api.dataservices.IRdRoot;\n" +
        "\n" +
        "/**\n" +
        " * Read only interface to the ${BIZOBJ} data object.\n" +
        " * ${DATAOBJDESC}\n" +
        " * \n" +
        " * <p><em>This file was automatically generated from the ${BIZOBJ}\n" +
        " * data Object by {@link com.selnolia.dataservices.BeanGenerator}\n" +
        " * Please do not modify this file directly.\n" +
        " * If you wish to modify or extend the behavior of this\n" +
        " * interface, please create a sub interface.</em></p>\n" +
        " **/\n\n";


    /**
     * Unlike the bizobj headers, this header has no ${ABSTRACT} slot, and ${ELEMENT} is the only
     * placeholder it uses.
     */
    final static String DSELEMENT_BEAN_HEADER_SEGMENT =
        "public interface ${ELEMENT} extends DsElementInterface\n" +
        "{\n";

    final static String BEAN_FOOTER_SEGMENT =
        "}\n";

    /**
     * $LOG$ has a single dollar sign and no braces, so it is not in the ${...} placeholder form
     * used by every other segment.
     */
    final static String FILE_FOOTER_SEGMENT =
        "/**\n" +
        " * $LOG$\n" +
        " **/\n";

    /**
     * Four permission checks are declared as bodiless interface methods. isWriteable is marked as
     * a deprecated alias pointing to isWritable, so both names stay available to callers of the
     * generated interface.
     */
    final static String ENTITLEMENT_CHECK_SEGMENT =
        "  \n" +
        "    /** \n" +
        "     * Determines if current session user has write permission \n" +
        "     * on this object instance\n" +
        "     * \n" +
        "     * @return true if current session user has write permission \n" +
        "     *               on this object instance, false otherwise \n" +
        "     **/\n" +
        "    public boolean isWritable();\n" +
        "\n" +
        "    /**\n" +
        "     * Determines if current session user has write permission \n" +
        "     * on this object instance\n" +
        "     * Handle misspelling in case users follow spelling \n" +
        "     * in AccessControlAdapter.java.\n" +
        "     * \n" +
        "     * @return true if current session user has write permission \n" +
        "     *               on this object instance, false otherwise \n" +
        "     * \n" +
        "     * @deprecated Use {@link #isWritable()}\n" +
        "     **/\n" +
        "    public boolean isWriteable();\n" +
        "\n" +
        "    /** \n" +
        "     * Determines if current session user has insert permission \n" +
        "     * on this object instance \n" +
        "     * \n" +
        "     * @return true if current session user has insert permission \n" +
        "     *               on this object instance, false otherwise \n" +
        "     **/\n" +
        "    public boolean isInsertable();\n" +
        "\n" +
        "    /** \n" +
        "     * Determines if current session user has delete permission \n" +
        "     * on this object instance \n" +
        "     * \n" +
        "     * @return true if current session user has delete permission \n" +
        "     *               on this object instance, false otherwise \n" +
        "     **/\n" +
        "    public boolean isDeletable();\n" +
        "\n";

    /**
     * ${ABSTRACT} is followed directly by "interface", so a non-empty value must carry its own
     * trailing space, as in "abstract ". ${PARENT_ABSTRACT} is joined directly to the parent name,
     * so "Abstract" plus "Order" gives "AbstractOrder".
     */
    final static String ABSTRACT_BIZOBJ_BEAN_HEADER_SEGMENT =
        "public ${ABSTRACT}interface ${BIZOBJ} extends ${PARENT_ABSTRACT}${PARENTBIZOBJ}\n" +
        "{\n" +
        "\n";

    /**
     * The list header has no extends clause, unlike the other bizobj headers, which extend IRdRoot
     * or ${PARENTBIZOBJ}.
     */
    final static String BIZOBJ_LIST_BEAN_HEADER_SEGMENT =
        "public ${ABSTRACT}interface ${BIZOBJ}\n" +
        "{\n" +
        "\n";

    /**
     * Root interfaces extend IRdRoot, which the file header imports, so this segment depends on
     * FILE_HEADER_SEGMENT being emitted before it.
     */
    final static String BIZOBJ_BEAN_HEADER_SEGMENT =
        "public ${ABSTRACT}interface ${BIZOBJ} extends IRdRoot\n" +
        "{\n" +
        "\n";

    final static String BIZOBJ_BEAN_INHERIT_HEADER_SEGMENT =
        "public ${ABSTRACT}interface ${BIZOBJ} extends ${PARENTBIZOBJ}\n" +
        "{\n" +
        "\n";

    final static String LIST_GETTER_ITERATOR_SEGMENT =
        "\n" +
        "    /** \n" +
        "     * Gets the java.util.ListIterator for the list of ${ITEMNAME}Bean instance \n" +
        "     * associated with this object instance \n" +
        "     * \n" +
        "     * @return the java.util.ListIterator for the list of ${ITEMNAME}Bean \n" +
        "     * instance, otherwise null\n" +
        "     * \n" +
        "     * ${DEPRECATED_TOP_LEVEL_LIST_ITERATOR}" +
        "     **/\n" +
        "   public ListIterator get${ITEMNAME}Iterator();\n";

    /**
     * "Bean" is appended to the property name both in the return type and in the method name, so
     * "Address" yields AddressBean getAddressBean().
     */
    final static String HEADER_GETTER_SEGMENT =
        "\n" +
        "    /** \n" +
        "     * Gets the ${PROPERTYNAME}Bean instance associated with \n" +
        "     * this object instance \n" +
        "     * \n" +
        "     * @return the number of ${PROPERTYNAME}Bean instance, otherwise null\n" +
        "     **/\n" +
        "   public ${PROPERTYNAME}Bean get${PROPERTYNAME}Bean();\n" ;

    /**
     * The data getter carries no javadoc, and ${DATATYPE} sets its return type, so "BigDecimal"
     * with "Amount" gives public BigDecimal getAmount();.
     */
    final static String DATA_GETTER_SEGMENT =
        "\n" +
        "   public ${DATATYPE} get${PROPERTYNAME}();\n" ;

    /**
     * The same newline rule as the iterator segment applies to ${DEPRECATED_TOP_LEVEL_LIST_COUNT}.
     * An item name of "Item" gives getItemCount().
     */
    final static String LIST_GETTER_SEGMENT =
        " \n" +
        "    /** \n" +
        "     * Gets the number of ${ITEMNAME}Bean instance associated with \n" +
        "     * this object instance \n" +
        "     * \n" +
        "     * @return the number of ${ITEMNAME}Bean instance associated \n" +
        "     * \n" +
        "     * ${DEPRECATED_TOP_LEVEL_LIST_COUNT}" +
        "     **/\n" +
        "   public int get${ITEMNAME}Count();\n\n" ;

    /**
     * getCount and getIterator are declared without the item name, which appears only in the
     * javadoc text. Emitting this segment twice into one interface would therefore produce
     * duplicate method declarations.
     */
    final static String TOP_LEVEL_LIST_GETTER_SEGMENT =
        " \n" +
        "    /** \n" +
        "     * Gets the number of ${ITEMNAME}Bean instance associated with \n" +
        "     * this object instance \n" +
        "     * The number will depend on DataContext setting, if DataContext \n" +
        "     * was used in restore operation\n" +
        "     * @see com.selnolia.api.dataservices.DataContext \n" +
        "     * \n" +
        "     * @return the number of ${ITEMNAME}Bean instance associated \n" +
        "     **/\n" +
        "   public int getCount();\n\n" +
        "    /** \n" +
        "     * Gets the java.util.ListIterator for the list of ${ITEMNAME}Bean instance \n" +
        "     * associated with this object instance \n" +
        "     * \n" +
        "     * @return the java.util.ListIterator for the list of ${ITEMNAME}Bean \n" +
        "     * instance, otherwise null\n" +
        "     **/\n" +
        "   public ListIterator getIterator();\n" ;

    /**
     * An empty list setter keeps the generated interface read-only, because no mutator for list
     * contents is emitted.
     */
    final static String LIST_SETTER_SEGMENT =
        "" ;

    final static String DATA_SETTER_SEGMENT =
        "" ;

    /**
     * The key getter is also empty, so IRd interfaces expose no separate key accessor beyond the
     * data getters.
     */
    final static String KEY_GETTER_SEGMENT =
        "" ;

    final static String HEADER_SETTER_SEGMENT =
        "" ;

    /**
     * The temporary-value setter is empty for the same read-only reason as the other setter
     * segments.
     */
    final static String DATA_ALLOW_TEMPORARY_SETTER_SEGMENT =
        "" ;

};
