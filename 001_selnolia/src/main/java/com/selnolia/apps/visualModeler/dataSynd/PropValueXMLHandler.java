/*
 * Converts one stored property value to and from a PROPVAL XML element. serializeToXML writes the
 * name, localizable flag and formula flag, then either a single VALUE attribute or a LOCALES
 * subtree with one LOCALE per localized value, and appends the result to the given root. importXML
 * reverses this: it builds a new property value keyed to the property, item and version, creates
 * it, and only then calls importLocalizationData. That method loads the new record by id in each
 * locale. Supported locales missing from the XML are filled with the last localized value read.
 */
package com.selnolia.apps.visualModeler.dataSynd;

import com.selnolia.api.apps.visualModeler.IBizPropValue;
import com.selnolia.api.apps.visualModeler.IBizProperty;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.bean.simple.PropertyValueAllBean;
import com.selnolia.bean.simple.PropertyValueBean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PropValueXMLHandler {

    /**
     * Create and update failures during import are logged here rather than rethrown.
     */
    private static final Logger log = LogManager.getLogger(PropValueXMLHandler.class);

    /**
     * Appends a new PROPVAL child to rootElem and returns it; each element of localizedValues is
     * cast to PropertyValueAllBean, and a null list leaves an empty LOCALES element.
     */
    public static Element serializeToXML(Document doc, Element rootElem, IBizPropValue propValueBiz, ArrayList localizedValues) throws ICCException {

        Element elem = doc.createElement("PROPVAL");
        elem.setAttribute("NAME",propValueBiz.getPropertyName());
        elem.setAttribute("LOCALIZABLE",((propValueBiz.getLocalizable()).toString()));

        PropertyValueBean propValBean = (PropertyValueBean)propValueBiz.getPropertyValueBean();
        // A bean without a formula flag is written as N, the same default importXML applies when
        // the attribute is empty.
        String isFormula = new String("N");
        if (propValBean.getIsFormula()!=null){
            isFormula = propValBean.getIsFormula();
        }
        elem.setAttribute("ISFORMULA",isFormula);
        // set the value if non-localizable. otherwise, use locales.
        boolean isLocalizableProp = propValueBiz.getLocalizable();

        // Non-localizable values travel as a VALUE attribute; localizable ones only as per-locale
        // VALUE child elements, with no VALUE attribute at all.
        if(!isLocalizableProp){
            elem.setAttribute("VALUE",propValueBiz.getValue());
        }else{

            Element localesElem = doc.createElement("LOCALES");
            elem.appendChild(localesElem);

            // one LOCALE element per localized value
            if(localizedValues != null){
               for (int i = 0; i < localizedValues.size(); i++) {
                   PropertyValueAllBean propValBeanIter = (PropertyValueAllBean)localizedValues.get(i);

                   // Entries whose localized value fails the exist check are skipped, so no LOCALE
                   // element is written without text.
                   if (dataSyndUtil.exist(propValBeanIter.getLocalizedDefaultValue())) {
                      Element localElem = doc.createElement("LOCALE");
                      // The Java locale name is turned into xml:lang form here;
                      // importLocalizationData turns it back with xmlLangToJavaLang.
                      localElem.setAttribute("xml:lang",dataSyndUtil.javaLangToXMLlang(propValBeanIter.getLocale()));
                      localesElem.appendChild(localElem);

                      Element valElem = doc.createElement("VALUE");
                      XMLUtils.setTextValue(valElem, propValBeanIter.getLocalizedDefaultValue());
                      localElem.appendChild(valElem);
                   }
               }
            } // localized Value != null
        }

        // GENERATED is written only when the bean has a flag, and import reads it only when the
        // attribute passes the exist check.
        if(propValBean.getGeneratedFlag() != null){
           elem.setAttribute("GENERATED", propValBean.getGeneratedFlag());
        }

        rootElem.appendChild(elem);
        return elem;

    }

    /**
     * Creates a new property value from elem; when prop is null nothing is created and only an
     * error is logged, so the caller gets no signal.
     */
    public static void importXML(org.w3c.dom.Element elem, IBizProperty prop,Long parentId,
                                 Long versionId, int version) throws com.selnolia.api.exception.ICCException {

       if(prop != null){

          IBizPropValue propVal = (IBizPropValue)OMWrapper.getObject(IBizPropValue.class);

          // The version, property and item keys are set before create so the new record is tied to
          // all three.
          propVal.setVersionKey(versionId);
          propVal.setPropertyKey(prop.getId());
          propVal.setItemKey(parentId);

          // without a LOCALIZABLE attribute the value is treated as non-localizable
          String temp = elem.getAttribute("LOCALIZABLE");
          // The Boolean string constructor yields true only for "true" in any case, so
          // LOCALIZABLE="yes" is treated as false and the VALUE attribute is used.
          if(dataSyndUtil.exist(temp)){
             Boolean localizable = new Boolean(temp);
             propVal.setLocalizable(localizable);
             // For a localizable value the VALUE attribute is ignored; its text comes from LOCALES
             // after create.
             if(localizable.booleanValue() == false){
                propVal.setValue(elem.getAttribute("VALUE"));
             }
          }else{
             propVal.setLocalizable(new Boolean(false));
             propVal.setValue(elem.getAttribute("VALUE"));
          }

          PropertyValueBean val = (PropertyValueBean)propVal.getPropertyValueBean();
          String isFormula = elem.getAttribute("ISFORMULA");
          // Element.getAttribute returns an empty string for an absent attribute, so a missing
          // ISFORMULA also falls back to N.
          if ((isFormula == null) || isFormula.isEmpty()){
              isFormula = "N";
          }
          val.setIsFormula(isFormula);

          if(dataSyndUtil.exist(elem.getAttribute("GENERATED"))){
             val.setGeneratedFlag(elem.getAttribute("GENERATED"));
          }

          // On create failure the error is logged and the method returns before any localized data
          // is read.
          try{
             propVal.create();
          }catch(ICCException e){
             log.error(e.getMessage());
             return;
          }

          // import all locales information.
          importLocalizationData(elem,propVal);

       }else{
          // Reached when no property definition was supplied; the value is skipped entirely.
          log.error("Failed to import attached property \""+
                                    elem.getAttribute("NAME") +
                                    "\" because property defination not found in the system.");
       }
    }

    /**
     * Reads only the first LOCALES element's direct LOCALE children; with no LOCALES element
     * nothing is updated, not even the fill step.
     */
    private static void importLocalizationData(Element elem, IBizPropValue mainPropVal) throws ICCException {

       Element temp = XMLUtils.getElementNamed(elem, "LOCALES");
       // xmlLocales collects locales whose update succeeded; defaultPropertyValue keeps the most
       // recent non-empty value read.
       HashSet xmlLocales = new HashSet();
       String defaultPropertyValue = ""; //no Default value

       if(temp !=null){
          List nodelist = XMLUtils.getDirectChildElementsByTagName(temp,"LOCALE");
          int size = nodelist.size();
          for(int i=0;i<size;i++){
             Element local = (Element)nodelist.get(i);
             String lang = local.getAttribute("xml:lang");
             // The xml:lang value is converted back to Java form before the supported-language
             // check, matching the form written by serializeToXML.
             lang=dataSyndUtil.xmlLangToJavaLang(lang);
             if(dataSyndUtil.isLangSupported(lang)){
                IBizPropValue propVal = (IBizPropValue)OMWrapper.getObject(IBizPropValue.class);
                Element localeData = XMLUtils.getElementNamed(local,"VALUE");
                String defaultValue = XMLUtils.getElementText(localeData);
                if(dataSyndUtil.exist(defaultValue)){
                   propVal.setLocaleName(lang);
                   // A fresh object is given the locale and then loaded by the main record's id,
                   // so each update writes that locale's row of the value just created.
                   propVal.load(mainPropVal.getId());
                   propVal.setLocalizedValue(defaultValue);
                   // Set before update, so a value whose update fails still becomes the fill
                   // value, while its locale stays out of xmlLocales and is retried in the fill
                   // loop.
                   defaultPropertyValue = defaultValue;
                   try{
                      propVal.update();
                      xmlLocales.add(lang);
                   }catch(ICCException e){
                      log.error(e.getMessage());
                   }
                }
             }
          } // end for


          // every supported locale not given in the document gets the last localized value read above

          HashSet supportedLocales = dataSyndUtil.getSupportedLocale();
          // Example: XML gives en=A then fr=B, supported locales are en, fr and de; de is absent
          // from xmlLocales, so it is updated with B.
          Iterator iterator = supportedLocales.iterator();
          String locale = null;
          while(iterator.hasNext()){
             locale = (String) iterator.next();
             if(!xmlLocales.contains(locale)){
                // If no localized value passed the exist check, no fill updates are made.
                if(dataSyndUtil.exist(defaultPropertyValue)){
                   IBizPropValue propVal = (IBizPropValue)OMWrapper.getObject(IBizPropValue.class);
                   propVal.setLocaleName(locale);
                   propVal.load(mainPropVal.getId());
                   propVal.setLocalizedValue(defaultPropertyValue);
                   try{
                      // A failed fill update is logged and the loop goes on with the next locale.
                      propVal.update();
                   }catch(ICCException e){
                      log.error(e.getMessage());
                   }
                }
             }
          } // end while

       } //end if temp != null



    }
}
