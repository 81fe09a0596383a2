/*
 * Exercises the monthly declaration form over the examples/declarereport.json fixture as user 1
 * with org 201. It covers how the form opens and what request it hands to the embedded declaration
 * sheet. It also covers checks on org and period, save and state changes, confirmations, drafts
 * and one-key generation. The sheet request is parsed as JSON from the declareRequestData custom
 * parameter of the last bdtaxr_declare view. Form state and messages come from the last
 * tcvvt_qhjt_monthly view.
 */
package kd.taxc.tcvvt.formplugin.monthly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.tcvvt.common.util.DateUtils;

public class MonthlyDeclarePluginTest {
    /**
     * Opens May 2024 for org 201 with fetch parameters, as a link would, then turns to the monthly
     * form's page so that later item commands act on it.
     */
    private static final String MAY = "open tcvvt_qhjt_monthly orgid=201 skssqq=2024-05-01 skssqz=2024-05-31\npage tcvvt_qhjt_monthly\n";
    private final Runner runner = new Runner();

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Store.loadFile("examples/declarereport.json");
        runner.run("user 1\norg 201");
    }

    /**
     * Looks the form up on each call, so a reopened form is found; once the form is closed it
     * gives null, as the close test checks.
     */
    private static FormView form() {
        return Host.last("tcvvt_qhjt_monthly");
    }

    private static DeclareRequestModel sheetRequest() {
        return JSON.parseObject((String) Host.last("bdtaxr_declare").getFormShowParameter().getCustomParams().get("declareRequestData"),
            DeclareRequestModel.class);
    }

    private static String lastMessage() {
        return form().messages.get(form().messages.size() - 1);
    }

    /**
     * Finds the stored declaration of org 201 with type qhjtydbs for the period starting on the
     * given day, reading its id and bill status.
     */
    private static DynamicObject declaration(String start) {
        return QueryServiceHelper.queryOne("tcvat_nsrxx", "id,billstatus", new QFilter[] {new QFilter("org", "=", 201L),
            new QFilter("type", "=", "qhjtydbs"), new QFilter("skssqq", "=", DateUtils.stringToDate(start))});
    }

    @Test
    public void opensFromTheMenuWithAGroupOrgAndLastMonth() {
        runner.run("open tcvvt_qhjt_monthly");
        // The expected start is worked out from the clock at run time as day one of the previous
        // month, so the check holds whenever it runs.
        Date lastMonth = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1));
        assertEquals(201L, ((DynamicObject) form().getModel().getValue("org")).getPkValue());
        assertEquals(DateUtils.format(lastMonth), DateUtils.format((Date) form().getModel().getValue("skssqq")));
        assertEquals(DateUtils.format(lastMonth), sheetRequest().getSkssqq());
    }

    @Test
    public void opensFromALinkWithTheFetchParameters() {
        runner.run(MAY);
        DeclareRequestModel request = sheetRequest();
        assertEquals("2024-05-01", request.getSkssqq());
        assertEquals("edit", request.getOperation());
        // 250,000,000 of business data in units of 100 million; the earlier declarations of April and last May
        assertEquals("2.5", request.getBusinessMap().get("tcvvt_monthly#1#bq"));
        assertEquals("601", request.getBusinessMap().get("sqSbbId"));
        assertEquals("602", request.getBusinessMap().get("sntqSbbId"));
    }

    @Test
    public void refusesAnOrgThatFailsTheCheckAndAPeriodThatIsNotAWholeMonth() {
        // Setting org 203 is refused with an error, and the org stays 201. A period ending on the
        // 20th is then refused as not a whole month.
        runner.run(MAY + "set org 203");
        assertEquals("error: “西南公司”的纳税主体信息未启用本应用的税种。", lastMessage());
        assertEquals(201L, ((DynamicObject) form().getModel().getValue("org")).getPkValue());
        runner.run("set skssqz 2024-05-20");
        assertEquals("tip: 所属税期必须为“整月”。", lastMessage());
    }

    @Test
    public void pickingAnOrgChecksItsRequiredFields() {
        // Picking through the F7 dialog, unlike setting the value, reports the incomplete tax
        // subject from afterF7Select, as the message prefix shows.
        runner.run(MAY + "pick org 202");
        assertEquals("error: afterF7Select: “华东公司”组织的纳税主体信息维护不完整，请先完善纳税主体信息。", lastMessage());
    }

    @Test
    public void savesOnlyWithAPositiveHeadCount() {
        // The first save fails on a value that must be a positive integer. After 3.5 and 1200 are
        // typed into the sheet, save stores the declaration in status A and writes 1200 to that
        // declaration's other-table row. It also keeps 3.5 as a fetch adjustment for its cell and
        // reopens the sheet for reading.
        runner.run(MAY + "item save");
        assertTrue(lastMessage().contains("必须为“正整数”"));
        runner.run("page bdtaxr_declare\nset cell tcvvt_monthly#1#bq 3.5\nset cell tcvvt_monthly_other#1#bq 1200\npage tcvvt_qhjt_monthly\nitem save");
        assertEquals("success: 保存成功。", lastMessage());
        DynamicObject declare = declaration("2024-05-01");
        assertEquals("A", declare.getString("billstatus"));
        assertEquals("1200", QueryServiceHelper.queryOne("tcvvt_monthly_other", "bq",
            new QFilter[] {new QFilter("sbbid", "=", declare.getLong("id"))}).getString("bq"));
        assertEquals("3.5", QueryServiceHelper.queryOne("tcvvt_fetch_adjust", "adjustamount",
            new QFilter[] {new QFilter("cellid", "=", "tcvvt_monthly#1#bq")}).getBigDecimal("adjustamount").toPlainString());
        assertEquals("read", sheetRequest().getOperation());
    }

    @Test
    public void movesTheDeclarationThroughItsStates() {
        // April opens on a declaration whose status refuses submit. Unaudit makes it submittable,
        // and audit then sets status C; unaudit, submit and unsubmit bring it back to A.
        runner.run("open tcvvt_qhjt_monthly orgid=201 skssqq=2024-04-01 skssqz=2024-04-30\npage tcvvt_qhjt_monthly\nitem submit");
        assertEquals("error: 申报表当前状态不允许提交。", lastMessage());
        runner.run("item unaudit\nitem submit\nitem audit");
        assertEquals("success: 审核成功。", lastMessage());
        assertEquals("C", declaration("2024-04-01").getString("billstatus"));
        runner.run("item unaudit\nitem submit\nitem unsubmit");
        assertEquals("A", declaration("2024-04-01").getString("billstatus"));
    }

    @Test
    public void asksBeforeCancellingOrClosingWithEditsAndBeforeRecalculating() {
        // Editing a sheet cell and then closing asks to confirm discarding the change, and the
        // form stays open until the answer. Yes closes it, so form() finds none.
        runner.run(MAY + "page bdtaxr_declare\nset cell tcvvt_monthly#1#bq 9\npage tcvvt_qhjt_monthly\nitem close");
        assertTrue(lastMessage().startsWith("confirm: 检测到您有更改内容") && !form().isClosed());
        runner.run("answer Yes");
        assertTrue(form() == null);
        // Recalc asks under the key recalc. Yes reopens the sheet with refresh set, under a page
        // id other than the one kept before the answer.
        runner.run(MAY + "item recalc");
        assertTrue(lastMessage().contains("[recalc]"));
        String before = Host.last("bdtaxr_declare").getPageId();
        runner.run("answer Yes");
        assertTrue(sheetRequest().isRefresh() && !before.equals(Host.last("bdtaxr_declare").getPageId()));
    }

    @Test
    public void viewsTheDraftOrAsksToMakeOne() {
        // May has a draft, so viewdraft opens the draft editor with type qhjtydbs. April has none,
        // so the form asks under viewdraft whether to go and make one.
        runner.run(MAY + "item viewdraft");
        assertEquals("qhjtydbs", Host.last("bdtaxr_draft_edit").getFormShowParameter().getCustomParams().get("type"));
        runner.run("open tcvvt_qhjt_monthly orgid=201 skssqq=2024-04-01 skssqz=2024-04-30\npage tcvvt_qhjt_monthly\nitem viewdraft");
        assertEquals("confirm: “集团总部”尚未编制计税底稿，是否前往编制？ [viewdraft]", lastMessage());
    }

    @Test
    public void asksWhetherToEditAnImportedPeriod() {
        // March opens with a question under callback_modify. Yes switches the sheet to edit with
        // template 501.
        runner.run("open tcvvt_qhjt_monthly orgid=201 skssqq=2024-03-01 skssqz=2024-03-31\npage tcvvt_qhjt_monthly");
        assertTrue(lastMessage().endsWith("[callback_modify]"));
        runner.run("answer Yes");
        assertEquals("edit", sheetRequest().getOperation());
        assertEquals(Long.valueOf(501L), sheetRequest().getTemplateId());
    }

    @Test
    public void oneKeyGenerationIsRefusedByTheLicence() {
        // Through the menu item, one-key generation stops at the licence check for the app tcdrs,
        // so the next test calls the confirm callback directly instead.
        runner.run(MAY + "item onekeygenerate");
        assertEquals("error: 组织未获得应用“tcdrs”的许可，无法使用此功能。", lastMessage());
    }

    @Test
    public void oneKeyGenerationBehindTheLicenceCheck() {
        runner.run(MAY);
        // The form's first plugin is cast to MonthlyDeclarePlugin. The draft is passed as JSON in
        // the event's fourth argument.
        MonthlyDeclarePlugin plugin = (MonthlyDeclarePlugin) form().getPlugins().get(0);
        String draft = "{\"billstatus\":\"A\",\"billno\":\"DG901\"}";
        plugin.confirmCallBack(new MessageBoxClosedEvent(form(), "onekeygenerate", MessageBoxResult.Yes, draft));
        // A draft in status A leads to a new draft main row for May under template type
        // qhjtydbs_draft, numbered other than DG901, and to a refreshed sheet.
        DynamicObject made = QueryServiceHelper.queryOne("tctb_draft_main", "billno,billstatus", new QFilter[] {
            new QFilter("templatetype", "=", "qhjtydbs_draft"), new QFilter("startdate", "=", DateUtils.stringToDate("2024-05-01"))});
        assertNotNull(made);
        assertTrue(!"DG901".equals(made.getString("billno")) && sheetRequest().isRefresh());
        // A draft in status B is not remade. The form offers to go to the draft list, and Yes
        // opens that list for org 201.
        plugin.confirmCallBack(new MessageBoxClosedEvent(form(), "onekeygenerate", MessageBoxResult.Yes, "{\"billstatus\":\"B\",\"billno\":\"DG9\"}"));
        assertTrue(lastMessage().endsWith("[linktodraftlist]"));
        runner.run("answer Yes");
        assertEquals(201L, Host.last("bdtaxr_draft_list").getFormShowParameter().getCustomParams().get("orgid"));
    }
}
