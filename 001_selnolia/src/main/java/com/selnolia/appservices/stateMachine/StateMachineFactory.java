/*
 * Loads every configured state machine once, at construction, and hands them out by name. A
 * preferences entry gives the path of a list file, which is parsed with validation. It names
 * machine files in two kinds of group, defaults and storefront-specific ones, each resolved
 * against the list file's directory. Every machine file is parsed and turned into an object chosen
 * by its root name attribute. Lookups for a storefront fall back from that storefront's entry to
 * storefront 1's and then to the default.
 */
package com.selnolia.appservices.stateMachine;

import com.selnolia.api.appservices.stateMachine.IStateMachine;
import com.selnolia.api.appservices.stateMachine.IStateMachineFactory;
import com.selnolia.api.appservices.stateMachine.StateMachineLoadException;
import com.selnolia.api.appservices.stateMachine.StateMachineNotFoundException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.api.xml.SelnoliaParserException;
import com.selnolia.api.xml.XMLParser;
import com.selnolia.dcm.core.LegacyFileUtils;

import java.io.File;
import java.text.MessageFormat;
import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StateMachineFactory implements IStateMachineFactory {

	/**
	 * Any parse or build failure stops construction with StateMachineLoadException.
	 */
	public StateMachineFactory() throws StateMachineLoadException {
		initialize();
	}


	/**
	 * Consults only the default machines; an unknown name raises StateMachineNotFoundException
	 * with a formatted message.
	 */
	public IStateMachine getStateMachine(String stateMachineName) throws StateMachineNotFoundException {

		IStateMachine sm = (IStateMachine)m_defaultStateMachineList.get(stateMachineName);
		if (sm == null) {
			Object[] args = new Object[] {stateMachineName};
			String resourceString = StateMachineConstants.bundle.getString(StateMachineConstants.CMGT_E_SM_NOT_FOUND);
			String message = MessageFormat.format(resourceString, args);
			throw new StateMachineNotFoundException(message);
		}
		return sm;
	}


	/**
	 * Keys are the machine name with the storefront key appended. For example, name Order with key
	 * 7 tries Order7, then Order1, then the default Order, and only then fails.
	 */
	public IStateMachine getStateMachine(String stateMachineName, Long storeFrontKey) throws StateMachineNotFoundException {
		IStateMachine sm = (IStateMachine)m_stateMachineList.get(stateMachineName + storeFrontKey);
		if (sm == null) {
			sm = (IStateMachine)m_stateMachineList.get(stateMachineName + "1");
		}
		if (sm == null) {
			sm = (IStateMachine)m_defaultStateMachineList.get(stateMachineName);
		}
		if (sm == null) {
			Object[] args = new Object[] {stateMachineName,storeFrontKey};
			String resourceString = StateMachineConstants.bundle.getString(StateMachineConstants.CMGT_E_SF_SM_NOT_FOUND);
			String message = MessageFormat.format(resourceString, args);
			throw new StateMachineNotFoundException(message);
		}
		return sm;
	}


	private void initialize() throws StateMachineLoadException {

		log.info("Start Loading state machines");
		String fileName = LegacyPreferences.getString(StateMachineConstants.STATE_MACHINES);
		// The directory is everything before the last slash, so the configured path must contain
		// one; for example, conf/sm/list.xml gives conf/sm. Machine files named in the list are
		// resolved against it.
		m_stateMachineDir = fileName.substring(0, fileName.lastIndexOf('/'));

		fileName = LegacyFileUtils.adjustFileName(fileName, false, false, false);
		String dtdName = m_stateMachineDir + File.separator + "StateMachineList.dtd";
		dtdName = LegacyFileUtils.adjustFileName(dtdName, false, false, false);
		dtdName = m_stateMachineDir + File.separator + "StateMachine.dtd";
		dtdName = LegacyFileUtils.adjustFileName(dtdName, false, false, false);

		try {
			// Both tables are rebuilt on each initialize call, replacing any earlier contents.
			m_stateMachineList = new Hashtable();
			m_defaultStateMachineList = new Hashtable();

			XMLParser parser = new XMLParser();
			parser.setValidation(true);
			Document doc = parser.parse(fileName);

			Element root = doc.getDocumentElement();
			Node child = root.getFirstChild();
			while (child != null) {
				String name = child.getNodeName();
				// Only Element children are used; several groups of either kind may appear, and
				// each is loaded in turn.
				if (name.equals(StateMachineConstants.DEFAULT_STATE_MACHINES) && child instanceof Element) {
					loadDefaultStateMachines(child);
				}
				else if (name.equals(StateMachineConstants.STOREFRONT_STATE_MACHINES) && child instanceof Element) {
					loadStorefrontStateMachines(child);
				}

				child = child.getNextSibling();
			}
		}
		catch(SelnoliaParserException cpe) {
			throw new StateMachineLoadException(cpe);
		}
		log.info("Done Loading state machines");
	}


	private void loadDefaultStateMachines(Node child) throws StateMachineLoadException {
		NodeList nl = child.getChildNodes();
		for (int i=0; i<nl.getLength(); i++) {
			Node n = nl.item(i);
			String name = n.getNodeName();
			if (name.equals(StateMachineConstants.STATE_MACHINE)) {
				// The first child of each state machine element must be the text naming the file,
				// relative to the list file's directory.
				Node n1 = n.getFirstChild();
				String dsm = n1.getNodeValue();
				dsm = m_stateMachineDir + File.separator + dsm;
				dsm = LegacyFileUtils.adjustFileName(dsm, false, false, false);

				try {
					XMLParser parser = new XMLParser();
					parser.setValidation(true);
					Document doc = parser.parse(dsm);

					Element root = doc.getDocumentElement();
					String stateMachineName = root.getAttribute(StateMachineConstants.NAME);

					IStateMachine ism = null;
					// The root name attribute picks the object OMWrapper builds, with the parsed
					// document as its only argument.
					ism = (IStateMachine)OMWrapper.getObjectByName(stateMachineName, new Object[] {doc});

					// Stored under the name the built machine reports, so a later file with the
					// same name replaces the earlier one.
					m_defaultStateMachineList.put(ism.getName(), ism);
				}
				catch(ICCException iccex) {
					throw new StateMachineLoadException(iccex);
				}
				catch(SelnoliaParserException cpe) {
					throw new StateMachineLoadException(cpe);
				}
			}
		}
	}


	private void loadStorefrontStateMachines(Node child) throws StateMachineLoadException {

		// The storefront group must carry the storefront key attribute; its value is appended to
		// each machine name to form the table key.
		Node sfKeyNode = child.getAttributes().getNamedItem(StateMachineConstants.STOREFRONT_KEY);
		String sfKey = sfKeyNode.getNodeValue();
		NodeList nl = child.getChildNodes();
		for (int i=0; i<nl.getLength(); i++) {
			Node n = nl.item(i);
			String name = n.getNodeName();
			if (name.equals(StateMachineConstants.STATE_MACHINE)) {
				Node n1 = n.getFirstChild();
				String sm = n1.getNodeValue();
				sm = m_stateMachineDir + File.separator + sm;
				sm = LegacyFileUtils.adjustFileName(sm, false, false, false);

				try {
					XMLParser parser = new XMLParser();
					parser.setValidation(true);
					Document doc = parser.parse(sm);

					Element root = doc.getDocumentElement();
					String stateMachineName = root.getAttribute(StateMachineConstants.NAME);

					IStateMachine imachine = null;
					imachine = (IStateMachine)OMWrapper.getObjectByName(stateMachineName, new Object[] {doc});

					// The key is the machine name plus the storefront key text, matching the
					// concatenation getStateMachine does with a storefront key.
					m_stateMachineList.put(imachine.getName() + sfKey, imachine);
				}
				catch(ICCException iccex) {
					throw new StateMachineLoadException(iccex);
				}
				catch(SelnoliaParserException cpe) {
					throw new StateMachineLoadException(cpe);
				}
			}
		}
	}


	/**
	 * Storefront machines keyed by name plus storefront key.
	 */
	protected Hashtable m_stateMachineList = null;
	/**
	 * Default machines keyed by name alone.
	 */
	protected Hashtable m_defaultStateMachineList = null;
	protected String m_stateMachineDir = null;

	private static final Logger log = LogManager.getLogger(StateMachineFactory.class.getName());
}
