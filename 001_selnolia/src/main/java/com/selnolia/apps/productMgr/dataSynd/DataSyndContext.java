package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.api.resourceLocator.ResourceLocator;
import com.selnolia.bean.simple.LocaleDataBean;
import com.selnolia.bean.simple.LocaleDataListBean;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * State shared by catalog imports and exports: the folder the files are kept in, the encodings,
 * the host's own names, the handler configuration, the overall result and the listener told at
 * the end.
 *
 * Preferences read:
 *  ProductMgr.DataSyndication.StoragePath  folder of the import and export files
 *                                          (default WEB-INF/data/datasynd under the deployed folder);
 *  ProductMgr.DataSyndication.ManufacturerName  the host's SKU authority (default: the preference
 *                                          Hosting.DefaultHostedPartner);
 *  ProductMgr.DataSyndication.SupplierIDs  "domain=id, ..." written as SupplierID lines of exports.
 */
public class DataSyndContext implements java.io.Serializable
{
    private static final Logger log = LogManager.getLogger(DataSyndContext.class);

    public static final String STORAGE_PATH_PREFERENCE = "ProductMgr.DataSyndication.StoragePath";
    public static final String MANUFACTURER_NAME_PREFERENCE = "ProductMgr.DataSyndication.ManufacturerName";
    public static final String SUPPLIER_IDS_PREFERENCE = "ProductMgr.DataSyndication.SupplierIDs";

    /** Result before the run has ended. */
    public static final String RESULT_IN_PROGRESS = "InProgress";

    private String mResult = RESULT_IN_PROGRESS;
    private String mDescription;
    private boolean mDone = false;
    transient private IDataSyndListener mListener;
    transient private DataSyndicationConfig mConfig;

    public DataSyndContext()
    {
    }

    /** The time stamp format of the generated file names, such as 20240131_235959. */
    public DateFormat getDateTimeFormat()
    {
        return new SimpleDateFormat("yyyyMMdd_HHmmss");
    }

    /** The folder of the import and export files, ending with a separator; created if missing. */
    public String getStoragePath()
    {
        String path = LegacyPreferences.getString(STORAGE_PATH_PREFERENCE);
        File dir;
        if (path == null || path.trim().length() == 0) {
            dir = new File(ResourceLocator.getDeployedDir(), "WEB-INF" + File.separator + "data" + File.separator + "datasynd");
        } else {
            dir = new File(path.trim());
            if (!dir.isAbsolute()) {
                dir = new File(ResourceLocator.getDeployedDir(), path.trim());
            }
        }
        if (!dir.exists() && !dir.mkdirs()) {
            log.warn("Cannot create the data syndication folder " + dir);
        }
        String result = dir.getPath();
        if (!result.endsWith(File.separator)) {
            result = result + File.separator;
        }
        return result;
    }

    /** A bare file name placed in the storage folder; a name with a folder part is kept. */
    public String adjustFileName(String aFileName)
    {
        if (aFileName == null) {
            return null;
        }
        File file = new File(aFileName);
        if (file.isAbsolute() || file.getParent() != null) {
            return aFileName;
        }
        return getStoragePath() + aFileName;
    }

    /** A writer on a new file in the character encoding of the context. */
    public Writer getWriter(String aFileName) throws IOException
    {
        File file = new File(aFileName);
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), getCharacterEncoding()));
    }

    /** The encoding named in the XML declarations written. */
    public String getHTMLEncoding()
    {
        return SelnoliaI18N.getHTMLEncoding();
    }

    /** The Java encoding of the files read and written. */
    public String getCharacterEncoding()
    {
        return SelnoliaI18N.getSelnoliaEncoding();
    }

    /** The server's default locale, such as en_US: the locale of values without xml:lang. */
    public String getServerDefaultLanguage()
    {
        return SelnoliaI18N.getDefaultLocaleString();
    }

    /**
     * The locales data is kept in (the LocaleData rows), the default locale first; just the
     * default locale when none can be read.
     */
    public List getSupportedLocales()
    {
        List result = new ArrayList();
        String def = getServerDefaultLanguage();
        result.add(def);
        try {
            LocaleDataListBean locales = (LocaleDataListBean) OMWrapper.getObject(LocaleDataListBean.class);
            DataContext dc = new DataContext();
            dc.setMaxResults(-1);
            locales.restore(dc, null);
            for (Iterator it = locales.getIterator(); it.hasNext();) {
                String name = ((LocaleDataBean) it.next()).getLocaleName();
                if (name != null && !result.contains(name)) {
                    result.add(name);
                }
            }
        } catch (Exception e) {
            log.debug("No locale list, only the default locale is used: " + e);
        }
        return result;
    }

    /** The host's own SKU authority (manufacturer name). */
    public String getManufacturerName()
    {
        String name = LegacyPreferences.getString(MANUFACTURER_NAME_PREFERENCE);
        if (name == null || name.trim().length() == 0) {
            name = LegacyPreferences.getString("Hosting.DefaultHostedPartner");
        }
        return name == null ? null : name.trim();
    }

    /** Supplier ids of the host by domain, from the preference "domain=id, ...". */
    public HashMap getSupplierIDs()
    {
        HashMap result = new HashMap();
        String list = LegacyPreferences.getString(SUPPLIER_IDS_PREFERENCE);
        if (list != null) {
            StringTokenizer st = new StringTokenizer(list, ",");
            while (st.hasMoreTokens()) {
                String pair = st.nextToken().trim();
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
        return result;
    }

    /** True for the nested catalog format (dhXML_1.0): each product complete in one element. */
    public boolean isNestedFormat(String aFormat)
    {
        return "dhXML_1.0".equals(aFormat);
    }

    /** The handlers of this run (made on first use, one set per context). */
    public synchronized DataSyndicationConfig getDataSyndicationConfig()
    {
        if (mConfig == null) {
            mConfig = DataSyndicationConfig.newInstance();
        }
        return mConfig;
    }

    public synchronized void setResult(String aResult, String aDescription)
    {
        mResult = aResult;
        mDescription = aDescription;
    }

    public synchronized String getResult()
    {
        return mResult;
    }

    public synchronized String getDescription()
    {
        return mDescription;
    }

    /** True once the run has ended and the listener was told. */
    public synchronized boolean isDone()
    {
        return mDone;
    }

    public void setListener(IDataSyndListener aListener)
    {
        mListener = aListener;
    }

    public IDataSyndListener getListener()
    {
        return mListener;
    }

    /** Marks the run ended and tells the listener, if any. */
    public void notifyListener()
    {
        synchronized (this) {
            mDone = true;
        }
        IDataSyndListener listener = mListener;
        if (listener != null) {
            try {
                listener.dataSyndEnded(this);
            } catch (Throwable t) {
                log.error("Data syndication listener failed: " + t, t);
            }
        }
    }
}
