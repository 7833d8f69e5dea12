/*
 * Configures the tracking service from XML config fragments. Each fragment name is resolved
 * through the ResourceLocator, and each one found is parsed. The parse instantiates every
 * persistor class by reflection and registers it on ActivePersistThread, sets the delayed queue's
 * session and event limits, and starts the thread. Fragments that cannot be resolved are skipped.
 * Any failure in parsing or setup surfaces as an InitManagerException.
 */
package com.selnolia.appservices.trackingService;

import com.selnolia.api.appservices.trackingService.IPersistor;
import com.selnolia.api.initialization.InitManagerException;
import com.selnolia.api.initialization.Initable;
import com.selnolia.api.resourceLocator.ResourceEntry;
import com.selnolia.api.resourceLocator.ResourceLocator;
import com.selnolia.api.xml.XMLParser;
import com.selnolia.api.xml.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TrackingServiceInitHelper implements Initable {

	private static Logger log = LogManager.getLogger(TrackingServiceInitHelper.class);

	/**
	 * Holds only the most recently parsed document; each fragment overwrites it.
	 */
	private Document configMapDocument = null;

	public void init(List initParams, List configFragments,
	        ResourceLocator resourceManager) throws InitManagerException {
		log.info("Initializing Tracking Service");
		log.info("  initParams=" + initParams);
		log.info("  configFragments=" + configFragments);
		log.info("  resourceLocator=" + resourceManager);

		Iterator it = configFragments.iterator();
		String s = null;
		URL url = null;

		log.info("ConfigFragments:");
		while (it.hasNext()) {
			s = (String) it.next();
			log.info("  Fragment=" + s);
			ResourceEntry re = resourceManager.getResourceEntry(s);
			if (re != null) {
				url = re.getUrl();
				log.info("  URL for the fragment[" + s + "] is [" + url + "]");
				// Every resolved fragment runs a full initService, so later fragments add more
				// persistors and replace the limits set by earlier ones.
				initService(url);
			}
		}
	}

	private void initService(URL configURL) throws InitManagerException {

		ActivePersistThread activePersistThread = ActivePersistThread.getInstance();
		DelayedPersistQueue delayedPersistQueue = DelayedPersistQueue.getInstance();

		InputStream configInputStream = null;

		try {
			configInputStream = configURL.openStream();
			XMLParser tempXMLParser = new XMLParser();
			configMapDocument = tempXMLParser.parse(configInputStream);
			NodeList nl = configMapDocument.getElementsByTagName("persistor");
			Node n = null;
			NamedNodeMap nodeMap = null;
			Node attributenode = null;

			IPersistor m_persistor = null;
			String persistorClassName = null;

			int persistorCount = nl.getLength();
			log.info("Total number of persistors =" + persistorCount);
			// The counter is 1-based only for the log message; item(i - 1) maps it back to the
			// 0-based NodeList index.
			for (int i = 1; i <= persistorCount; i++) {
				n = nl.item(i - 1);
				nodeMap = n.getAttributes();
				attributenode = nodeMap.getNamedItem("class");
				persistorClassName = XMLUtils.getElementText(attributenode);
				log.info("Persistor #" + i + " =" + persistorClassName);

				// Each class needs a public no-argument constructor and must implement IPersistor.
				// A failure here aborts the fragment, but persistors already added in this loop
				// stay registered.
				m_persistor = (IPersistor) Class.forName(persistorClassName)
				        .newInstance();

				activePersistThread.addPersistor(m_persistor);
			}

			n = null;
			nodeMap = null;

			// -1 stands for unlimited, as the log below shows. The value is read only when exactly
			// one maxSession element exists, so zero or several such elements leave it at -1. For
			// example, a single element with text 500 gives 500, while non-numeric text throws and
			// becomes an InitManagerException.
			int maxSession = -1;
			nl = configMapDocument.getElementsByTagName("maxSession");
			if (nl != null && nl.getLength() == 1) {
				n = nl.item(0);
				maxSession = new Integer(XMLUtils.getElementText(n)).intValue();
				log.info("Max session from config file =" + maxSession);
				n = null;
			}

			int maxEventPerSession = -1;
			nl = configMapDocument.getElementsByTagName("maxEventPerSession");
			if (nl != null && nl.getLength() == 1) {
				n = nl.item(0);
				maxEventPerSession = new Integer(XMLUtils.getElementText(n)).intValue();
				log.info("Max event per session from config file ="
				        + maxEventPerSession);
			}

			// These setters run even when a tag is absent, so a fragment without the tag resets
			// that limit to -1.
			delayedPersistQueue.setMaxEventPerSession(maxEventPerSession);
			delayedPersistQueue.setMaxSession(maxSession);

			log.info("Max session supported: "
			        + ((maxSession < 0) ? " unlimited" : maxSession + ""));
			log.info("Max event per session supported: "
			        + ((maxEventPerSession < 0) ? " unlimited" : maxEventPerSession
			                + ""));

			// The thread starts only after persistors and limits are in place, so it never runs
			// with a partial configuration from this fragment.
			activePersistThread.start();

		} catch (Exception e) {
			// Parse, reflection and number-format errors are all wrapped the same way for the init
			// manager.
			throw new InitManagerException(e);
		} finally {
			// The stream is closed on both success and failure; a failed close is logged and not
			// thrown, so it cannot mask the original exception.
			if (configInputStream != null) {
				try {
					configInputStream.close();
				} catch (IOException e) {
					log.warn("Could not close config stream for [" + configURL + "]", e);
				}
			}
		}

	}

}
