/*
 * Checks OrgServiceHelper against the group fixture for user 1. The ids of the permitted org tree
 * nodes must come back in a fixed order, and the declare plan for org 101 over March 2024 must
 * take its number and tax type from the stubbed reply.
 */
package kd.taxc.tcvvt.common.helper;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;
import kd.bos.stub.Store;

public class OrgServiceHelperTest {
    @Before
    public void setUp() throws Exception {
        Host.reset();
        Store.loadFile("examples/group.json");
        // Permission lookups use the current user, so it is set before the helper is called.
        RequestContext.get().setCurrUserId(1L);
    }

    @Test
    public void declarePlanIsFilledFromTheReplyAndThePermittedOrgTreeBuilt() {
        assertEquals(Arrays.asList("101", "102", "100"),
                OrgServiceHelper.getAllPermNodes("tcvvt", "tcvvt_x", null).stream().map(n -> n.getId()).collect(Collectors.toList()));
        DynamicObject plan = OrgServiceHelper.getOrgDeclarePlan(101L, Store.toDate("2024-03-01"), Store.toDate("2024-03-31"));
        assertEquals("GRP-1", plan.getString("number"));
        assertEquals("cwbb", plan.getString("taxtype"));
    }
}
