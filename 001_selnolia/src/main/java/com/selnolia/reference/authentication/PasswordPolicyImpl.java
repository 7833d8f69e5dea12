/*
 * Holds one password policy parsed from an XML element; the constructor fills every field once and
 * the getters only read them. checkPolicy looks up the named policy class through the object
 * manager and hands it this policy and the caller's map, so the parameters and errors parsed here
 * feed that check.
 */
package com.selnolia.reference.authentication;

import com.selnolia.api.authentication.IPasswordPolicy;
import com.selnolia.api.authentication.PolicyCheckResult;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.api.xml.XMLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PasswordPolicyImpl implements IPasswordPolicy {
    private static final Logger log = LogManager.getLogger(PasswordPolicyImpl.class);

    private String name = null;

    /**
     * Stays -1 when the Type attribute is not one of the four names known to getType(String).
     */
    private int type = -1;

    private boolean enabled = false;

    private String description = null;

    private String policyClass = null;

    /**
     * Parameter name to value, both Strings; a repeated Name keeps its last Value.
     */
    private HashMap params = new HashMap();

    private ArrayList errorList = new ArrayList();

    /**
     * The element must carry Name, Type and Enabled attributes; a missing one makes getNamedItem
     * return null and the lines below throw NullPointerException.
     */
    public PasswordPolicyImpl(Node child) {
        Node nameNode = child.getAttributes().getNamedItem("Name");
        Node typeNode = child.getAttributes().getNamedItem("Type");
        Node enabledNode = child.getAttributes().getNamedItem("Enabled");
        name = nameNode.getNodeValue();
        type = this.getType(typeNode.getNodeValue());
        // True for "true" in any letter case, such as "TRUE"; any other text, such as "yes", gives
        // false.
        enabled = enabledNode.getNodeValue().equalsIgnoreCase("true");

        // Get the childNode
        NodeList nl = child.getChildNodes();
        // Only direct children are scanned; a later Description or PolicyClass overwrites an
        // earlier one, while ParamList and ErrorList entries accumulate.
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeName().equals("Description")) {
                description = XMLUtils.getElementText(n);
            } else if (n.getNodeName().equals("PolicyClass")) {
                policyClass = XMLUtils.getElementText(n);
            } else if (n.getNodeName().equals("ParamList")) {
                NodeList pl = n.getChildNodes();
                for (int j = 0; j < pl.getLength(); j++) {
                    Node p = pl.item(j);
                    // Skips whitespace text and comment nodes; each element entry needs both
                    // attributes.
                    if (p.getNodeType() == Node.ELEMENT_NODE) {
                        Node pnameNode = p.getAttributes().getNamedItem("Name");
                        Node valueNode = p.getAttributes().getNamedItem("Value");
                        params.put(pnameNode.getNodeValue(), valueNode.getNodeValue());
                    }
                }
            } else if (n.getNodeName().equals("ErrorList")) {
                NodeList pl = n.getChildNodes();
                for (int j = 0; j < pl.getLength(); j++) {
                    Node p = pl.item(j);
                    if (p.getNodeType() == Node.ELEMENT_NODE) {
                        Node pcodeNode = p.getAttributes().getNamedItem("Code");
                        Node descNode = p.getAttributes().getNamedItem("Description");
                        // Each error keeps a reference back to this policy.
                        PasswordPolicyError ppp = new PasswordPolicyError(this, pcodeNode.getNodeValue(), descNode
                                .getNodeValue());
                        errorList.add(ppp);
                    }
                }
            }
        }

    }

    /**
     * Initialization gives 1, Creation 2, Password 3, Login 4; matching is case-sensitive, so
     * "login" gives -1.
     */
    private int getType(String typeStr) {
        if (typeStr.equals("Initialization")) {
            return 1;
        } else if (typeStr.equals("Creation")) {
            return 2;
        } else if (typeStr.equals("Password")) {
            return 3;
        } else if (typeStr.equals("Login")) {
            return 4;
        }
        return -1;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String getPolicyClass() {
        return policyClass;
    }

    @Override
    public String getParamValue(String key) {
        return (String) params.get(key);
    }

    /**
     * Returns the live map, as getErrorList returns the live list, so a caller's changes alter
     * this policy.
     */
    public HashMap getParams() {
        return params;
    }

    public ArrayList getErrorList() {
        return errorList;
    }

    @Override
    public PolicyCheckResult checkPolicy(HashMap map) {
        try {
            String pc = this.getPolicyClass();
            // The PolicyClass text is the lookup name; without a PolicyClass element pc is null.
            IPolicyClass pClass = (IPolicyClass) OMWrapper.getObjectByName(pc);

            PolicyCheckResult pcr = pClass.checkPolicy(this, map);
            return pcr;
        } catch (ObjMgrException e) {
            e.printStackTrace();
            throw new IllegalStateException("Policy class could not be loaded: " + this.getPolicyClass(), e);
        }
    }

    @Override
    public void debugPrint(String header) {
        log.debug(header);
        log.debug("[Name,Type,Enabled,Description,Class] = " + this.name + "," + type + "," + enabled + ","
                + description + "," + policyClass);

        int i = 0;
        String name, value;
        // HashMap order is unspecified, so these Param indexes only number the log lines, not XML
        // positions.
        Iterator iterator = params.keySet().iterator();
        while (iterator.hasNext()) {
            name = (String) iterator.next();
            value = (String) params.get(name);
            log.debug("Param[" + i + "] = " + name + "," + value);
            i++;
        }

        // Errors are printed with their list position, which follows the XML order.
        for (int j = 0; j < this.getErrorList().size(); j++) {
            PasswordPolicyError sp = (PasswordPolicyError) this.getErrorList().get(j);
            sp.debugPrint(j);
        }
    }
}
