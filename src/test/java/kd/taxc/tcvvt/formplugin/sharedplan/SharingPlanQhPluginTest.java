/*
 * Checks the plan list of the qhjt sharing plan form over examples/sharedplan.json: switching rows
 * after an unsaved edit, search suggestions, and deleting the shown plan.
 */
package kd.taxc.tcvvt.formplugin.sharedplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

public class SharingPlanQhPluginTest {
    private final Runner runner = new Runner();

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Store.loadFile("examples/sharedplan.json");
        runner.run("user 1\nopen tcvvt_qhjt_sharingplan_form");
    }

    @Test
    public void discardingAnEditedNumberKeepsTheStoredPlanAndDeleteRemovesIt() {
        FormView v = Host.current();
        // Changing the number to QHFA009 and then selecting the second plan asks about the edit.
        // Yes discards it, so the list keeps two plans with QHFA001 unchanged and QHFA002 loaded.
        runner.run("set number QHFA009\nselect planentity 1\nanswer Yes");
        assertEquals(2, v.getModel().getEntryRowCount("planentity"));
        assertEquals("QHFA001", v.getModel().getEntryEntity("planentity").get(0).getString("carnumber"));
        assertEquals("QHFA002", v.getModel().getValue("number"));
        // the suggestions take the numbers that match as well
        assertEquals(Arrays.asList("QHFA002"), ((SharingPlanQhPlugin) v.getPlugins().get(0)).getSearchList(new SearchEnterEvent(v.getControl("searchap"), "QHFA002")));

        // Deleting the shown plan removes stored plan 712 and loads the remaining QHFA001.
        runner.run("op plandel");
        assertFalse(QueryServiceHelper.exists("tcvvt_qhjt_sharingplan", 712L));
        assertEquals(1, v.getModel().getEntryRowCount("planentity"));
        assertEquals("QHFA001", v.getModel().getValue("number"));
    }
}
