/*
 * Supplies the read-only IRd interface variant of the bean generator. Each segment getter returns
 * the matching BeanIRdTemplates constant one for one. The naming methods prefix every generated
 * name with "IRd" and add no suffix, and the flag methods mark the output as an IRd interface
 * rather than a bean class or an IAcc interface. None of the methods keep state, so the order of
 * calls does not matter.
 */
package com.selnolia.dataservices;

/**
 * Concrete generator class for the Bean Layer IRd read only
 * classes.  Generates the properties and methods according
 * to the templates defined in the interface
 * <code>com.selnolia.dataservices.BeanIRdTemplates</code>.
 *
 **/
class BeanIRdGenerator extends AbstractBeanGenerator implements BeanIRdTemplates
{

    /**
     * The segment getters return the inherited constants unchanged. Several of them, such as the
     * setter, key getter and temporary setter segments, are empty strings, so asking for them
     * yields no text at all in the read-only interface.
     */
    public String getFileHeaderSegment()                    { return FILE_HEADER_SEGMENT; }
    public String getDsElementBeanHeaderSegment()           { return DSELEMENT_BEAN_HEADER_SEGMENT; }
    public String getBeanFooterSegment()                    { return BEAN_FOOTER_SEGMENT; }
    public String getFileFooterSegement()                   { return FILE_FOOTER_SEGMENT; }
    public String getDeprecatedVectorMethodMessage()        { return DEPRECATED_VECTOR_METHOD_MESSAGE; }
    public String getAbstractBizobjBeanHeaderSegment()      { return ABSTRACT_BIZOBJ_BEAN_HEADER_SEGMENT; }
    public String getBizobjListBeanHeaderSegement()         { return BIZOBJ_LIST_BEAN_HEADER_SEGMENT; }
    public String getBizobjBeanHeaderSegement()             { return BIZOBJ_BEAN_HEADER_SEGMENT; }
    public String getBizobjBeanInheritHeaderSegement()      { return BIZOBJ_BEAN_INHERIT_HEADER_SEGMENT; }
    public String getListGetterIteratorSegment()            { return LIST_GETTER_ITERATOR_SEGMENT; }
    public String getHeaderGetterSegment()                  { return HEADER_GETTER_SEGMENT; }
    public String getHeaderSetterSegment()                  { return HEADER_SETTER_SEGMENT; }
    public String getDataGetterSegment()                    { return DATA_GETTER_SEGMENT; }
    public String getKeyGetterSegment()                     { return KEY_GETTER_SEGMENT; }
    public String getListGetterSegment()                    { return LIST_GETTER_SEGMENT; }
    public String getTopLevelListGetterSegment()            { return TOP_LEVEL_LIST_GETTER_SEGMENT; }
    public String getListSetterSegment()                    { return LIST_SETTER_SEGMENT; }
    public String getDataSetterSegment()                    { return DATA_SETTER_SEGMENT; }
    public String getDataAllowTemporarySetterSegment()      { return DATA_ALLOW_TEMPORARY_SETTER_SEGMENT; }
    public String getEntitlementCheckSegment()              { return ENTITLEMENT_CHECK_SEGMENT; }

    /**
     * The file name joins the IRd prefix, the object name and ".java", so "Order" gives
     * "IRdOrder.java". It calls getIRdPrefix directly rather than getObjPrefix, but both yield
     * "IRd" here.
     */
    public String getFileName(String objName)               { return getIRdPrefix() + objName + ".java"; }

    /**
     * The object prefix delegates to getIRdPrefix, while the empty suffix and empty base names
     * leave generated names with nothing after the object name and no base class name.
     */
    public String getObjPrefix()                            { return getIRdPrefix(); }
    public String getObjSuffix()                            { return ""; }
    public String getBaseObjName()                          { return ""; }
    public String getBaseListObjName()                      { return ""; }
    public boolean isBeanObj()                              { return false; }
    public boolean isIRdInterface()                         { return true; }
    public boolean isIAccInterface()                        { return false; }

    /**
     * Both prefix and suffix pairs are given even for this IRd-only generator; the IAcc pair is
     * "IAcc" and ".java".
     */
    public String getIRdPrefix()                            { return "IRd"; }
    public String getIRdSuffix()                            { return ".java"; }
    public String getIAccPrefix()                           { return "IAcc"; }
    public String getIAccSuffix()                           { return ".java"; }

    /**
     * A null name comes back as null instead of being concatenated into "IRdnull". Otherwise
     * "Order" becomes "IRdOrder", because the suffix is empty.
     */
    public String getQualifiedName(String name)
    {
        if (name == null) {
            return null;
        }
        return getObjPrefix() + name + getObjSuffix();
    }

};
