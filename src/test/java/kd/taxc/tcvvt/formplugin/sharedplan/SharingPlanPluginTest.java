/*
 * Drives the sharing plan form over examples/sharedplan.json: adding and saving a plan, the rule
 * of one auto-share plan per creating org and standard, the accounting standard confirmation, and
 * the org picker for a user without permitted orgs. Stored rows are read back through
 * BusinessDataServiceHelper and QueryServiceHelper after each step.
 */
package kd.taxc.tcvvt.formplugin.sharedplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

public class SharingPlanPluginTest {
    private final Runner runner = new Runner();

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Store.loadFile("examples/sharedplan.json");
        runner.run("user 1\nopen tcvvt_sharingplan_form");
    }

    @Test
    public void addsAPlanSavesItAndRefusesASecondAutoSharePlan() {
        // A new plan gets the next number, GXFA-KJZZ01003, and one row in each of the rule and org
        // entries.
        runner.run("op planadd");
        FormView v = Host.current();
        assertEquals("GXFA-KJZZ01003", v.getModel().getValue("number"));
        assertEquals(1, v.getModel().getEntryEntity("ruleentity").size());
        assertEquals(1, v.getModel().getEntryEntity("orgentity").size());
        // Filling the name, rule 602 and org 104 and then saving stores both references; the plan
        // list then shows three rows.
        runner.run("set name 西南共享方案\nset ruleentity 0 rule 602\nset orgentity 0 org 104\nop save1");
        assertEquals("success: 保存成功。", v.messages.get(v.messages.size() - 1));
        DynamicObject plan = BusinessDataServiceHelper.loadSingle("tcvvt_sharingplan", "id",
                new QFilter[] {new QFilter("number", "=", "GXFA-KJZZ01003")});
        assertEquals(602L, plan.getDynamicObjectCollection("ruleentity").get(0).getLong("rule.id"));
        assertEquals(104L, plan.getDynamicObjectCollection("orgentity").get(0).getLong("org.id"));
        assertEquals(3, v.getModel().getEntryRowCount("planentity"));

        // Turning auto share on is refused because another auto-share plan exists for the same
        // creating org and accounting standard. The stored plan stays without autoshare.
        runner.run("set autoshare true\nop save1");
        assertTrue(v.messages.get(v.messages.size() - 1).startsWith("error: 同一创建组织同一会计准则或制度只允许存在一套自动共享方案"));
        assertFalse(QueryServiceHelper.exists("tcvvt_sharingplan",
                new QFilter[] {new QFilter("id", "=", plan.getPkValue()), new QFilter("autoshare", "=", true)}));

        // a standard picked again after an emptied one was restored by Cancel asks again
        runner.run("set accountstandard null\nset accountstandard 802\nanswer Cancel\nset accountstandard 802");
        assertTrue(v.messages.get(v.messages.size() - 1).endsWith("[accountstandard]"));
    }

    @Test
    public void userWithoutPermittedOrgsIsOfferedNoOrg() {
        // User 2 has no permitted orgs, so the org picker's filter starts with an empty id list,
        // followed by further filters.
        runner.run("user 2\nopen tcvvt_sharingplan_form\nf7 org");
        assertTrue(Host.log().get(Host.log().size() - 1).contains("filters [id in [], "));
    }
}
