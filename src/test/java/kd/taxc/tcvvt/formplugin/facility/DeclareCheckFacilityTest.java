/*
 * Exercises DeclareCheckFacility.checkOrgAndDate on the declaremain fixture. For each bad org,
 * period or tax-subject setup it asserts the exact KDBizException message raised, and it checks
 * that a good March 2024 period passes. The refusal cases are reached by loading extra rows or by
 * editing the stored tax subject 501 and org 101 one step after another. A second test runs the
 * per-sheet check and the update for cancel_submit on a submitted sheet.
 */
package kd.taxc.tcvvt.formplugin.facility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.taxc.tcvvt.common.util.DateUtils;

public class DeclareCheckFacilityTest {
    private FormView view;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Store.loadFile("examples/declaremain.json");
        kd.bos.context.RequestContext.get().setCurrUserId(1L);
        // The opened view is passed to every check; it is opened with an empty parameter map.
        view = Host.open("tcvvt_check_report", new java.util.HashMap<>());
    }

    /**
     * Loads one stored row, applies the change and saves the row back, so later checks read the
     * edited data.
     */
    private static void change(String entity, long id, Consumer<DynamicObject> change) {
        DynamicObject row = Store.loadObject(entity, id);
        change.accept(row);
        Store.save(row);
    }

    /**
     * A null expected value means the call must pass; otherwise it must throw KDBizException with
     * exactly that message. A call that passes when a message is expected fails through fail,
     * whose AssertionError is not caught here.
     */
    private void check(String expected, String org, String type, String q, String z) {
        try {
            DeclareCheckFacility.checkOrgAndDate(null, org, type, DateUtils.stringToDate(q), DateUtils.stringToDate(z), view);
            if (expected != null) {
                fail("passed, expected: " + expected);
            }
        } catch (KDBizException e) {
            assertEquals(expected, e.getMessage());
        }
    }

    @Test
    public void refusesEachCaseWithItsMessageAndPassesAGoodPeriod() throws Exception {
        check(null, "101", "aysb", "2024-03-01", "2024-03-31");
        check("税务组织不存在。", null, "aysb", "2024-03-01", "2024-03-31");
        check("所属期起不存在。", "101", "aysb", null, "2024-03-31");
        check("所属期止不存在。", "101", "aysb", "2024-03-01", null);
        // Org 103 gives no permission to user 1 yet.
        check("当前用户无组织“103”的操作权限，请联系管理员进行用户授权。", "103", "aysb", "2024-03-01", "2024-03-31");
        // A start after the end, a future period, a period before the template's validity, a part
        // month and a period overlapping an existing one each get their own message.
        check("税款所属期填写错误。", "101", "aysb", "2024-03-31", "2024-03-01");
        check("所属税期必须≤当前时间。", "101", "aysb", "2099-01-01", "2099-01-31");
        check("所属税期不在模板有效期范围内。", "101", "aysb", "2018-01-01", "2018-01-31");
        check("所属税期需为整月。", "101", "aysb", "2024-03-01", "2024-03-30");
        check("按月或季申报时，所属税期不能存在交集，请修改。", "101", "aysb", "2023-11-01", "2023-11-30");
        // A null report type with a range from the 5th to the 20th is neither a month, a quarter
        // nor a year.
        check("所属税期需为月度、季度或年度期间，请检查所属时期的正确性。", "101", null, "2024-03-05", "2024-03-20");
        Store.load(JSON.parseObject("{\"perm_userorg\": [{\"user\": 1, \"org\": 103}], \"tpo_tccit_bizdef_kjzz\": [{\"id\": 1072508277482326016}], \"tcvat_nsrxx\": [{\"id\": 4002, \"org\": 101,"
            + " \"type\": \"FR0001\", \"templateid\": \"3001\", \"skssqq\": \"2024-02-01\", \"skssqz\": \"2024-02-29\"}, {\"id\": 4003,"
            + " \"org\": 101, \"type\": \"FR0002\", \"templateid\": \"3002\", \"skssqq\": \"2024-02-01\", \"skssqz\": \"2024-02-29\"}]}"));
        // Granting user 1 org 103 without a tax org row gives the no-usable-org message, and two
        // February 2024 sheets of different types give the duplicate message.
        check("当前没有可用的税务组织，请前往基础设置进行配置或联系管理员。", "103", "aysb", "2024-03-01", "2024-03-31");
        check("当前组织所属税期申报表存在多份数据，请检查。", "101", "aysb", "2024-02-01", "2024-02-29");
        // Edits to subject 501 are not undone between checks, so each message is asserted with the
        // earlier edits still in the store, and the order of these lines depends on that.
        change("tctb_tax_main", 501, m -> m.set("accountingstandards", 9002L));
        check("暂不支持小企业会计制度按年申报方式。", "101", "ansb", "2023-01-01", "2023-12-31");
        change("tctb_tax_main", 501, m -> m.set("registertime", DateUtils.stringToDate("2024-06-01")));
        check("所属税期应≥企业登记时间。", "101", "aysb", "2024-03-01", "2024-03-31");
        change("tctb_tax_main", 501, m -> m.set("accountingstandards", 9009L));
        check("当前所属税期申报表模板尚未维护或该准则适用的财务报表功能尚未上线，敬请期待。", "101", "aysb", "2024-03-01", "2024-03-31");
        change("tctb_tax_main", 501, m -> m.set("actualaddress", ""));
        check("“华东公司”组织的纳税主体信息维护不完整，请先完善纳税主体信息。", "101", "aysb", "2024-03-01", "2024-03-31");
        change("tctb_tax_main", 501, m -> m.getDynamicObjectCollection("categoryentryentity").get(0).set("enable", false));
        check("组织财务报表报送未启用，请到纳税主体信息维护。", "101", "aysb", "2024-03-01", "2024-03-31");
        change("tctb_tax_main", 501, m -> m.set("taxationsys", 2L));
        check("“华东公司”组织无中国大陆税制信息，请前往纳税主体信息页面进行配置。", "101", "aysb", "2024-03-01", "2024-03-31");
        change("tctb_tax_main", 501, m -> {
            // Setting the standard to the id loaded into tpo_tccit_bizdef_kjzz above, with newrule
            // empty, leads to the request to maintain the new-rule setting.
            m.set("accountingstandards", 1072508277482326016L);
            m.set("newrule", "empty");
        });
        check("请前往基础设置-税务组织管理-纳税主体信息选择维护“执行新准则”的相关信息，再进行填报。", "101", "aysb", "2024-03-01", "2024-03-31");
        change("tctb_tax_main", 501, m -> m.set("billstatus", "A"));
        check("“华东公司”的纳税主体信息未审核，请先审核。", "101", "aysb", "2024-03-01", "2024-03-31");
        // Making org 101 a non-taxpayer is reported even though the subject edits above are still
        // in place.
        change("bastax_taxorg", 101, o -> o.set("istaxpayer", false));
        check("该组织非可用纳税主体，请检查纳税人信息的正确性。", "101", "aysb", "2024-03-01", "2024-03-31");
    }

    @Test
    public void cancelSubmitPassesItsCheckAndSetsTheSheetBackToDraft() {
        Store.load(JSON.parseObject("{\"tcvat_nsrxx\": [{\"id\": 4009, \"org\": 101, \"type\": \"FR0001\", \"billstatus\": \"B\","
            + " \"skssqq\": \"2024-02-01\", \"skssqz\": \"2024-02-29\"}]}"));
        DynamicObject sheet = Store.loadObject("tcvat_nsrxx", 4009);
        List<String> msgList = new ArrayList<>();
        // A submitted sheet with billstatus B gets no error message for cancel_submit, and
        // updateData then stores it as A.
        DeclareCheckFacility.setErrorMsgListWhenNSRXXOpt(msgList, "cancel_submit", sheet);
        assertEquals(Collections.emptyList(), msgList);
        DeclareCheckFacility.updateData(Collections.singletonList(sheet), "cancel_submit");
        assertEquals("A", Store.loadObject("tcvat_nsrxx", 4009).getString("billstatus"));
    }
}
