/*
 * Drives the access-config form plug-ins through Runner scripts on the stub host, with one test
 * per bill type: tcvvt_accessconfig, the group monthly tcvvt_qh_accessconfig and the key tax
 * source tcvvt_tax_accessconfig. Each script opens a list with optional filters and cache entries,
 * adds a new bill, sets fields, presses toolbar items and answers prompts. The test then checks
 * defaults, cleared fields, messages and the save-as copy.
 */
package kd.taxc.tcvvt.formplugin.accessconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

public class AccessconfigTest {
    private final Runner runner = new Runner();

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Store.loadFile("examples/accessconfig.json");
        // Every script runs as user 1.
        runner.run("user 1");
    }

    private static long id(FormView v, String key) {
        Object o = v.getModel().getValue(key);
        // Returns 0 for an empty base-data field; otherwise it returns the primary key of the
        // referenced object as a long.
        return o == null ? 0L : (Long) ((DynamicObject) o).getPkValue();
    }

    private static String last(FormView v) {
        // Returns the newest message; the view must hold at least one.
        return v.messages.get(v.messages.size() - 1);
    }

    @Test
    public void accessConfigDefaultsCascadesChecksAndSaveAsCopy() {
        // The list filter reporttype.id=31 becomes the new bill's report type, and with tblpriuse
        // cached the rule type defaults to private.
        runner.run("list tcvvt_accessconfig accountstandard.id=1 reporttype.id=31\ncache tblpriuse 1\naddnew tcvvt_accessconfig");
        FormView v = Host.current();
        assertEquals(31L, id(v, "reporttype"));
        assertEquals(11L, id(v, "applicablerules"));
        assertEquals("private", v.getModel().getValue("ruletype"));
        runner.run("set accessproject 41\nset accountstandard 2\nf7 accessproject");
        // Changing the account standard clears both the report type and the access project, so the
        // F7 on the project then asks for a report type first.
        assertNull(v.getModel().getValue("reporttype"));
        assertNull(v.getModel().getValue("accessproject"));
        assertEquals("tip: 请先选择“报表类型”。", last(v));
        runner.run("set accountstandard 1\nset reporttype 31\nset org 102\nitem bar_save");
        // Org 102 is disabled, so the save is refused with a tip.
        assertEquals("tip: 华南公司已禁用，请启用再保存。", last(v));
        runner.run("set org 101\nset accessproject 41\nset declaretype ybnsr\nitem bar_save");
        // Saving with the same org, access project and declare type as an existing config is
        // refused.
        assertTrue(last(v).startsWith("error: 创建组织、取数项目和申报类型相同时"));
        runner.run("set declaretype qt\nset entryentity 0 table 51\nitem savecopy\nop new");
        // Save-as copy followed by new gives an unsaved bill with id 0 that keeps the header
        // values and the entry's table.
        assertEquals(0L, v.getModel().getDataEntity().getLong("id"));
        assertEquals("qt", v.getModel().getValue("declaretype"));
        assertEquals(41L, id(v, "accessproject"));
        assertEquals(51L, v.getModel().getEntryEntity("entryentity").get(0).getLong("table.id"));
        // from the list root (no account standard) a new bill opens with the standard empty
        runner.run("list tcvvt_accessconfig\naddnew tcvvt_accessconfig");
        assertTrue(Host.current().messages.isEmpty());
    }

    @Test
    public void groupMonthlyConfigHasFixedRuleAndEligibleOrgs() {
        runner.run("list tcvvt_qh_accessconfig\ncache tblshare 1\naddnew tcvvt_qh_accessconfig\nf7 org");
        FormView v = Host.current();
        assertEquals(13L, id(v, "applicablerules"));
        assertEquals("public", v.getModel().getValue("ruletype"));
        // The org F7 is filtered to ids 101 and 100, in that order.
        assertTrue(Host.log().get(Host.log().size() - 1).endsWith("list filters [id in [101, 100]]"));
        runner.run("set org 101\nset accessproject 41\nset ruletype private\nitem bar_save");
        // For this bill type, org plus access project alone already counts as a duplicate.
        assertTrue(last(v).startsWith("error: 创建组织和取数项目相同时"));
        runner.run("set accessproject 42\nop newentry\nset entryentity 0 jsbl 0.5\nitem savecopy\nop new");
        assertEquals(42L, id(v, "accessproject"));
        assertEquals("private", v.getModel().getValue("ruletype"));
        // jsbl is compared with compareTo because its stored scale may differ from that of 0.5.
        assertEquals(0, new java.math.BigDecimal("0.5").compareTo(v.getModel().getEntryEntity("entryentity").get(0).getBigDecimal("jsbl")));
    }

    @Test
    public void keyTaxSourceConfigReportTypeCaliberAndRuleUse() {
        runner.run("list tcvvt_tax_accessconfig org.id=101\ncache tblpriuse 1\naddnew tcvvt_tax_accessconfig\nset reporttype tax\nitem bar_save");
        FormView v = Host.current();
        // The list filter org.id=101 presets the org.
        assertEquals(101L, id(v, "org"));
        assertEquals(21L, id(v, "applicablerules"));
        assertEquals("tip: 请填写“本年项目取数明细”或“上年项目取数明细”。", last(v));
        runner.run("op newentry\nset entryentity 0 bizname 收入\nset reporttype product\nanswer No");
        // Answering No to the report type change keeps tax and the filled entry.
        assertEquals("tax", v.getModel().getValue("reporttype"));
        assertEquals(1, v.getModel().getEntryRowCount("entryentity"));
        runner.run("op newentry1\nset reporttype product\nanswer Yes\nset accessproject 42\nitem bar_save");
        assertEquals(22L, id(v, "applicablerules"));
        // Answering Yes applies product, switches the rule to 22 and empties entryentity1.
        assertEquals(0, v.getModel().getEntryRowCount("entryentity1"));
        assertTrue(v.visible.get("projectcaliber"));
        assertEquals("error: 请填写“项目口径”。", last(v));
        assertEquals(",bn,", v.getModel().getValue("ruleuse"));
        runner.run("op newentry1\nset entryentity1 0 amountfield1 62\nset entryentity1 0 filtercondition1 x\nset entryentity1 0 table1 51");
        // Setting table1 last clears the amount field and filter condition entered earlier on that
        // row.
        assertNull(v.getModel().getValue("amountfield1", 0));
        assertNull(v.getModel().getValue("filtercondition1", 0));
        // the save-as copy keeps the report type, so its caliber too
        runner.run("set projectcaliber 72\nitem savecopy\nop new");
        assertEquals(72L, id(v, "projectcaliber"));
        runner.run("set org 102\nitem bar_save");
        assertEquals("tip: 华南公司已禁用，请启用再保存。", last(v));
    }
}
