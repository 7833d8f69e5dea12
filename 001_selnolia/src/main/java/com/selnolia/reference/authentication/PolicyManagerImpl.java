/*
 * Loads password policies from an XML document into a static list and runs checks against them,
 * chosen by a numeric type. loadPolicies parses the document with validation on, and
 * loadPoliciesLocal turns each element child of the root into a PasswordPolicyImpl, keeping only
 * the enabled ones. Because the list is static, every instance, including the one from getPMI,
 * sees the same policies. The check methods use type 3 for passwords, 2 for creation and 4 for
 * login, walk the list in load order and return the first result that has an error. Type 1
 * supplies the init method read by getInitPolicyType; checks find nothing until loading has run.
 */
package com.selnolia.reference.authentication;

import com.selnolia.api.authentication.AuthenticationException;
import com.selnolia.api.authentication.ConfigurationException;
import com.selnolia.api.authentication.IPasswordPolicy;
import com.selnolia.api.authentication.PolicyCheckResult;
import com.selnolia.api.authentication.PolicyLoadResult;
import com.selnolia.api.authentication.SPIIdentity;
import com.selnolia.api.authentication.SPIPolicyManager;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.xml.SelnoliaParserException;
import com.selnolia.api.xml.XMLParser;
import com.selnolia.bean.simple.AuthenticationUserContactBean;
import com.selnolia.bean.simple.IDataAuthenticationUserContact;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PolicyManagerImpl implements SPIPolicyManager
{
    /**
     * Supplies the localized messages for the AuthenticationExceptions thrown below.
     */
    ResourceBundle                  rBundle             = SelnoliaI18N.getBundle("com.selnolia.api.authentication.AuthenticationResourceBundle");
    public static String            PPP_SPI             = "PasswordPolicyParamIdentity";
    private static final Logger     log                 = LogManager.getLogger(PolicyManagerImpl.class);
    /**
     * Filled only by loadPoliciesLocal; its insertion order decides which failing policy is
     * reported first.
     */
    private static ArrayList<IPasswordPolicy> m_policies = new ArrayList();
    private static PolicyManagerImpl pmi = null;
    
    /**
     * Creates the shared instance on the first call and returns the same one afterwards; the
     * policies themselves live in the static list whichever instance loaded them.
     */
    public static PolicyManagerImpl getPMI()
    {
        if (pmi == null)
        {
            pmi = new PolicyManagerImpl();
        }
        return pmi;
    }

    /**
     * Parser and I/O failures are wrapped in AuthenticationException, so that is the only checked
     * exception that leaves. On success the result carries code 0.
     */
    public PolicyLoadResult  loadPolicies(URL url) throws AuthenticationException 
    {
        PolicyLoadResult pl = null;
        
        try
        {
            XMLParser parser = new XMLParser();
            parser.setValidation(true);
            
            // A null URL is reported with the missing-policy-file message before any stream is
            // opened.
            if (url == null)
                throw new AuthenticationException(rBundle.getString("CMGT_AUTHENTICATION_POLICY_FILE_MISSING"));
            Document doc = parser.parse(url.openStream());            
            Element root = doc.getDocumentElement();
            
            loadPoliciesLocal(root);
            pl =  new PolicyLoadResult(0, "Done Loading");
        } 
        
        catch(SelnoliaParserException e)
        {
           throw new AuthenticationException(e);
        } 
        
        catch (IOException e)
        {
           throw new AuthenticationException(e);
        }
        
        return pl;
    }
    
    /**
     * Only direct children of the root are read; text and comment nodes are skipped and disabled
     * policies are dropped. Entries are appended, not replaced, so a root with three policy
     * elements, one of them disabled, grows the list by two on every load.
     */
    private void loadPoliciesLocal(Node child)
    {
        NodeList nl = child.getChildNodes();
        Node n = null;

        for (int i=0; i<nl.getLength(); i++)
        {
            n = nl.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE)
            {
                IPasswordPolicy sp = (IPasswordPolicy) new PasswordPolicyImpl(n);
                if (sp.isEnabled())
                {
                    m_policies.add(sp);
                }
            }
        }
    }

    /**
     * Returns the static list itself, so callers see later loads.
     */
    public ArrayList getPolicies()
    {
        return m_policies;
    }
    
    public void showPolicies()
    {
        for (int i=0; i<m_policies.size(); i++)
        {
            IPasswordPolicy sp = m_policies.get(i);
            sp.debugPrint("Showing Policy "+i);
        }
    }

    /**
     * Returns the first type 1 policy in load order, or null if there is none.
     */
    public IPasswordPolicy getInitPolicy() throws AuthenticationException
    {
        IPasswordPolicy sp = null;
        for (int i=0; i< m_policies.size(); i++)
        {
            sp = m_policies.get(i);
            if (sp.getType() == 1)
               return sp;
        }

        return null;
    }

    /**
     * Accepts exactly the two codes getInitPolicyType can return.
     */
    public boolean isValidInitType(int initType) 
    {
        if (initType == 1 ||
            initType == 2)
            return true;
        return false;
    }
    
    /**
     * Reads the InitMethod parameter without regard to case, so "systemgenerated" gives 1 and
     * "USERSPECIFIED" gives 2. Any other value, null included, throws with that value placed in
     * the message, and a missing type 1 policy throws before the parameter is read.
     */
    public int  getInitPolicyType()  throws AuthenticationException
    {
        IPasswordPolicy sp = getInitPolicy();
        if (sp == null)
           throw new AuthenticationException(rBundle.getString("CMGT_AUTHENTICATION_MISSING_INIT_POLICY"));
        String s = sp.getParamValue("InitMethod");
        if ("SystemGenerated".equalsIgnoreCase(s))
            return 1;
        if ("UserSpecified".equalsIgnoreCase(s))
            return 2;

        String [] args = { s };
        throw new AuthenticationException(MessageFormat.format(rBundle.getString("CMGT_AUTHENTICATION_INVALID_INIT_POLICY"),(Object[]) args));
    }

    /*
    * Calls each policy of the specified type until a policy reports an error.
     */
    public PolicyCheckResult checkPoliciesCommon(Object obj, int type)
    {
        // A null or wrongly typed argument is a ConfigurationException, not a failed check.
        if ((obj == null) || (!(obj instanceof IDataAuthenticationUserContact)))
            throw new ConfigurationException("PolicyManagerImpl received null authorization object or unexpected type: " + obj);
            
        IDataAuthenticationUserContact aucb = (IDataAuthenticationUserContact)obj;
        // Policies receive the user through this map under this key; checkLoginPolicies uses the
        // same key and adds the User.
        HashMap map = new HashMap();
        map.put("AuthenticationUserContactBean", aucb);

        for (int i=0; i< m_policies.size(); i++)
        {
            IPasswordPolicy sp = m_policies.get(i);
            // With three policies of the requested type where the second fails, the third never
            // runs and the second's result is returned.
            if (sp.getType() == type)
            {
                PolicyCheckResult pcr = sp.checkPolicy(map);
                if (pcr.hasError())
                {
                    log.info("PolicyCheck " + sp.getName() + " failed for user " + aucb.getUserLogin() + " due to " + pcr.getResultString());
                    return pcr;
                }
            }
        }
        return PolicyCheckResult.NO_ERROR;
    }

    /**
     * Users with a special password skip the type 3 checks entirely.
     */
    public PolicyCheckResult checkPasswordPolicies(Object aucb)
    {
        if (AuthenticationUtils.isSpecialPassword((AuthenticationUserContactBean)aucb))
            return PolicyCheckResult.NO_ERROR;
        return checkPoliciesCommon((AuthenticationUserContactBean)aucb, 3);
    }
    
    public PolicyCheckResult checkLoginPolicies(SPIIdentity identity)
    {
        // Only identities that can supply both the auth user bean and the User are checked; any
        // other type throws.
        if (identity instanceof UserAwareIdentity)
        {
            UserAwareIdentity userAwareIdentity = (UserAwareIdentity)identity;
            AuthenticationUserContactBean aucb = (AuthenticationUserContactBean)userAwareIdentity.getAuthUserBean();

            HashMap map = new HashMap();
            map.put("AuthenticationUserContactBean", aucb);
            map.put("User", userAwareIdentity.getUser());

            // Starting from NO_ERROR means that, when no type 4 policy exists, that value is
            // returned. Otherwise the last passing result is returned.
            PolicyCheckResult pcr = PolicyCheckResult.NO_ERROR;

            for (int i=0; i< m_policies.size(); i++)
            {
                IPasswordPolicy sp = m_policies.get(i);
                if (sp.getType() == 4)
                {
                    pcr = sp.checkPolicy(map);

                    if (pcr.hasError())
                    {
                        log.info("PolicyCheck " + sp.getName() + " failed for user " + aucb.getUserLogin() + " due to " + pcr.getResultString());
                        return pcr;
                    }
                }
            }

            return pcr;
        }
        else
        {
            throw new ConfigurationException("Unexpected identity type.");
        }
    }

    /**
     * The same special-password bypass applies here, but the type 2 creation policies are run.
     */
    public PolicyCheckResult checkCreationPolicies(Object aucb)
    {
        if (AuthenticationUtils.isSpecialPassword((AuthenticationUserContactBean)aucb))
            return PolicyCheckResult.NO_ERROR;
        return checkPoliciesCommon((AuthenticationUserContactBean)aucb, 2);
    }
}
