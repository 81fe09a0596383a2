/*
 * Drives the group org selection form through a scripted runner over the examples/group.json
 * fixture. It checks which orgs moved to the right tree are reported, and what submit returns or
 * refuses. Before every test the host is reset, the fixture is reloaded and user 1 signs in.
 */
package kd.taxc.tcvvt.formplugin.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

public class TcvvtGroupOrgConfigTest {
    private final Runner runner = new Runner();

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Store.loadFile("examples/group.json");
        runner.run("user 1");
    }

    @Test
    public void addsPermittedEnabledOrgsAndReturnsThemOnSubmit() {
        // The opening parameter gives the right tree one node, org 101 under root -1. Three orgs
        // are then chosen on the left and moved across before submit.
        runner.run("open tcvvt_group_orgselect listNode=[{\"orgid\":\"101\",\"orgname\":\"A\",\"parentid\":\"-1\",\"orgcode\":\"A01\"}]\n"
                + "select tree_left 102 103 100\nclick btngo\nclick submit");
        FormView v = Host.current();
        // Messages are read in the order the form raised them: the first must name B01 as
        // disabled, and the third reports that G00 lacks tax information.
        assertTrue(v.messages.get(0).contains("B01") && v.messages.get(0).contains("已禁用"));
        assertTrue(v.messages.get(1).contains("华北公司"));
        assertEquals("tip: “G00”请先在基础设置-税务信息中完善税务信息。", v.messages.get(2));
        // Taking 100 back off the right tree leaves only the node given on opening, so submit
        // closes the form and returns that single node, 101.
        runner.run("select tree_right 100\nclick btnback\nclick submit");
        assertTrue(v.isClosed());
        @SuppressWarnings("unchecked")
        List<TreeNode> chosen = (List<TreeNode>) v.getReturnData();
        assertEquals(1, chosen.size());
        assertEquals("101", chosen.get(0).getId());
    }

    @Test
    public void refusesAnEmptyGroupAfterTheRootIsRemoved() {
        runner.run("open tcvvt_group_orgselect listNode=[{\"orgid\":\"101\",\"orgname\":\"A\",\"parentid\":\"-1\",\"orgcode\":\"A01\"}]\n"
                + "select tree_right -1\nclick btnback\nclick submit");
        assertEquals("tip: 请先添加“组织”。", Host.current().messages.get(0));
        assertTrue(!Host.current().isClosed());
    }
}
