package com.selnolia.reference.appservices.productService.controller;

import com.selnolia.api.exception.ICCException;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * An entity picker that shows the entities as a tree (see TreeViewController) and lets the user
 * pick some. Further parameters: UI_E_TARGET (the form field the picked ids go back to),
 * UI_E_MULTI ("true": several entities can be picked), selectedIds (comma-separated ids picked
 * so far). Further request attributes: pickerTarget, pickerMultiple (Boolean), pickerSelectedIds
 * (List of ids).
 */
public abstract class EntityPickerHierarchyViewController extends TreeViewController
{
    public static final String TARGET_PARAM = "UI_E_TARGET";
    public static final String MULTI_PARAM = "UI_E_MULTI";
    public static final String SELECTED_PARAM = "selectedIds";

    public void execute() throws ControllerException, ICCException, IOException
    {
        request.setAttribute("pickerTarget", request.getParameter(TARGET_PARAM));
        request.setAttribute("pickerMultiple", Boolean.valueOf("true".equalsIgnoreCase(request.getParameter(MULTI_PARAM))));
        List selected = new ArrayList();
        String ids = request.getParameter(SELECTED_PARAM);
        if (ids != null) {
            StringTokenizer st = new StringTokenizer(ids, ",");
            while (st.hasMoreTokens()) {
                String id = st.nextToken().trim();
                if (id.length() > 0 && !selected.contains(id)) {
                    selected.add(id);
                }
            }
        }
        request.setAttribute("pickerSelectedIds", selected);
        buildTree();
        callJSP();
    }
}
