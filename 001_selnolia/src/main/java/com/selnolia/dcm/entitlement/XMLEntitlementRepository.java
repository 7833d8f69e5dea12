/*
 * The constructor reads the XML document once and passes it to load, which fills four name-keyed
 * maps; all the find methods afterwards are plain map lookups. A missing file, an unreadable file
 * or a parse failure is only logged, which leaves every map empty while construction still
 * succeeds. load makes three passes over the root's children: user functions first, then user
 * types and domain definitions, then partner types. That order lets user types refer to functions,
 * and partner types refer to user types, wherever those elements stand in the file.
 */
package com.selnolia.dcm.entitlement;

import com.selnolia.api.dispatchAuthorization.Domain;
import com.selnolia.api.dispatchAuthorization.DomainDefinition;
import com.selnolia.api.dispatchAuthorization.DomainRole;
import com.selnolia.api.dispatchAuthorization.FormalRole;
import com.selnolia.api.dispatchAuthorization.PartnerType;
import com.selnolia.api.dispatchAuthorization.UserFunction;
import com.selnolia.api.dispatchAuthorization.UserType;
import com.selnolia.api.preferences.Preferences;
import com.selnolia.api.resourceLocator.ResourceEntry;
import com.selnolia.api.resourceLocator.ResourceLocator;
import com.selnolia.dcm.core.AppEntitlementRepository;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The entitlement repository of the profile manager (object map: EntitlementRepository): the
 * framework's application domains and roles (AppEntitlementRepository), plus the user types, user
 * functions, partner types and named domain definitions read from an XML file.
 * <p>
 * The file is the one named by the preference Entitlement.RepositoryFile (found through the
 * resource locator), else the class path resource
 * com/selnolia/dcm/entitlement/DefaultEntitlements.xml. Its form:
 * <pre>
 * &lt;Entitlements&gt;
 *   &lt;DomainDefinition Name="Storefront"&gt;&lt;Domain Name="Storefront"/&gt;&lt;/DomainDefinition&gt;
 *   &lt;UserFunction Name="Administrator" Label="Administrator"/&gt;
 *   &lt;UserType Name="DirectUser"&gt;
 *     &lt;MandatoryRole Name="Partner.User"/&gt;
 *     &lt;Function Name="Administrator"&gt;&lt;Role Name="Partner.Administrator"/&gt;&lt;/Function&gt;
 *   &lt;/UserType&gt;
 *   &lt;PartnerType Name="DirectPartner"&gt;&lt;UserType Name="DirectUser"/&gt;&lt;/PartnerType&gt;
 * &lt;/Entitlements&gt;
 * </pre>
 * A user's roles must be exactly the mandatory roles of its user type plus the roles of its
 * functions (UserContactPersister.validityCheckRoles). Roles are the same in every domain.
 */
public class XMLEntitlementRepository extends AppEntitlementRepository {

    private static final Logger log = LogManager.getLogger(XMLEntitlementRepository.class);

    public static final String FILE_PREFERENCE = "Entitlement.RepositoryFile";
    public static final String DEFAULT_RESOURCE = "com/selnolia/dcm/entitlement/DefaultEntitlements.xml";

    /**
     * Linked maps keep document order for listings. A repeated Name replaces the earlier value but
     * keeps the earlier position in the order.
     */
    private final Map m_userTypes = new LinkedHashMap();
    private final Map m_functions = new LinkedHashMap();
    private final Map m_partnerTypes = new LinkedHashMap();
    /**
     * Order is not kept for definitions; they are only looked up by name.
     */
    private final Map m_definitions = new HashMap();

    /**
     * Does file and parse I/O during construction. The summary log line is written even when
     * nothing was loaded.
     */
    public XMLEntitlementRepository() {
        Document doc = readDocument();
        if (doc != null) {
            load(doc);
        }
        log.info("Entitlement repository: " + m_userTypes.size() + " user types, " + m_functions.size()
                + " functions, " + m_partnerTypes.size() + " partner types, " + m_definitions.size() + " domain definitions");
    }

    // ------------------------------------------------------------------ EntitlementRepository

    public UserType findUserType(String name) {
        // A null name returns null without a lookup; findUserFunction behaves the same way.
        return name == null ? null : (UserType) m_userTypes.get(name);
    }

    public UserFunction findUserFunction(String name) {
        return name == null ? null : (UserFunction) m_functions.get(name);
    }

    /**
     * The partner type; an unknown name (e.g. a partner without organization type) gets the
     * partner type named "" of the file, if any.
     */
    public PartnerType findPartnerType(String name) {
        // DOM getAttribute returns "" for an absent Name, so a PartnerType element without a Name
        // becomes the fallback. Example: findPartnerType(null) and findPartnerType("Unknown") both
        // return that entry, or null if the file has none.
        PartnerType type = name == null ? null : (PartnerType) m_partnerTypes.get(name);
        if (type == null) {
            type = (PartnerType) m_partnerTypes.get("");
        }
        return type;
    }

