package com.selnolia.apps.attribute.synd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of an attribute import: how many groups and attributes were imported and the
 * errors of those that were not.
 */
public class AttributeImportResult implements Serializable
{
    private int mSuccessGroupCnt = 0;
    private int mSuccessAttributeCnt = 0;
    private List mGroupErrors = new ArrayList();
    private List mAttributeErrors = new ArrayList();

    public void incSuccessGroupCnt()
    {
        mSuccessGroupCnt++;
    }

    public void incSuccessAttributeCnt()
    {
        mSuccessAttributeCnt++;
    }

    public void addGroupImportError(AttributeImportError aError)
    {
        mGroupErrors.add(aError);
    }

    public void addAttributeImportError(AttributeImportError aError)
    {
        mAttributeErrors.add(aError);
    }

    public int getSuccessGroupCnt()
    {
        return mSuccessGroupCnt;
    }

    public int getSuccessAttributeCnt()
    {
        return mSuccessAttributeCnt;
    }

    /** AttributeImportError objects of the groups that failed. */
    public List getGroupImportErrors()
    {
        return mGroupErrors;
    }

    /** AttributeImportError objects of the attributes that failed. */
    public List getAttributeImportErrors()
    {
        return mAttributeErrors;
    }

    public int getErrorCnt()
    {
        return mGroupErrors.size() + mAttributeErrors.size();
    }

    public boolean hasErrors()
    {
        return getErrorCnt() > 0;
    }
}
