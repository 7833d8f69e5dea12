package com.selnolia.dataservices;

import static org.junit.Assert.assertEquals;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsLookupHelper;
import com.selnolia.bean.simple.WidgetListBean;

import org.junit.Test;

public class LookupHelperTest {

    @Test
    public void theFirstConnectionLoadsTheLookupCodesWhenNotStandAlone() throws Exception {
        DsTestSupport.start();
        new WidgetListBean().restore(new DataContext(), null);
        DsLookupHelper lookups = DsLookupHelper.getInstance();
        assertEquals("OPN", lookups.getExternalLookUpCode("OrderStatus", Long.valueOf(1)));
        assertEquals(Long.valueOf(2), lookups.getLookUpCodeFromExternalLookUpCode("OrderStatus", "SHP"));
    }
}
