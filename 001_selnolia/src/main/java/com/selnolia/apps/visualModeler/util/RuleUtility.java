package com.selnolia.apps.visualModeler.util;

import com.selnolia.api.apps.visualModeler.IBizRuleFragment;
import com.selnolia.api.exception.ICCException;

import java.util.ArrayList;

/**
 * Helpers for rules being edited.
 */
public class RuleUtility {

    /**
     * Brings a fragment tree read from the database into the form the rule pages edit: a
     * boolean operator without an operator is an "and" (0); a comparison without a second
     * function compares with a literal, without an operator compares with "=" (0), and without a
     * null action is false when a value is missing (0). The fragments are changed in memory only;
     * saving the rule stores them.
     */
    public static void convertFragments(IBizRuleFragment fragment) throws ICCException {
        Long type = fragment.getFragmentType();
        if (type != null && type.intValue() == 0) {
            if (fragment.getBoolOp() == null) {
                fragment.setBoolOp(new Long(0));
            }
            ArrayList children = fragment.getChildren();
            for (int i = 0; i < children.size(); i++) {
                convertFragments((IBizRuleFragment)children.get(i));
            }
        } else {
            if (fragment.getFunction2() == null || fragment.getFunction2().trim().length() == 0) {
                fragment.setFunction2("literal");
            }
            if (fragment.getOperator() == null) {
                fragment.setOperator(new Long(0));
            }
            if (fragment.getNullAction() == null) {
                fragment.setNullAction(new Long(0));
            }
        }
    }
}
