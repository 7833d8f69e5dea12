/*
 * Defines what a template set must supply: one getter per generated-code segment, plus naming
 * hooks (object, IRd, IAcc and IData prefixes and suffixes, base and list names, the qualified
 * name and the output file name) and flags saying which kinds of type the set produces. setObjName
 * changes the name that getObjName returns.
 */
package com.selnolia.dataservices;

////////////////////    BeanTemplates ///////////////////////////////

public interface BeanTemplates 
{
    /**
     * Interface fields are implicitly public static final, so every segment constant here is null.
     * A type that declares a field with the same name hides it, but code that names BeanTemplates
     * explicitly still reads null.
     */
    static final String FILE_HEADER_SEGMENT = null;
    static final String DSELEMENT_BEAN_HEADER_SEGMENT = null;
    static final String BEAN_FOOTER_SEGMENT = null;
    static final String FILE_FOOTER_SEGMENT = null;
    static final String DEPRECATED_VECTOR_METHOD_MESSAGE = null;
    static final String ABSTRACT_BIZOBJ_BEAN_HEADER_SEGMENT = null;
    static final String BIZOBJ_BEAN_HEADER_SEGMENT = null;
    static final String BIZOBJ_BEAN__INHERIT_HEADER_SEGMENT = null;
    static final String LIST_GETTER_ITERATOR_SEGMENT = null;
    static final String HEADER_GETTER_SEGMENT = null;
    static final String HEADER_SETTER_SEGMENT = null;
    static final String DATA_GETTER_SEGMENT = null;
    static final String KEY_GETTER_SEGMENT = null;
    static final String LIST_GETTER_SEGMENT = null;
    static final String TOP_LEVEL_LIST_GETTER_SEGMENT = null;
    static final String LIST_SETTER_SEGMENT = null;
    static final String DATA_SETTER_SEGMENT = null;
    static final String DATA_ALLOW_TEMPORARY_SETTER_SEGMENT = null;
    static final String ENTITLEMENT_CHECK_SEGMENT = null;

    public String getFileHeaderSegment();
    public String getDsElementBeanHeaderSegment();
    public String getBeanFooterSegment();
    /**
     * This getter name and several others below spell "Segement", and implementations must match
     * that spelling exactly to satisfy the interface.
     */
    public String getFileFooterSegement();
    public String getDeprecatedVectorMethodMessage();
    public String getAbstractBizobjBeanHeaderSegment();
    public String getBizobjBeanHeaderSegement();
    public String getBizobjBeanInheritHeaderSegement();
    public String getListGetterIteratorSegment();
    public String getHeaderGetterSegment();
    public String getHeaderSetterSegment();
    public String getDataGetterSegment();
    public String getKeyGetterSegment();
    public String getListGetterSegment();
    public String getTopLevelListGetterSegment();
    public String getListSetterSegment();
    public String getDataSetterSegment();
    public String getDataAllowTemporarySetterSegment();
    public String getEntitlementCheckSegment();
    /**
     * This getter has no matching segment constant in this interface.
     */
    public String getBizobjListBeanHeaderSegement();

    /**
     * Builds the output file name from the given directory argument.
     */
    public String getFileName(String direcotry);
    public String getObjPrefix();
    public String getObjSuffix();
    public String getBaseObjName();
    public String getBaseListObjName();
    public boolean isBeanObj();
    public boolean isIRdInterface();
    public boolean isIAccInterface();
    public String getIRdPrefix();
    public String getIRdSuffix();
    public String getIAccPrefix();
    public String getIAccSuffix();
    public String getIDataPrefix();
    public String getObjName();
    public void setObjName(String objName);
    public String getQualifiedName(String pkg);
    public boolean isIDataInterface(); 
}
