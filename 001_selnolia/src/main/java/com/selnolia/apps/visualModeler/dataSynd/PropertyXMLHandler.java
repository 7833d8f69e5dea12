/*
 * Converts a property definition to and from a PROPERTIES XML element. serializeToXML writes the
 * name, type name and localizable flag, and for define-only properties a PATH and
 * DefinedOutsideTree marker. It then writes either a DEFAULTVALUE attribute or a LOCALES subtree
 * taken from a map keyed by property id, and inserts the element at the front of the root.
 * importXML maps the type name to a number, creates the property, then imports localized default
 * values per supported language. Unlike the value and rule-action handlers, it does not fill
 * locales that are absent from the XML.
 */
package com.selnolia.apps.visualModeler.dataSynd;

import com.selnolia.api.apps.visualModeler.IBizProperty;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.bean.simple.PropertyAllBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PropertyXMLHandler {

    private static final Logger log = LogManager.getLogger(PropertyXMLHandler.class);

    /**
     * When the property is localizable, hmAllPropertyLocales must hold a list of PropertyAllBean
     * for this property's id, since the private overload iterates it without a null check.
     */
    public static Element serializeToXML(Document doc, Element rootElem, IBizProperty propBiz, HashSet supportedLangSet, boolean isPropertySerializedInDefineOnly, HashMap hmAllPropertyLocales) throws ICCException {
        ArrayList localeList = new ArrayList();
        Element elem = doc.createElement("PROPERTIES");
        elem.setAttribute("NAME",propBiz.getName());
        elem.setAttribute("TYPE",propBiz.getPropertyTypeAsString());
        elem.setAttribute("LOCALIZABLE",(propBiz.getLocalizable().toString()));
		if(isPropertySerializedInDefineOnly){
			// The prefix is taken from this property's current relative path each time.
			String relPath = propBiz.getRelativePath();
			// With returnDelims true the dots are tokens too; all but the last token are kept, so
			// "a.b.c" yields tokens a . b . c, prefix "a.b.", and PATH "a.b." plus the property
			// name, while a path with no dot gives PATH equal to the name.
			StringTokenizer token = new StringTokenizer(relPath,".",true);
			int numberOfTokens = token.countTokens();
			StringBuffer parentPath = new StringBuffer();
			for(int i=0; i<(numberOfTokens-1);i++){
				parentPath = parentPath.append(token.nextToken());
			}
			elem.setAttribute("PATH", parentPath.toString() + propBiz.getName());
            elem.setAttribute("DefinedOutsideTree", "true");
		}
        // if non-localizable, set the property's default value. otherwise, insert locales
        boolean isLocalizableProp = propBiz.getLocalizable();
        // Non-localizable properties carry their default as an attribute; localizable ones only as
        // per-locale DEFAULTVALUE children.
        if(!isLocalizableProp) elem.setAttribute("DEFAULTVALUE",propBiz.getDefaultValue());
        else{
            // create an element called "locales" as a child to this element.
            Element localesElem = doc.createElement("LOCALES");
            elem.appendChild(localesElem);
            // write the property's localized default values.
            localeList.addAll(supportedLangSet);
            serializeToXML(doc,propBiz,hmAllPropertyLocales,localesElem);
        }
        // Each call inserts ahead of the current first child, so properties end up in reverse call
        // order; on an empty root, insertBefore with a null reference appends.
        rootElem.insertBefore(elem,rootElem.getFirstChild());
        return elem;
    }

    /**
     * Writes one LOCALE with a DEFAULTVALUE child for each bean whose localized default passes the
     * exist check; beans failing it are left out.
     */
    private static void serializeToXML( Document doc, IBizProperty propBiz, HashMap hmAllPropertyLocales, Element localesElem){
      ArrayList alPropLocale = (ArrayList) hmAllPropertyLocales.get(propBiz.getId());
      Iterator itr = alPropLocale.iterator();
      while (itr.hasNext()) {
            PropertyAllBean propBean = (PropertyAllBean) itr.next();
            if(dataSyndUtil.exist(propBean.getLocalizedDefaultValue())){
                  Element localElem = doc.createElement("LOCALE");
                  localElem.setAttribute("xml:lang",dataSyndUtil.javaLangToXMLlang(propBean.getLocale()));
                  localesElem.appendChild(localElem);
                  Element valElem = doc.createElement("DEFAULTVALUE");
                  XMLUtils.setTextValue(valElem,propBean.getLocalizedDefaultValue());
                  localElem.appendChild(valElem);
            }
      }
    }


    /**
     * Returns null when NAME or TYPE fails the exist check or create fails; a supplied prop is
     * used as is, with its parent and name unchanged, and create is still called on it.
     */
    public static IBizProperty importXML(org.w3c.dom.Element elem, IBizProperty prop,Long parentId, int version) throws ICCException {
        IBizProperty propBiz = null;
        String propName = elem.getAttribute("NAME");
        String sType = elem.getAttribute("TYPE");
        if(dataSyndUtil.exist(propName) && dataSyndUtil.exist(sType)){
            propBiz = prop;
            if(prop == null){
                propBiz = (IBizProperty)OMWrapper.getObject(IBizProperty.class);
                propBiz.setParentKey(parentId);
                propBiz.setName(propName);
            }
            // Type names match ignoring case: INT and NUMBER give 0, STRING 1, LIST 2, DATE 3, and
            // any other name keeps -1.
            int iType = -1;
            if (sType.equalsIgnoreCase("INT"))iType = 0;
            if (sType.equalsIgnoreCase("NUMBER")) iType = 0;
            else if (sType.equalsIgnoreCase("STRING")) iType = 1;
            else if (sType.equalsIgnoreCase("LIST")) iType = 2;
            else if (sType.equalsIgnoreCase("DATE")) iType = 3;
            propBiz.setPropertyType(new Long(iType));

            // A missing LOCALIZABLE means false; otherwise only "true" in any case gives true.
            String localizable = elem.getAttribute("LOCALIZABLE");
            if(!dataSyndUtil.exist(localizable)){
               propBiz.setLocalizable(new Boolean(false));
            }else{
               propBiz.setLocalizable(new Boolean(localizable));
            }

            if(dataSyndUtil.exist(elem.getAttribute("DEFAULTVALUE"))) propBiz.setDefaultValue(elem.getAttribute("DEFAULTVALUE"));

            // On create failure the error is logged and null returned, so localized defaults are
            // not imported.
            try{propBiz.create();}catch(ICCException e){log.error(e.getMessage()); return null;}

            //import Localized default values.
            importLocalizationData(elem,propBiz);
        }
        return propBiz;
    }

    /**
     * Updates the localized default for each supported LOCALE under the first LOCALES element;
     * each failed update is only logged, and locales not in the XML are left untouched.
     */
    private static void importLocalizationData(Element elem,IBizProperty mainProp) throws ICCException {
        Element temp = XMLUtils.getElementNamed(elem, "LOCALES");

        if(temp !=null){
            List nodelist = XMLUtils.getDirectChildElementsByTagName(temp,"LOCALE");
            int size = nodelist.size();
            for(int i=0;i<size;i++){
                Element local = (Element)nodelist.get(i);
                String lang = local.getAttribute("xml:lang");
                //back convert from ISO codes.
                lang=dataSyndUtil.xmlLangToJavaLang(lang);
                if(dataSyndUtil.isLangSupported(lang)){
                    IBizProperty prop = (IBizProperty)OMWrapper.getObject(IBizProperty.class);
                    Element localeData = XMLUtils.getElementNamed(local,"DEFAULTVALUE");
                    String defaultValue = XMLUtils.getElementText(localeData);
                    if(dataSyndUtil.exist(defaultValue)){
                        prop.setLocaleName(lang);
                        // The locale is set before loading by the main property's id, so the
                        // update targets that locale's row of the property just created.
                        prop.load(mainProp.getId());
                        prop.setLocalizedDefaultValue(defaultValue);
                        try{prop.update();}catch(ICCException e){log.error(e.getMessage());}
                    }
                }
            }
        }
    }

}
