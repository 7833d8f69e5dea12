package com.selnolia.dataservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import com.selnolia.api.dataservices.DataServicesException;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The service pool of a data source; POOLTEST (test-prefs.xml) allows one service. */
public class DataSourceInfoTest {

    /** A service whose revalidation fails while s_fail is set. */
    public static class PoolTestService extends DataService {
        static boolean s_fail = false;
        static int s_disconnects = 0;

        public void validate(DsContext context, long connectTimeOut, boolean reconnectOnTimeout)
            throws DataServicesException {
            if (s_fail) {
                throw new DataServicesException("connection lost");
            }
        }

        public void disconnect() {
            s_disconnects++;
        }

        public void restore(DsContext dsContext, Operation op, Vector descList) {
        }

        public void persist(DsContext dsContext, Operation op) {
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        DsTestSupport.start();
    }

    @Test(timeout = 10000)
    public void aPooledServiceThatFailsRevalidationIsClosedAndGivesBackItsSlot() throws Exception {
        DataSourceInfo info = new DataSourceInfo("POOLTEST");
        DataService first = info.getQuerySrvc(null);
        info.freeQuerySrvc(first);
        PoolTestService.s_fail = true;
        try {
            info.getQuerySrvc(null);
            fail("revalidation failed");
        } catch (DataServicesException expected) {
        }
        PoolTestService.s_fail = false;
        assertEquals(1, PoolTestService.s_disconnects);
        // the only slot is free again, so a new service is made instead of waiting for ever
        assertNotSame(first, info.getQuerySrvc(null));
    }
}
