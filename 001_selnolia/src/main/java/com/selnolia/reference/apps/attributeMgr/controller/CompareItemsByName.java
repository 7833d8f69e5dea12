/*
 * Sorts the items on the attribute list page by a name that depends on the kind of item, using a
 * locale-aware collator; items with no name go after named ones. The static name and type lookups
 * are shared with the type comparator. The reversed subclass swaps the arguments, which moves
 * nameless items to the front.
 */
package com.selnolia.reference.apps.attributeMgr.controller;

import com.selnolia.api.apps.attribute.IAttribute;
import com.selnolia.api.apps.attribute.IAttributeParent;
import com.selnolia.bean.simple.IAccAttribDefn;
import com.selnolia.dcm.caf.controller.ForwardController;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Orders the attributes (IAttribute) or attribute parents of the attribute list page by name, in
 * the collation of the user's locale (case ignored).
 */
public class CompareItemsByName implements Comparator
{
    private Collator m_collator;

    public CompareItemsByName(ForwardController controller)
    {
        Locale locale = null;
        // If the locale lookup fails, the JVM default locale is used instead.
        try {
            locale = com.selnolia.api.i18nbase.SelnoliaI18N.getSelnoliaLocale();
        } catch (Exception e) {
            locale = null;
        }
        m_collator = Collator.getInstance(locale == null ? Locale.getDefault() : locale);
        // SECONDARY strength makes accents count but not case: "Color" and "color" compare equal,
        // while "resume" and "résumé" do not.
        m_collator.setStrength(Collator.SECONDARY);
    }

    public int compare(Object o1, Object o2)
    {
        String n1 = name(o1);
        String n2 = name(o2);
        if (n1 == null) {
            return n2 == null ? 0 : 1;
        }
        if (n2 == null) {
            return -1;
        }
        return m_collator.compare(n1, n2);
    }

    static String name(Object o)
    {
        if (o instanceof IAttribute) {
            IAccAttribDefn d = ((IAttribute) o).getDataBean();
            return d == null ? null : d.getName();
        }
        if (o instanceof IAttributeParent) {
            return ((IAttributeParent) o).getName();
        }
        return o == null ? null : o.toString();
    }

    /**
     * Only attributes have a type; parents and any other object give null, which the type
     * comparator places last.
     */
    static Long type(Object o)
    {
        if (o instanceof IAttribute) {
            IAccAttribDefn d = ((IAttribute) o).getDataBean();
            return d == null ? null : d.getAttributeType();
        }
        return null;
    }
}
