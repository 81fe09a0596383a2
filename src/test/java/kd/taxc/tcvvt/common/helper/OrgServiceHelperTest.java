package kd.taxc.tcvvt.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Host;
import kd.bos.stub.Store;

public class OrgServiceHelperTest {
    @Before
    public void setUp() throws Exception {
        Host.reset();
        Store.loadFile("examples/group.json");
        RequestContext.get().setCurrUserId(1L);
    }

    @Test
    public void answersFromTheStore() {
        assertEquals(Arrays.asList("101", "102", "100"),
                OrgServiceHelper.getAllPermNodes("tcvvt", "tcvvt_x", null).stream().map(n -> n.getId()).collect(Collectors.toList()));
        List<Object> enabled = OrgServiceHelper.queryEnableOrgs("id", new QFilter("istaxpayer", "=", true)).stream()
                .map(o -> o.get("id")).collect(Collectors.toList());
        assertEquals(Arrays.asList(101L), enabled);
        assertEquals("华南公司", OrgServiceHelper.getOrgNameById("102"));
        assertEquals("3", OrgServiceHelper.getOrgStatusById("102"));
        assertEquals(Arrays.asList(100L, 101L), OrgServiceHelper.getAllOrgByView(10L, null).keySet().stream().map(Long::valueOf).collect(Collectors.toList()));
        assertEquals(Long.valueOf(10L), OrgServiceHelper.getDefaultViewSchemaInfoId());
        assertTrue(OrgServiceHelper.validationTaxOrgMustInput(null, 100L, "集团总部", false));
        assertFalse(OrgServiceHelper.validationTaxOrgMustInput(null, 101L, "华东公司", false));
        assertEquals(Arrays.asList(102L), OrgServiceHelper.mergeOrgIds(Arrays.asList(101L, 102L, 103L), "2"));
    }

    @Test
    public void declarePlanIsFilledFromTheReply() {
        DynamicObject plan = OrgServiceHelper.getOrgDeclarePlan(101L, Store.toDate("2024-03-01"), Store.toDate("2024-03-31"));
        assertEquals("GRP-1", plan.getString("number"));
        assertEquals("cwbb", plan.getString("taxtype"));
    }
}
