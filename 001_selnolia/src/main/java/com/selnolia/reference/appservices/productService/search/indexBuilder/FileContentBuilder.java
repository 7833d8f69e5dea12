/*
 * Adds text taken from HTML datasheets to a Lucene document. The entities are URL strings.
 * buildSelf passes those ending in ".html" or ".htm" to getHtmlTextField, which opens http URLs
 * directly and resolves other paths under a locale directory. It then wraps an HTMLParser reader
 * in a field named with the prefix plus the configured key. The readers stay open in openReaders
 * because the field reads its text from them later, and reset closes them.
 */
package com.selnolia.reference.appservices.productService.search.indexBuilder;

import com.selnolia.api.appservices.search.configuration.BuilderConfiguration;
import com.selnolia.api.appservices.search.configuration.IndexFieldConfiguration;
import com.selnolia.api.appservices.search.helper.SearchLogger;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.appservices.search.indexBuilder.BaseBuilder;
import com.selnolia.dcm.core.SelnoliaContext;
import com.selnolia.dcm.core.LegacyFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.demo.html.HTMLParser;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class FileContentBuilder extends BaseBuilder {
	private static final Logger log = LogManager.getLogger(FileContentBuilder.class);

	public void init(List entities) throws SelnoliaException {
		addEntities(entities);
	}

	public FileContentBuilder(BuilderConfiguration conf) {
		super(conf);
		entityType = conf.getKey();
		prefix = entityType + ".";
	}


	protected Document buildSelf(Document doc) throws SelnoliaException {

		// With no entities the document is returned unchanged.
		if (getEntities() == null || getEntities().size() == 0) {
			return doc;
		}
		Field textField = null;
		for (int i = 0; i < getEntities().size(); ++i) {
			String url = (String) getEntities().get(i);

			if (url.endsWith(".html") || url.endsWith(".htm")) {
				textField = getHtmlTextField(url);
				if (null != textField) {

					doc.add(textField);
				} else {
					log.error(" Datasheet\tField is NULL");
				}
			}
		}
		return doc;
	}

	/**
	 * Returns null when the file is missing, when there is no SelnoliaContext, or after an
	 * exception, which is logged. A null configuration set through setIndexFieldConfiguration also
	 * ends up here as a logged exception.
	 */
	private Field getHtmlTextField(String urlString) {
		Field temp = null;
		File f = null;
		dsInputStream = null;
		try {
			if (urlString.startsWith("http:")) {
				URL tempURL = new URL(urlString);
				InputStream is = tempURL.openStream();
				dsInputStream = new InputStreamReader(is);
				openReaders.add(dsInputStream);
			} else {

				if (urlString.startsWith("../")) {
					// Only one leading "../" is removed.
					urlString = urlString.substring(3);
				}
				SelnoliaContext context = SelnoliaContext.getContext();
				if (context != null) {
					// locale "en_US" maps to the directory "en/US"
					String localeString = SelnoliaI18N.getSelnoliaLocaleString();
					localeString = localeString.replace('_', '/');
					String realPath =
						LegacyFileUtils.adjustFileName(localeString + "/" + urlString, true, true, false);
					f = new File(realPath);
					if (f.exists()) {
						dsInputStream = new InputStreamReader(new FileInputStream(f));
						openReaders.add(dsInputStream);
					}
				}
			}
			if (null != dsInputStream) {
				IndexFieldConfiguration iconf = getIndexFieldConfiguration();
	
				
				HTMLParser parser = new HTMLParser(dsInputStream);
				// Example: builder key "ds" and field key "text" give the field name "ds.text".
				temp = new Field(getPrefix() + iconf.getKey(), parser.getReader());
			}
		} catch (Exception e) {
			SearchLogger.logError(" Exception while parsing html content " + e.toString());
			e.printStackTrace();
		}

		return temp;
	}

	/**
	 * Each reader is closed even if an earlier close throws, and the list is then cleared.
	 */
	public void reset() {
		super.reset();
		for (int i = 0; i < openReaders.size(); ++i) {
			try {
				((InputStreamReader) openReaders.get(i)).close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		openReaders.clear();
	}

	protected void setIndexFieldConfiguration(IndexFieldConfiguration iconfig) {
		this.iconfig = iconfig;
	}

	protected IndexFieldConfiguration getIndexFieldConfiguration() {
		return iconfig;
	}
	private InputStreamReader dsInputStream = null;
	private List openReaders = new ArrayList();
	private IndexFieldConfiguration iconfig = null;

}
