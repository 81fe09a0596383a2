/*
 * Checks the tax sharing plan form over examples/sharedplan.json: which rules and orgs its pickers
 * offer, its search suggestions, and how a new unsaved plan is dropped.
 */
package kd.taxc.tcvvt.formplugin.sharedplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

public class SharingPlanTaxPluginTest {
    private final Runner runner = new Runner();

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Store.loadFile("examples/sharedplan.json");
        runner.run("user 1\nopen tcvvt_tax_sharingplan_form");
    }

    @Test
    public void offersRulesOfOtherKeysAndDropsADiscardedNewPlan() {
        // The rule picker is filtered to ids 622 and 623 only.
        runner.run("f7 rule");
        assertTrue(Host.log().get(Host.log().size() - 1).contains("filters [id in [622, 623]]"));
        // a user without permitted orgs is offered none
        runner.run("user 2\nf7 org");
        assertTrue(Host.log().get(Host.log().size() - 1).contains("filters [id in [], "));
        // Back to user 1, so the rest runs with permitted orgs.
        runner.run("user 1");

        FormView v = Host.current();
        // the suggestions take the numbers that match as well
        assertEquals(Arrays.asList("ZDFA002"), ((SharingPlanTaxPlugin) v.getPlugins().get(0)).getSearchList(new SearchEnterEvent(v.getControl("searchap"), "ZDFA002")));
        // labelcreate appends a third plan numbered ZDFA003. Picking the first row and answering
        // Yes drops the unsaved plan, leaving two and loading ZDFA001.
        runner.run("click labelcreate");
        assertEquals(3, v.getModel().getEntryRowCount("planentity"));
        assertEquals("ZDFA003", v.getModel().getValue("number"));
        runner.run("select planentity 0\nanswer Yes");
        assertEquals(2, v.getModel().getEntryRowCount("planentity"));
        assertEquals("ZDFA001", v.getModel().getValue("number"));
    }
}
