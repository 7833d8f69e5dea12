/*
 * Reads a product element's Classification children into domain and code values and writes them as
 * one code record per product and domain. Parsing resolves each domain name to its key through
 * getDomainKey, storing a new domain when the name is unknown, so parsing alone can write data.
 * handleClassficationCodeRelationUpdate then, for full actions, removes records of domains the
 * element no longer lists and inserts or changes one record per listed domain.
 * deleteClassficationCode removes the records of the domains given.
 */
package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.bean.simple.ClassificationDomainBean;
import com.selnolia.bean.simple.SKUXDomainBean;
import com.selnolia.bean.simple.SKUXDomainListBean;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The classification codes of an imported product: its
 * &lt;Classification&gt;&lt;Code Domain="UNSPSC"&gt;43201803&lt;/Code&gt;&lt;/Classification&gt; elements. A domain
 * not known yet is made. A product has one code per domain.
 */
public class ImportHandlerClassficationImpl extends ImportHandlerAdapter
{
    /** One classification of a product. */
    public static class Classification
    {
        private Long mDomainKey;
        private String mDomainName;
        private String mCode;

        public Classification(Long aDomainKey, String aDomainName, String aCode)
        {
            mDomainKey = aDomainKey;
            mDomainName = aDomainName;
            mCode = aCode;
        }

        public Long getDomainKey()
        {
            return mDomainKey;
        }

        public String getDomainName()
        {
            return mDomainName;
        }

        public String getCode()
        {
            return mCode;
        }
    }

    /** The classifications (Classification objects) of the element; domains are made as needed. */
    public Vector parseClassficationCodeSelnoliaElement(Element aElement) throws Exception
    {
        Vector result = new Vector();
        for (Node child = aElement.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Only the first Code child of each Classification is read; a Classification without
            // one is skipped, but a Code without a Domain attribute aborts the parse.
            if (!(child instanceof Element) || !"Classification".equals(child.getNodeName())) {
                continue;
            }
            Element code = getChildElement((Element) child, "Code");
            if (code == null) {
                continue;
            }
            String domain = code.getAttribute("Domain");
            if (domain == null || domain.length() == 0) {
                throw new Exception("Classification code without Domain");
            }
            // Passing true means an unknown domain is stored here, even when the parse serves a
            // delete.
            result.add(new Classification(getDomainKey(domain, true), domain, getTextValue(code)));
        }
        return result;
    }

    /**
     * Sets the codes of the element's classifications (Insert and incremental actions add or change
     * codes; full actions also remove the codes of other domains).
     */
    public void handleClassficationCodeRelationUpdate(String aProductID, Element aElement) throws Exception
    {
        String action = aElement.getAttribute("Action");
        Vector classifications = parseClassficationCodeSelnoliaElement(aElement);
        // Any other Action value, including an absent one read as an empty string, only adds or
        // changes codes.
        boolean full = "FullUpdate".equals(action) || "FullUpdateOrInsert".equals(action);
        if (full) {
            SKUXDomainListBean old = (SKUXDomainListBean) DataSyndUtil.newBean(
                SKUXDomainListBean.class);
            try {
                DataContext dc = new DataContext();
                dc.setMaxResults(-1);
                // A NoDataFoundException from this restore or the loop is taken to mean there is
                // nothing to remove.
                old.restore(dc, QueryHelper.newWhereClause("SKUName", DsQueryOperators.EQUALS, aProductID));
                for (Iterator it = old.getIterator(); it.hasNext();) {
                    SKUXDomainBean b = (SKUXDomainBean) it.next();
                    // Example: records held for domains A and B, element lists only A: the B
                    // record is removed and A is left for the loop below.
                    if (!contains(classifications, b.getDomainKey())) {
                        DataSyndUtil.remove(b, getTransaction());
                    }
                }
            } catch (NoDataFoundException e) {
                // none
            }
        }
        for (Iterator it = classifications.iterator(); it.hasNext();) {
            Classification c = (Classification) it.next();
            SKUXDomainBean b = (SKUXDomainBean) DataSyndUtil.restoreBy(SKUXDomainBean.class, "SKUName", aProductID, "DomainKey",
                c.getDomainKey());
            // A missing record is created with creation fields; an existing one whose code equals
            // a non-null incoming code is skipped, so an unchanged code costs no write, while a
            // null incoming code is written over the stored one.
            if (b == null) {
                b = (SKUXDomainBean) DataSyndUtil.newBean(SKUXDomainBean.class);
                b.setSKUName(aProductID);
                b.setDomainKey(c.getDomainKey());
                b.setCreatedBy(DataSyndUtil.getCurrentUserKey());
                b.setCreateDate(DataSyndUtil.now());
            } else if (c.getCode() != null && c.getCode().equals(b.getClassificationCode())) {
                continue;
            }
            b.setClassificationCode(c.getCode());
            b.setUpdatedBy(DataSyndUtil.getCurrentUserKey());
            b.setUpdateDate(DataSyndUtil.now());
            DataSyndUtil.store(b, getTransaction());
        }
    }

    /** Removes the product's codes of the domains given. */
    public void deleteClassficationCode(String aProductID, Vector aClassifications) throws Exception
    {
        for (Iterator it = aClassifications.iterator(); it.hasNext();) {
            Classification c = (Classification) it.next();
            SKUXDomainBean b = (SKUXDomainBean) DataSyndUtil.restoreBy(SKUXDomainBean.class, "SKUName", aProductID, "DomainKey",
                c.getDomainKey());
            // Throws at the first domain the product has no code in; codes of earlier domains in
            // the list are already removed.
            if (b == null) {
                throw new Exception("Product " + aProductID + " has no code in domain " + c.getDomainName());
            }
            DataSyndUtil.remove(b, getTransaction());
        }
    }

    /** The key of a domain by name; made when missing and bCreate. */
    public Long getDomainKey(String aDomainName, boolean bCreate) throws Exception
    {
        ClassificationDomainBean d = (ClassificationDomainBean) DataSyndUtil.restoreBy(ClassificationDomainBean.class, "Name", aDomainName);
        if (d != null) {
            return d.getDomainKey();
        }
        if (!bCreate) {
            throw new Exception("Unknown classification domain " + aDomainName);
        }
        d = (ClassificationDomainBean) DataSyndUtil.newBean(ClassificationDomainBean.class);
        d.setName(aDomainName);
        d.setCreatedBy(DataSyndUtil.getCurrentUserKey());
        d.setCreateDate(DataSyndUtil.now());
        // Keys are generated before storing so the key returned is the new domain's; the domain is
        // stored with a null transaction rather than the run's.
        d.generateKeys();
        DataSyndUtil.store(d, null);
        return d.getDomainKey();
    }

    private static boolean contains(Vector aClassifications, Long aDomainKey)
    {
        for (Iterator it = aClassifications.iterator(); it.hasNext();) {
            // Matches by domain key only, not by domain name or code.
            if (((Classification) it.next()).getDomainKey().equals(aDomainKey)) {
                return true;
            }
        }
        return false;
    }
}
