package com.selnolia.apps.visualModeler.dataSynd;

import com.selnolia.api.apps.visualModeler.IBizModelGroup;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Exports ModelGroup business objects to XML and imports them from XML.
 */
public class ModelGroupXMLHandler
{

	private final static Logger log = LogManager.getLogger(ModelGroupXMLHandler.class);

	
	/**
	 * Serializes a model group to XML.
	 * @param doc
	 * @param parent
	 * @param mg
	 * @return the created element
	 * @throws ICCException
	 */
	public static Element serializeToXML(Document doc, Element parent, IBizModelGroup mg)
		throws ICCException
	{
		log.info("Exporting modelGroup \""  + mg.getName() + "\"");
		
		Element elem = doc.createElement("MODELGROUP");
		elem.setAttribute("ID", dataSyndUtil.formatIdToString(mg.getId()));
		elem.setAttribute("NAME", mg.getName());
		elem.setAttribute("DESCRIPTION", mg.getDescription());
		elem.setAttribute("PATH", mg.getRelativePath());
		// A parent id of -1 marks the root group. ROOTMG lets import merge into the target root
		// instead of creating a child.
		if (mg.getParentId().longValue() == -1)
		elem.setAttribute("ROOTMG", "true");
            
		else
		elem.setAttribute("ROOTMG", "false");

		parent.appendChild(elem);
		return elem;
	}

	/**
	 * Imports a model group below the current model group, or into it when
	 * both are the root.
	 * @param elem
	 * @param currentMG
	 * @param version
	 * @return the imported model group, or null if it could not be imported
	 * @throws ICCException
	 */
	public static IBizModelGroup importXML(Element elem, IBizModelGroup currentMG, int version)
		throws ICCException
	{
		// A missing or empty NAME returns null before anything is changed.
		boolean rootmg = false;
		IBizModelGroup newmg = null;
		String name = elem.getAttribute("NAME");
		if (!dataSyndUtil.exist(name))
		{
			return null;
		}

		String desc = elem.getAttribute("DESCRIPTION");
		String temp = elem.getAttribute("ROOTMG");
		// Only "true", ignoring case, sets rootmg. Any other value leaves it false.
		if (dataSyndUtil.exist(temp))
		rootmg = new Boolean(temp).booleanValue();

		// Root into root renames the current group in place. On update failure it logs and still
		// returns currentMG, unlike the other branches, which return null.
		if (rootmg && currentMG.getParentId().longValue() == -1)
		{ //just import into the root modelgroup
				currentMG.setName(name);
				if (dataSyndUtil.exist(desc))
                currentMG.setDescription(desc);
                
            
			try
			{
				currentMG.update();
				newmg = currentMG;

			}catch(ICCException e)
            {
            	log.error(e.getMessage());
            	return currentMG;
            }

        }else
        {
			//find if the same modelgroup exist under current hierarchy level
			IBizModelGroup mg = (IBizModelGroup) currentMG.findModelGroup(name, true);
			// A same-named group at this level is reused. Its name is kept, its description is
			// replaced only when one is given, and its type is forced to 0 like new groups.
			if (mg == null)
			{
				mg = (IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class);
				mg.setParentId(currentMG.getId());
				mg.setName(name);
				if (dataSyndUtil.exist(desc))
					mg.setDescription(desc);
                
				mg.setType(new Long(0));
				try
				{
					mg.create();
				}catch(ICCException e)
                {
                	log.error(e.getMessage());
                	return null;
                }

            }else
            {
                if (dataSyndUtil.exist(desc))
                    mg.setDescription(desc);
                mg.setType(new Long(0));

				try
				{
					mg.update();
				}catch(ICCException e)
                {
                    log.error(e.getMessage());
                    return null;
                }
            }
            newmg = mg;
		}
		
		// Reached only after a successful create or update.
		log.info("Importing modelGroup \""  + newmg.getName() + "\"");

		return newmg;
	}
}