    public DomainDefinition findDomainDefinition(String name) {
        // No file entry is stored under null, so a null name always goes to the framework lookup.
        // A file definition shadows a framework one with the same name.
        DomainDefinition def = (DomainDefinition) m_definitions.get(name);
        return def != null ? def : super.findDomainDefinition(name);
    }

    // ------------------------------------------------------------------ loading

    private Document readDocument() {
        String fileName = null;
        // A failing preference lookup is treated as no preference, so the class path default is
        // used.
        try {
            fileName = Preferences.getPreferences().getString(FILE_PREFERENCE, null);
        } catch (RuntimeException e) {
            fileName = null;
        }
        try {
            InputStream in = null;
            if (fileName != null) {
                // The preference value is resolved through the resource locator, not as a plain
                // file path. An unknown entry falls through to the default resource.
                ResourceEntry entry = ResourceLocator.getDefaultResourceLocator().getResourceEntry(fileName);
                if (entry != null) {
                    in = entry.getUrl().openStream();
                } else {
                    log.warn("No entitlement file " + fileName + "; using " + DEFAULT_RESOURCE);
                }
            }
            // Also reached when no preference is set at all.
            if (in == null) {
                in = XMLEntitlementRepository.class.getClassLoader().getResourceAsStream(DEFAULT_RESOURCE);
            }
            if (in == null) {
                log.error("No entitlement definitions: no user types, functions or partner types");
                return null;
            }
            try {
                // A default factory is neither namespace-aware nor validating, so elements are
                // matched by their plain tag names.
                return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            } finally {
                // Closes the stream even when parsing throws; the exception then reaches the outer
                // catch.
                in.close();
            }
        } catch (Exception e) {
            log.error("Cannot read the entitlement definitions", e);
            return null;
        }
    }

