/*
 * Converts a rule action to and from an ACTION XML element. serializeToXML writes the type,
 * message type, formula, property name and value, and sequence as attributes, plus per-locale
 * MESSAGE text from a map keyed by action id. importXML chooses the reader by format version.
 * Version 2 and later read the attributes, create the action, import localized messages and then
 * each ACTIONITEM child through ActionItemXMLHandler. Version 1 maps the old action types onto the
 * current ones and creates the action without messages or items.
 */
package com.selnolia.apps.visualModeler.dataSynd;

import com.selnolia.api.apps.visualModeler.IBizRuleAction;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.bean.simple.RuleActionAllBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RuleActionXMLHandler{

      private static final Logger log = LogManager.getLogger(RuleActionXMLHandler.class);

      /**
       * Returns null for a null action without touching the document; otherwise the element is
       * appended to rootElec, and a LOCALES child is always added, empty when the map has no list
       * for the action id.
       */
      public static Element serializeToXML(Document doc, Element rootElec, IBizRuleAction actionBiz, HashMap hmAllLocalesRuleAction) throws ICCException {
              if(actionBiz == null) return null;
              Element elem = null;
              elem = doc.createElement("ACTION");
              Long ltemp = actionBiz.getActionType();
              // TYPE, MSGTYPE and SEQ are written only when set, while FORMULA, PROPNAME and
              // PROPVALUE are written unconditionally.
              if(ltemp != null){
                elem.setAttribute("TYPE",actionBiz.getActionType().toString());
              }
              ltemp = actionBiz.getActionMessageType();
              if(ltemp != null){
                elem.setAttribute("MSGTYPE",ltemp.toString());
              }
              elem.setAttribute("FORMULA",actionBiz.getActionFormula());
              elem.setAttribute("PROPNAME",actionBiz.getPropName());
              elem.setAttribute("PROPVALUE",actionBiz.getPropValue());
              ltemp = actionBiz.getSequenceNumber();
              if(ltemp != null){
                elem.setAttribute("SEQ",ltemp.toString());
              }
              rootElec.appendChild(elem);
              Element locales = doc.createElement("LOCALES");
              elem.appendChild(locales);
              ArrayList arrActions = (ArrayList)hmAllLocalesRuleAction.get(actionBiz.getId());
              if(arrActions != null){
                 Iterator iter = arrActions.iterator();
                 while(iter.hasNext()){
                   RuleActionAllBean ruleBean = (RuleActionAllBean)iter.next();
                   // Locales whose message fails the exist check get no LOCALE element.
                   if(dataSyndUtil.exist(ruleBean.getMessage())){
                      Element locale = doc.createElement("LOCALE");
                      locale.setAttribute("xml:lang", dataSyndUtil.javaLangToXMLlang(ruleBean.getLocale()));
                      locales.appendChild(locale);
                      Element localeName = doc.createElement("MESSAGE");
                      XMLUtils.setTextValue(localeName,ruleBean.getMessage());
                      locale.appendChild(localeName);
                   }
                 }
              }

              return elem;
      }

      /**
       * Version above 1 uses the current reader, exactly 1 the old one, and 0 or below returns
       * null without creating anything.
       */
      public static IBizRuleAction importXML(org.w3c.dom.Element elem,Long ruleId, int version) throws ICCException {
              IBizRuleAction ruleAction = null;
              if(version>1){
                 ruleAction = importVersion2Actions(elem,ruleId,version);
              }else if(version == 1){
                 ruleAction = importVersion1Actions(elem,ruleId);
              }

              return ruleAction;
      }

      private static IBizRuleAction importVersion2Actions(Element elem,Long ruleId, int version) throws ICCException {

              IBizRuleAction ruleAction = (IBizRuleAction)OMWrapper.getObject(IBizRuleAction.class);
              ruleAction.setRuleKey(ruleId);
              // TYPE must be numeric text, otherwise the Long constructor throws
              // NumberFormatException, which this method does not catch.
              Long actionType = new Long(elem.getAttribute("TYPE"));
              ruleAction.setActionType(actionType);
              String temp = elem.getAttribute("MSGTYPE");
              // Optional attributes are applied only when they pass the exist check, leaving the
              // new action's own values otherwise.
              if(dataSyndUtil.exist(temp)){
                ruleAction.setActionMessageType(new Long(temp));
              }

              temp = elem.getAttribute("FORMULA");
              if(dataSyndUtil.exist(temp)) ruleAction.setActionFormula(temp);

              temp = elem.getAttribute("PROPNAME");
              if(dataSyndUtil.exist(temp)) ruleAction.setPropName(temp);

              temp = elem.getAttribute("PROPVALUE");
              if(dataSyndUtil.exist(temp)) ruleAction.setPropValue(temp);

              temp = elem.getAttribute("SEQ");
              if(dataSyndUtil.exist(temp)) ruleAction.setSequenceNumber(new Long(temp));

              // On create failure the error is logged and null returned, so neither localized
              // messages nor action items are imported.
              try{
                 ruleAction.create();
              }catch(ICCException e){
                 log.error(e.getMessage());
                 return null;
              }

              // Runs after create because localized rows are loaded by the new action's id, which
              // is also passed to each action item.
              importLocalizationData(elem,ruleAction);

              // now insert all the action items tied to this action
              List actionItemList = XMLUtils.getDirectChildElementsByTagName(elem, "ACTIONITEM");
              int size = actionItemList.size();
              // Each direct ACTIONITEM child is imported under the new action with the same format
              // version; the item results are not checked.
              for(int i=0;i<size;i++){
                      Element itemElem = (Element)actionItemList.get(i);
                      ActionItemXMLHandler.importXML(itemElem,ruleAction.getId(),version);
              }

              return ruleAction;
      }

      /**
       * Old TYPE 0 and 2 both become message actions of type 0 using MESSAGE and MSGTYPE, e.g.
       * TYPE=2 with MSGTYPE=1 gives type 0 and message type 1; old TYPE 1 becomes type 1 with
       * FORMULA; other values match no case and the action is created with no type set.
       */
      private static IBizRuleAction importVersion1Actions(Element elem,Long ruleId) throws ICCException {

         IBizRuleAction ruleAction = (IBizRuleAction)OMWrapper.getObject(IBizRuleAction.class);
         ruleAction.setRuleKey(ruleId);
         Long actionType=null;
         actionType = new Long(elem.getAttribute("TYPE"));

         int ruleType = actionType.intValue();

         // map the version 1 action types to version 2 types
         switch (ruleType){
           case 0:   //this is an old MESSAGE action, call it TYPE_MESSAGE (0)
           case 2:
              ruleAction.setActionType(new Long(0));
              ruleAction.setMessage(elem.getAttribute("MESSAGE"));
              // Message actions need a numeric MSGTYPE, parsed the same way as TYPE.
              ruleAction.setActionMessageType(new Long(elem.getAttribute("MSGTYPE")));
              ruleAction.setSequenceNumber(new Long(0));
              break;
           case 1:  //this is an old COMPUTE action, call it CHANGE_PROPERTY_VALUE (1)
              ruleAction.setActionType(new Long(1));
              ruleAction.setActionFormula(elem.getAttribute("FORMULA"));
              ruleAction.setSequenceNumber(new Long(0));
              break;
         }

         try{
           ruleAction.create();
         }catch(ICCException e){
           log.error(e.getMessage());
           return null;
         }

         return ruleAction;
      }

      /**
       * Stores each supported locale's MESSAGE from LOCALES, then gives every supported locale not
       * stored the last message that was stored.
       */
      private static void importLocalizationData(Element propElem,IBizRuleAction mainAction) throws ICCException {
              Element temp = XMLUtils.getElementNamed(propElem, "LOCALES");

	        HashSet xmlLocales = new HashSet();
		String defaultMessage="";

              if(temp !=null){
                List nodelist = XMLUtils.getDirectChildElementsByTagName(temp,"LOCALE");
                int size = nodelist.size();
                for(int i=0;i<size;i++){
                        Element local = (Element)nodelist.get(i);
                        String lang = local.getAttribute("xml:lang");
                        //back convert from ISO codes.
                        lang=dataSyndUtil.xmlLangToJavaLang(lang);
                        if(dataSyndUtil.isLangSupported(lang)){
                                IBizRuleAction action = (IBizRuleAction)OMWrapper.getObject(IBizRuleAction.class);
                                Element localeData = XMLUtils.getElementNamed(local,"MESSAGE");
                                String msg = XMLUtils.getElementText(localeData);
                                if(dataSyndUtil.exist(msg)){
                                        action.setLocaleName(lang);
                                        action.load(mainAction.getId());
                                        action.setMessage(msg);
                                        // defaultMessage and xmlLocales change only after a
                                        // successful update, so a locale whose update failed is
                                        // retried in the fill loop with the last stored message.
                                        try{ action.update();
										defaultMessage=msg;
										xmlLocales.add(lang);
										}
                                        catch(ICCException e){log.error(e.getMessage());}
                                }
                        }
                }
	      }

		// every supported locale not given in the document gets the last message stored above

		HashSet supportedLocales = dataSyndUtil.getSupportedLocale();
		// The fill loop sits outside the LOCALES check, so it also runs when the element has no
		// LOCALES, with defaultMessage still at its initial value.
		Iterator iterator = supportedLocales.iterator();
		String locale = null;
		while(iterator.hasNext()){
			locale = (String) iterator.next();
			if(!xmlLocales.contains(locale)){
				// Example: stored en=Hi, supported en and fr, so fr is loaded from the main
				// action's id and updated with Hi.
				if(dataSyndUtil.exist(defaultMessage)){
                IBizRuleAction action = (IBizRuleAction)OMWrapper.getObject(IBizRuleAction.class);
					action.setLocaleName(locale);
					action.load(mainAction.getId());
					action.setMessage(defaultMessage);
					try{
						action.update();
					}catch(ICCException e){
						// A failed fill update is logged and the loop continues with the next
						// locale.
						log.error(e.getMessage());
					}
				}
			}
		}
      }
}
