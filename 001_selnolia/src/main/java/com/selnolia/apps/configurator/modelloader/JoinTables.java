package com.selnolia.apps.configurator.modelloader;

import com.selnolia.api.apps.configurator.IItemBean;
import com.selnolia.api.apps.configurator.WalkModel;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.apps.configurator.bean.AbstractItemBean;
import com.selnolia.apps.configurator.bean.ModelBean;
import com.selnolia.apps.configurator.main.ConstraintTable;

import java.util.ArrayList;

/**
 * Builds the constraint tables a parsed model's items describe in their properties. Tables of an
 * item that are out of their date range are left out; a table joinable with one already built
 * is merged into it.
 */
public class JoinTables extends WalkModel {

    private ModelBean m_model;

    public JoinTables(ModelBean model) {
        super(model);
        m_model = model;
    }

    public int onItemEntry(IItemBean item) throws SelnoliaException {
        int count = item.getConstraintTableCount();
        if (count <= 0 || !(item instanceof AbstractItemBean)) {
            return 0;
        }
        AbstractItemBean bean = (AbstractItemBean) item;
        ArrayList tables = new ArrayList();
        for (int i = 0; i < count; i++) {
            if (!bean.isConstraintTableValid(i)) {
                continue;
            }
            ConstraintTable table = new ConstraintTable(m_model, item, i);
            ConstraintTable joined = null;
            for (int j = 0; j < tables.size() && joined == null; j++) {
                ConstraintTable t = (ConstraintTable) tables.get(j);
                if (t.isJoinable(table)) {
                    joined = t.join(table);
                }
            }
            if (joined == null) {
                tables.add(table);
            }
        }
        bean.setConstraintTables(tables.size() > 0 ? tables : null);
        return 0;
    }
}