    /**
     * Adds to the maps without clearing them, so loading a second document merges its entries and
     * replaces same-named ones.
     */
    void load(Document doc) {
        Element root = doc.getDocumentElement();
        // First pass: only UserFunction elements, so that Function references in user types
        // resolve to these instances.
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element el = (Element) n;
            String name = el.getAttribute("Name");
            if ("UserFunction".equals(el.getTagName())) {
                String label = el.getAttribute("Label");
                String function = el.getAttribute("Function");
                // An empty or absent Function or Label attribute falls back to Name. Example:
                // <UserFunction Name="Administrator"/> has name, function and label all equal to
                // "Administrator".
                m_functions.put(name, new XUserFunction(name, function.length() > 0 ? function : name,
                        label.length() > 0 ? label : name));
            }
        }
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element el = (Element) n;
            String name = el.getAttribute("Name");
            if ("UserType".equals(el.getTagName())) {
                XUserType type = new XUserType(name);
                for (Node c = el.getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (!(c instanceof Element)) {
                        continue;
                    }
                    Element ce = (Element) c;
                    if ("MandatoryRole".equals(ce.getTagName())) {
                        // Roles compare by name, so a repeated MandatoryRole collapses into one
                        // set entry.
                        type.mandatory.add(new XRole(ce.getAttribute("Name")));
                    } else if ("Function".equals(ce.getTagName())) {
                        String fname = ce.getAttribute("Name");
                        XUserFunction function = (XUserFunction) m_functions.get(fname);
                        if (function == null) {
                            // A function used only inside a user type is created with its name as
                            // function and label, and registered, so findUserFunction finds it
                            // too.
                            function = new XUserFunction(fname, fname, fname);
                            m_functions.put(fname, function);
                        }
                        List roles = new ArrayList();
                        // getElementsByTagName searches all descendants, so Role elements nested
                        // at any depth under the Function count.
                        NodeList rl = ce.getElementsByTagName("Role");
                        for (int i = 0; i < rl.getLength(); i++) {
                            roles.add(new XRole(((Element) rl.item(i)).getAttribute("Name")));
                        }
                        // Keyed by the shared XUserFunction instance. A second Function element
                        // with the same name in one type replaces the earlier role list.
                        type.functions.put(function, roles);
                    }
                }
                m_userTypes.put(name, type);
            } else if ("DomainDefinition".equals(el.getTagName())) {
                XDomainDefinition def = new XDomainDefinition(name);
                // Matches Domain elements at any depth under the definition.
                NodeList dl = el.getElementsByTagName("Domain");
                for (int i = 0; i < dl.getLength(); i++) {
                    String dname = ((Element) dl.item(i)).getAttribute("Name");
                    def.domains.put(dname, new XDomain(dname, def));
                }
                m_definitions.put(name, def);
            }
        }
        // Third pass, run once every user type is known.
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "PartnerType".equals(((Element) n).getTagName())) {
                Element el = (Element) n;
                XPartnerType type = new XPartnerType(el.getAttribute("Name"));
                NodeList ul = el.getElementsByTagName("UserType");
                for (int i = 0; i < ul.getLength(); i++) {
                    String uname = ((Element) ul.item(i)).getAttribute("Name");
                    UserType ut = (UserType) m_userTypes.get(uname);
                    // An unknown user type is skipped with a warning; the partner type is still
                    // registered without it.
                    if (ut == null) {
                        log.warn("Partner type " + type.name + " names unknown user type " + uname);
                    } else {
                        type.userTypes.add(ut);
                    }
                }
                m_partnerTypes.put(type.name, type);
            }
        }
    }

    // ------------------------------------------------------------------ definitions

    /** A role by name, the same in every domain. */
    static class XRole implements FormalRole, DomainRole, Serializable {
        /**
         * Used as both the formal name and the domain-specific name, which is why a role is the
         * same in every domain.
         */
        private final String name;

        XRole(String name) {
            this.name = name;
        }

        public String getRoleName() {
            return name;
        }

        public String getDomainRoleName() {
            return name;
        }

        public FormalRole getFormalRole() {
            return this;
        }

        /**
         * Equal to any Role implementation with the same role name, not only to other XRoles;
         * hashCode uses the same name.
         */
        public boolean equals(Object o) {
            return o instanceof com.selnolia.api.dispatchAuthorization.Role
                    && name.equals(((com.selnolia.api.dispatchAuthorization.Role) o).getRoleName());
        }

        public int hashCode() {
            return name.hashCode();
        }

        public String toString() {
            return name;
        }
    }

    /**
     * Uses Object equality, so the same name from two instances is two different map keys.
     * findRolesForFunction compensates for this with a name search.
     */
    static class XUserFunction implements UserFunction, Serializable {
        private final String name;
        private final String function;
        private final String label;

        XUserFunction(String name, String function, String label) {
            this.name = name;
            this.function = function;
            this.label = label;
        }

        public String getName() {
            return name;
        }

        public String getFunction() {
            return function;
        }

        public String getLabel() {
            return label;
        }

        public String toString() {
            return name;
        }
    }

    static class XUserType implements UserType, Serializable {
        private final String name;
        /**
         * Package-visible, so load fills these directly. Entries in functions map an XUserFunction
         * to its List of XRole.
         */
        final Set mandatory = new LinkedHashSet();
        final Map functions = new LinkedHashMap();

        XUserType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public Set findMandatoryRoles(Domain domain) {
            // The domain is ignored. Each call returns a fresh copy, so changes made by callers
            // never reach the type.
            return new LinkedHashSet(mandatory);
        }

        public Collection getFunctions() {
            // A read-only view of the functions in the order they appear in the file.
            return Collections.unmodifiableCollection(functions.keySet());
        }

        public Collection findRolesForFunction(UserFunction function) {
            if (function == null) {
                return Collections.EMPTY_LIST;
            }
            // First tries a lookup by instance. If that misses, a function object from elsewhere
            // matches the first stored function with the same getName, for example another
            // repository's "Administrator".
            List roles = (List) functions.get(function);
            if (roles == null) {
                for (java.util.Iterator it = functions.keySet().iterator(); it.hasNext();) {
                    UserFunction f = (UserFunction) it.next();
                    if (f.getName().equals(function.getName())) {
                        roles = (List) functions.get(f);
                        break;
                    }
                }
            }
            // Callers get a read-only view of the stored list; no match gives the shared empty
            // list.
            return roles == null ? Collections.EMPTY_LIST : Collections.unmodifiableList(roles);
        }

        public String toString() {
            return "UserType[" + name + "]";
        }
    }

    static class XPartnerType implements PartnerType, Serializable {
        final String name;
        /**
         * Holds only resolvable user types, in document order.
         */
        final List userTypes = new ArrayList();

        XPartnerType(String name) {
            this.name = name;
        }

        public Collection getUserTypes() {
            return Collections.unmodifiableList(userTypes);
        }

        public String toString() {
            return "PartnerType[" + name + "]";
        }
    }

    static class XDomainDefinition implements DomainDefinition, Serializable {
        private final String name;
        final Map domains = new LinkedHashMap();

        XDomainDefinition(String name) {
            this.name = name;
        }

        /** A listed domain; another name makes a domain of this definition too. */
        public Domain findDomain(String domainName) {
            if (domainName == null) {
                return null;
            }
            Domain d = (Domain) domains.get(domainName);
            // Any other name gets a new domain tied to this definition on each call. Domains
            // compare by name, so repeated calls give equal results.
            return d != null ? d : new XDomain(domainName, this);
        }

        public Set getRoleSet() {
            // Returns a new, empty set on each call.
            return new LinkedHashSet();
        }

        public String toString() {
            return "DomainDefinition[" + name + "]";
        }
    }

    static class XDomain implements Domain, Serializable {
        private final String name;
        private final DomainDefinition definition;

        XDomain(String name, DomainDefinition definition) {
            this.name = name;
            this.definition = definition;
        }

        public String getName() {
            return name;
        }

        public DomainDefinition getDomainDefinition() {
            return definition;
        }

        public boolean equals(Object o) {
            // Equal to any Domain with the same name, whatever its definition.
            return o instanceof Domain && name.equals(((Domain) o).getName());
        }

        public int hashCode() {
            return name.hashCode();
        }

        public String toString() {
            return "Domain[" + name + "]";
        }
    }
}
