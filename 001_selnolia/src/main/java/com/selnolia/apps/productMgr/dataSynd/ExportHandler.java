package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.xml.XMLUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Writes one kind of entity as dXML catalog items to the export writer of the run. Export writes
 * an entity once per run (entities met again, such as the category of many products, are
 * skipped) through doExport. Values are written as elements "\n&lt;Name&gt;value&lt;/Name&gt;"; null
 * values are left out. Localized values are written once per locale, those of other locales than
 * the default with the attribute xml:lang.
 */
public abstract class ExportHandler implements LocalizeHandler
{
    private ExportContext mContext;
    private Set mExported = new HashSet();
    private List mLocales;

    public void init(ExportContext aContext)
    {
        mContext = aContext;
    }

    public ExportContext getExportContext()
    {
        return mContext;
    }

    /**
     * Writes the entity unless it was written before in this run.
     * @return true when it was written now
     */
    public boolean Export(Object aEntity) throws Exception
    {
        if (aEntity == null) {
            return false;
        }
        Object key = getEntityKey(aEntity);
        if (key != null && mExported.contains(key)) {
            return false;
        }
        if (key != null) {
            mExported.add(key);
        }
        return doExport(aEntity);
    }

    /** Writes the entity; true when something was written. */
    public abstract boolean doExport(Object aEntity) throws Exception;

    /** The key telling entities apart for Export (null: no check). */
    protected Object getEntityKey(Object aEntity)
    {
        return null;
    }

    /** True when the entity of that key was written in this run. */
    protected boolean isExported(Object aKey)
    {
        return mExported.contains(aKey);
    }

    public String getEntityNameHandled()
    {
        return getClass().getName();
    }

    /** The name of the element written: ProductUpdate unless overridden. */
    public String getUpdateElementName()
    {
        return "ProductUpdate";
    }

    /** The action an exported entity is imported with. */
    public String getAction()
    {
        return "FullUpdateOrInsert";
    }

    public String getStartElement()
    {
        return "\n<" + getUpdateElementName() + " Action=\"" + getAction() + "\">";
    }

    public String getEndElement()
    {
        return "\n</" + getUpdateElementName() + ">\n";
    }

    /** The localized values of the entity of that key (none by default). */
    public HashMap getLocalizedFields(Object aKey, String aLocale) throws Exception
    {
        return new HashMap();
    }

    /** Hook: writes fields beyond the standard ones. */
    protected void exportAdditionalFields(Writer aWriter, Object aBean) throws Exception
    {
    }

    /** Writes the localized values of this handler's entity. */
    public void exportLocalizedFields(Writer aWriter, Object aKey) throws Exception
    {
        exportLocalizedFields(aWriter, aKey, this);
    }

    /**
     * Writes the localized values of an entity for every locale of the data, the default locale
     * first and without xml:lang; values of another locale equal to the default one are left out.
     */
    public void exportLocalizedFields(Writer aWriter, Object aKey, LocalizeHandler aHandler) throws Exception
    {
        if (aKey == null || aHandler == null) {
            return;
        }
        List locales = getLocales();
        Map defaults = null;
        for (int i = 0; i < locales.size(); i++) {
            String locale = (String) locales.get(i);
            HashMap fields = aHandler.getLocalizedFields(aKey, locale);
            if (fields == null) {
                continue;
            }
            Map sorted = new TreeMap();
            for (Iterator it = fields.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                if (e.getKey() != null && e.getValue() != null) {
                    sorted.put(e.getKey().toString(), e.getValue());
                }
            }
            if (i == 0) {
                defaults = sorted;
                for (Iterator it = sorted.entrySet().iterator(); it.hasNext();) {
                    Map.Entry e = (Map.Entry) it.next();
                    writeXML(aWriter, (String) e.getKey(), e.getValue());
                }
            } else {
                for (Iterator it = sorted.entrySet().iterator(); it.hasNext();) {
                    Map.Entry e = (Map.Entry) it.next();
                    if (defaults != null && e.getValue().equals(defaults.get(e.getKey()))) {
                        continue;
                    }
                    writeXML(aWriter, (String) e.getKey(), e.getValue(), ImportHandlerImpl.LANG_ATTR, locale);
                }
            }
        }
    }

    private List getLocales()
    {
        if (mLocales == null) {
            mLocales = (mContext != null) ? mContext.getSupportedLocales() : java.util.Collections.singletonList(
                com.selnolia.api.i18nbase.SelnoliaI18N.getDefaultLocaleString());
        }
        return mLocales;
    }

    /** "\n&lt;tag&gt;value&lt;/tag&gt;", nothing for a null value. */
    public void writeXML(Writer aWriter, String aTag, Object aValue) throws IOException
    {
        writeXML(true, aWriter, aTag, aValue);
    }

    /** As writeXML(Writer, String, Object); with bEscape false the value is written as it is (XML). */
    public void writeXML(boolean bEscape, Writer aWriter, String aTag, Object aValue) throws IOException
    {
        if (aValue == null) {
            return;
        }
        String s = aValue.toString();
        aWriter.write("\n<" + aTag + ">");
        aWriter.write(bEscape ? XMLUtils.escapeXML(s) : s);
        aWriter.write("</" + aTag + ">");
    }

    /** With one attribute, left out when its value is null. */
    public void writeXML(Writer aWriter, String aTag, Object aValue, String aAttr, Object aAttrValue) throws IOException
    {
        writeXML(aWriter, aTag, aValue, new String[] { aAttr }, new Object[] { aAttrValue });
    }

    /** With two attributes, each left out when its value is null. */
    public void writeXML(Writer aWriter, String aTag, Object aValue, String aAttr1, Object aAttrValue1, String aAttr2,
                         Object aAttrValue2) throws IOException
    {
        writeXML(aWriter, aTag, aValue, new String[] { aAttr1, aAttr2 }, new Object[] { aAttrValue1, aAttrValue2 });
    }

    protected void writeXML(Writer aWriter, String aTag, Object aValue, String[] aAttrs, Object[] aAttrValues) throws IOException
    {
        if (aValue == null) {
            return;
        }
        StringBuffer sb = new StringBuffer("\n<").append(aTag);
        for (int i = 0; i < aAttrs.length; i++) {
            if (aAttrs[i] != null && aAttrValues[i] != null) {
                sb.append(' ').append(aAttrs[i]).append("=\"").append(XMLUtils.escapeXML(aAttrValues[i].toString(), true)).append('"');
            }
        }
        sb.append('>').append(XMLUtils.escapeXML(aValue.toString())).append("</").append(aTag).append('>');
        aWriter.write(sb.toString());
    }
}
