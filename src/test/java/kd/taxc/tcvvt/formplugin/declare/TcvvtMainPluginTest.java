package kd.taxc.tcvvt.formplugin.declare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;
import kd.taxc.tcvvt.common.util.DateUtils;

/**
 * J14. The licence check refuses every step, operation and header change, so the tests of those handlers start
 * behind it, at the step methods the handlers run after the check.
 */
public class TcvvtMainPluginTest {
    private static final String Q = "2024-03-01";
    private static final String Z = "2024-03-31";
    private final Runner runner = new Runner();
    private FormView main;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Store.loadFile("examples/declaremain.json");
        runner.run("user 1\norg 100\nopen tcvvt_declare_main");
        main = Host.last("tcvvt_declare_main");
    }

    /** Behind the licence check: runs the plug-in's step method as its handler does after the check. */
    private Object call(String name, Object... args) throws Exception {
        Object plugin = main.getPlugins().get(0);
        for (Method m : TcvvtMainPlugin.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(plugin, args);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The org and period of March 2024, set as the header change handler leaves them, step 1 shown. */
    private void march() throws Exception {
        main.getModel().beginInit();
        main.getModel().setValue("startdate", DateUtils.stringToDate(Q));
        main.getModel().setValue("enddate", DateUtils.stringToDate(Z));
        main.getModel().endInit();
        call("setSelectIds", "101", Q, Z);
        call("showInnerTbPage", "1", "101", null);
    }

    private void next() throws Exception {
        march();
        call("nextStep", "101", Q, Z, "aysb");
    }

    private String lastMessage() {
        return main.messages.get(main.messages.size() - 1);
    }

    private void editCell(String cell, String value) {
        Host.last("bdtaxr_declare").getModel().setValue("cell", cell + " " + value);
    }

    private DynamicObject sheet() {
        return QueryServiceHelper.queryOne("tcvat_nsrxx", "id,billstatus,billno", new QFilter[]{new QFilter("org", "=", 101L),
            new QFilter("skssqq", "=", DateUtils.stringToDate(Q))});
    }

    @Test
    public void opensWithDefaultsAndTheLicenceRefusesChanges() {
        DynamicObject org = (DynamicObject) main.getModel().getValue("org");
        assertEquals(101L, org.getLong("id"));
        assertEquals("aysb", main.getModel().getValue("reporttype"));
        assertEquals(DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new java.util.Date(), -1)), main.getModel().getValue("startdate"));
        assertEquals("1", main.getModel().getValue("focuspage"));
        assertEquals("[201,202]", main.getModel().getValue("selectids"));
        assertTrue(Host.last("tcvvt_message").getControl("billlistap").describe().contains("selected [201, 202]"));
        runner.run("page tcvvt_declare_main\nf7 org");
        assertTrue(Host.log().get(Host.log().size() - 1).contains("id in [101, 102]"));
        runner.run("set org 102");
        assertTrue(lastMessage().contains("许可"));
        int before = main.messages.size();
        runner.run("item next");
        assertEquals(before + 1, main.messages.size());
        assertTrue(lastMessage().contains("许可"));
    }

    @Test
    public void nextStepComputesTheAmountsAndShowsTheSheet() throws Exception {
        next();
        assertEquals("2", main.getModel().getValue("focuspage"));
        String request = Host.last("bdtaxr_declare").getPageCache().get("declareRequest");
        assertTrue(request, request.contains("\"tcvvt_fr0002_zcfzb#1#qmye\":\"6200.50\""));
        assertTrue(request.contains("\"tcvvt_fr0002_lrb#1#bqje\":\"6200.50\""));
        assertTrue(request.contains("\"tcvvt_fr0002_zcfzb#2#qmye\":\"0.00\""));
        assertNotNull(Host.last("tcvvt_declare_show"));
    }
}
