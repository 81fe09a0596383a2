/*
 * Steps the declare main form through its two-step workflow on the stub host, using the
 * declaremain fixture, org 101 and March 2024. Step 1 lists messages, and nextStep computes
 * amounts and opens the declare sheet. The later steps save, go back, cancel edits, recalculate,
 * take the bureau prefill, move the sheet through submit and audit, and confirm on close. Prompts
 * are answered through Host.answer after the step that raised them, and saved rows are read back
 * with QueryServiceHelper. Most tests call the plug-in's private step methods by reflection to
 * start behind the licence check.
 */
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
 * The licence check refuses every step, operation and header change, so the tests of those handlers start
 * behind it, at the step methods the handlers run after the check.
 */
public class TcvvtMainPluginTest {
    /**
     * Q and Z are the start and end of March 2024, the period used unless a test gives another.
     */
    private static final String Q = "2024-03-01";
    private static final String Z = "2024-03-31";
    private final Runner runner = new Runner();
    private FormView main;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Store.loadFile("examples/declaremain.json");
        // The main form opens as user 1 with org 100 in context, yet the form shows org 101, as
        // the first test checks.
        runner.run("user 1\norg 100\nopen tcvvt_declare_main");
        main = Host.last("tcvvt_declare_main");
    }

    /** Behind the licence check: runs the plug-in's step method as its handler does after the check. */
    private Object call(String name, Object... args) throws Exception {
        // The first plug-in attached to the view is taken to be TcvvtMainPlugin.
        Object plugin = main.getPlugins().get(0);
        for (Method m : TcvvtMainPlugin.class.getDeclaredMethods()) {
            // The first declared method with this name and argument count is invoked, so overloads
            // are told apart only by arity, as with the zero- and four-argument forms of initData.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(plugin, args);
                } catch (InvocationTargetException e) {
                    // Unwrapping the cause lets tests see the plug-in's own exception rather than
                    // the reflection wrapper.
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Org 101 and the period, set as the header change handler leaves them, step 1 shown. */
    private void period(String start, String end) throws Exception {
        // Setting the dates between beginInit and endInit writes them without raising the change
        // event that the licence check would refuse.
        main.getModel().beginInit();
        main.getModel().setValue("startdate", DateUtils.stringToDate(start));
        main.getModel().setValue("enddate", DateUtils.stringToDate(end));
        main.getModel().endInit();
        call("setSelectIds", "101", start, end);
        call("showInnerTbPage", "1", "101", null);
    }

    private void next() throws Exception {
        period(Q, Z);
        call("nextStep", "101", Q, Z, "aysb");
    }

    private String lastMessage() {
        return main.messages.get(main.messages.size() - 1);
    }

    private void editCell(String cell, String value) {
        // The stub declare view takes one edit as a "cellid value" string on its cell field.
        Host.last("bdtaxr_declare").getModel().setValue("cell", cell + " " + value);
    }

    private DynamicObject sheet() {
        // A sheet is found by org 101 and period start Q.
        return QueryServiceHelper.queryOne("tcvat_nsrxx", "id,billstatus,billno", new QFilter[]{new QFilter("org", "=", 101L),
            new QFilter("skssqq", "=", DateUtils.stringToDate(Q))});
    }

    @Test
    public void opensWithDefaultsAndTheLicenceRefusesChanges() {
        DynamicObject org = (DynamicObject) main.getModel().getValue("org");
        assertEquals(101L, org.getLong("id"));
        assertEquals("aysb", main.getModel().getValue("reporttype"));
        // The default period starts on the first day of the previous month, relative to today.
        assertEquals(DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new java.util.Date(), -1)), main.getModel().getValue("startdate"));
        assertEquals("1", main.getModel().getValue("focuspage"));
        assertEquals("[201,202]", main.getModel().getValue("selectids"));
        FormView step1 = Host.last("tcvvt_message");
        // Step 1 preselects the message rows 201 and 202, the same ids the selectids field lists.
        assertTrue(step1.getControl("billlistap").describe().contains("selected [201, 202]"));
        assertEquals("FR0002", step1.getModel().getValue("type"));
        assertEquals(101L, step1.getModel().getValue("orgid"));
        runner.run("page tcvvt_declare_main\nf7 org");
        // The org F7 offers 101 and 102.
        assertTrue(Host.log().get(Host.log().size() - 1).contains("id in [101, 102]"));
        runner.run("set org 102");
        assertTrue(lastMessage().contains("许可"));
        int before = main.messages.size();
        runner.run("item next");
        // Each refused action adds exactly one licence message.
        assertEquals(before + 1, main.messages.size());
        assertTrue(lastMessage().contains("许可"));
    }

    @Test
    public void nextStepComputesTheAmountsAndShowsTheSheet() throws Exception {
        next();
        assertEquals("2", main.getModel().getValue("focuspage"));
        String request = Host.last("bdtaxr_declare").getPageCache().get("declareRequest");
        // Keys read entity#ewblxh#field, matching the saved rows queried later; row 1 of both
        // sheets gets 6200.50 and row 2 of the balance sheet gets 0.00.
        assertTrue(request, request.contains("\"tcvvt_fr0002_zcfzb#1#qmye\":\"6200.50\""));
        assertTrue(request.contains("\"tcvvt_fr0002_lrb#1#bqje\":\"6200.50\""));
        assertTrue(request.contains("\"tcvvt_fr0002_zcfzb#2#qmye\":\"0.00\""));
        assertNotNull(Host.last("tcvvt_declare_show"));
        assertEquals(Host.last("bdtaxr_declare").getPageId(), main.getPageCache().get("declarepageid"));
    }

    @Test
    public void backReturnsToStepOneAskingWhenCellsWereEdited() throws Exception {
        next();
        call("forwardStep", "101", Q, Z);
        // Without edits, the back step returns to step 1 at once.
        assertEquals("1", main.getModel().getValue("focuspage"));
        call("nextStep", "101", Q, Z, "aysb");
        editCell("tcvvt_fr0002_zcfzb#2#qmye", "100");
        call("forwardStep", "101", Q, Z);
        assertTrue(lastMessage().endsWith("[forward]"));
        Host.answer(MessageBoxResult.No);
        // Even after answering No, the form returns to step 1.
        assertEquals("1", main.getModel().getValue("focuspage"));
    }

    @Test
    public void saveStoresTheMessageTheAdjustmentsAndTheSheet() throws Exception {
        next();
        editCell("tcvvt_fr0002_zcfzb#2#qmye", "100");
        call("saveStepTwo", "101", Q, Z, "aysb", "2");
        assertEquals("success: 保存成功。", main.messages.get(main.messages.size() - 1));
        DynamicObject message = QueryServiceHelper.queryOne("tcvvt_message", "status,entryentity.selectid", new QFilter[]{
            new QFilter("orgid", "=", 101L), new QFilter("startdate", "=", DateUtils.stringToDate(Q))});
        // Saving step 2 sets the message status to 2.
        assertEquals("2", message.getString("status"));
        DynamicObject adjust = QueryServiceHelper.queryOne("tcvvt_main_adjust", "adjustamount", new QFilter[]{
            new QFilter("cellid", "=", "tcvvt_fr0002_zcfzb#2#qmye")});
        // The manual edit of 100 is kept as an adjustment for that cell.
        assertEquals(0, adjust.getBigDecimal("adjustamount").compareTo(new java.math.BigDecimal("100")));
        DynamicObject sheet = sheet();
        assertEquals("A", sheet.getString("billstatus"));
        // The new sheet is a draft with billstatus A and a number starting with FIN.
        assertTrue(sheet.getString("billno").startsWith("FIN"));
        DynamicObject row = QueryServiceHelper.queryOne("tcvvt_fr0002_zcfzb", "qmye", new QFilter[]{new QFilter("sbbid", "=", sheet.getLong("id")),
            new QFilter("ewblxh", "=", "2")});
        assertEquals("100", row.getString("qmye"));
    }

    private void saved() throws Exception {
        next();
        call("saveStepTwo", "101", Q, Z, "aysb", "2");
    }

    @Test
    public void cancelEditAsksWhenThereAreEditsAndSavesOnYes() throws Exception {
        saved();
        editCell("tcvvt_fr0002_zcfzb#2#qmye", "55");
        // With unsaved edits, cancelling asks first; Yes saves the edit and returns the page to
        // view mode.
        call("cancelEditToView", "101", Q, Z, "2");
        assertTrue(lastMessage().endsWith("[cancel_edit]"));
        Host.answer(MessageBoxResult.Yes);
        assertEquals("VIEW", main.getPageCache().get("actionStatus"));
        assertEquals("55", QueryServiceHelper.queryOne("tcvvt_fr0002_zcfzb", "qmye", new QFilter[]{new QFilter("ewblxh", "=", "2")}).getString("qmye"));
    }

    @Test
    public void recalcResetsTheSheetWithFreshAmounts() throws Exception {
        saved();
        long old = sheet().getLong("id");
        // A new voucher of 99.5 on account 1101 for org 101 in March raises row 1 from 6200.50 to
        // 6300.00 when recalculated.
        Store.load(com.alibaba.fastjson.JSON.parseObject("{\"gl_voucher\": [{\"id\": 5104, \"org\": 101, \"bookeddate\": \"2024-03-30\","
            + " \"entries\": [{\"account\": 1101, \"debitlocal\": 99.5, \"creditlocal\": 0}]}]}"));
        call("recalc");
        assertTrue(lastMessage().endsWith("[recalc]"));
        Host.answer(MessageBoxResult.Yes);
        assertEquals("success: 重置成功。", lastMessage());
        DynamicObject sheet = sheet();
        // Recalculation replaces the sheet with a new one rather than updating the old one.
        assertTrue(sheet.getLong("id") != old);
        assertEquals("6300.00", QueryServiceHelper.queryOne("tcvvt_fr0002_zcfzb", "qmye", new QFilter[]{new QFilter("sbbid", "=", sheet.getLong("id")),
            new QFilter("ewblxh", "=", "1")}).getString("qmye"));
        assertEquals("VIEW", main.getPageCache().get("actionStatus"));
    }

    @Test
    public void initTakesTheBureauPrefillForFr0002Only() throws Exception {
        period(Q, Z);
        call("initData");
        Host.answer(MessageBoxResult.Yes);
        assertEquals("2", main.getModel().getValue("focuspage"));
        assertEquals("1", main.getPageCache().get("isInit"));
        String data = Host.last("bdtaxr_declare").getPageCache().get("declareData");
        // The prefill supplies row 2 as 300.00, while row 1 still comes from the computed 6200.50.
        assertTrue(data, data.contains("\"tcvvt_fr0002_zcfzb#2#qmye\":\"300.00\"") && data.contains("\"tcvvt_fr0002_lrb#1#bqje\":\"6200.50\""));
        call("saveStepTwo", "101", Q, Z, "aysb", "2");
        // Saving the initialised period writes one init record for org 101.
        assertTrue(QueryServiceHelper.exists("tcvvt_finance_init_record", new QFilter[]{new QFilter("org", "=", 101L), new QFilter("isinit", "=", "1")}));
        // another period saved on the same page writes no init record
        period("2024-04-01", "2024-04-30");
        call("nextStep", "101", "2024-04-01", "2024-04-30", "aysb");
        call("saveStepTwo", "101", "2024-04-01", "2024-04-30", "aysb", "2");
        assertEquals(1, Store.rows("tcvvt_finance_init_record").size());
        // After switching to org 102, the event form of initData with ajsb from January 2024 finds
        // no bureau data.
        main.getModel().setValue("org", 102L);
        main.messages.clear();
        call("initData", new MessageBoxClosedEvent(main, "init", MessageBoxResult.Yes, null), "102", "2024-01-01", Z, "ajsb");
        assertEquals("error: 无初始化操作对应数据，请在税企直连维护。", lastMessage());
    }

    @Test
    public void submitAuditUnauditAndCancelSubmitMoveTheSheetOrRefuse() throws Exception {
        saved();
        call("submit", true, "submit", "101", Q, Z, "submit");
        // Submit moves A to B; a second submit is refused, naming the org, the report name and the
        // period.
        assertEquals("B", sheet().getString("billstatus"));
        call("submit", true, "submit", "101", Q, Z, "submit");
        assertTrue(lastMessage().startsWith("error: 数据已提交，无需重复提交：华东公司 一般企业财务报表（已执行新准则） 2024年03月01日-2024年03月31日"));
        call("submit", true, "unaudit", "101", Q, Z, "unaudit");
        // Unaudit needs an audited sheet, so it is refused while the sheet is B.
        assertTrue(lastMessage().startsWith("error: 仅已审核数据可反审核"));
        call("submit", false, "", "101", Q, Z, "cancel_submit");
        // Cancel submit returns B to A.
        assertEquals("A", sheet().getString("billstatus"));
        call("submit", true, "submit", "101", Q, Z, "submit");
        call("submit", true, "audit", "101", Q, Z, "audit");
        // Submit then audit gives C; cancel submit on C is refused, while unaudit takes C straight
        // back to A.
        assertEquals("C", sheet().getString("billstatus"));
        call("submit", false, "", "101", Q, Z, "cancel_submit");
        assertTrue(lastMessage().startsWith("error: 数据未提交，无法撤销提交"));
        call("submit", true, "unaudit", "101", Q, Z, "unaudit");
        assertEquals("A", sheet().getString("billstatus"));
    }

    @Test
    public void closingStepTwoWithEditsAsks() throws Exception {
        next();
        editCell("tcvvt_fr0002_zcfzb#2#qmye", "7");
        main.close();
        // With edits present, the close is held and a prompt tagged close appears; answering
        // Cancel still lets the form close.
        assertTrue(!main.isClosed() && lastMessage().endsWith("[close]"));
        Host.answer(MessageBoxResult.Cancel);
        assertTrue(main.isClosed());
    }
}
