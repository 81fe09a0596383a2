/*
 * Checks the tras staff declaration form over examples/declarereport.json as user 1 in org 201. It
 * covers which template a period takes, the business parameters fetched into the sheet request,
 * and what save stores and edit hands to the sheet. open() opens a period as a link would, turns
 * to its page, and returns the request parsed from the last bdtaxr_declare view.
 */
package kd.taxc.tcvvt.formplugin.tras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public class TrasStaffDeclarePluginTest {
    private final Runner runner = new Runner();

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Store.loadFile("examples/declarereport.json");
        runner.run("user 1\norg 201");
    }

    private DeclareRequestModel open(String start, String end) {
        runner.run("open tcvvt_tras_staff orgid=201 skssqq=" + start + " skssqz=" + end + "\npage tcvvt_tras_staff");
        return sheetRequest();
    }

    private static DeclareRequestModel sheetRequest() {
        return JSON.parseObject((String) Host.last("bdtaxr_declare").getFormShowParameter().getCustomParams().get("declareRequestData"),
            DeclareRequestModel.class);
    }

    @Test
    public void quarterMonthTakesTheQuarterlyTemplateWithLastYearsValues() {
        DeclareRequestModel request = open("2024-06-01", "2024-06-30");
        // June ends a quarter, so the period takes template type zdsybs_jd with template 512.
        assertEquals("zdsybs_jd", request.getTemplateType());
        assertEquals(Long.valueOf(512L), request.getTemplateId());
        Map<String, String> params = request.getBusinessMap();
        // rule fetch: this year 1000, the same month last year 800; last June's declaration and last December's closing value
        assertEquals("1000", params.get("tcvvt_tax#1#bnbq"));
        assertEquals("800", params.get("tcvvt_tax#1#snbq"));
        assertEquals("300.00", params.get("tcvvt_tax#1#snlj"));
        assertEquals("701", params.get("snsbbid"));
        assertEquals("460.00", params.get("tcvvt_debty#1#bnnc"));
        // Row 2 fetched nothing and shows 0. snyljmc labels last year's January-to-June total,
        // matching the six months up to this June.
        assertEquals("0", params.get("tcvvt_tax#2#bnbq"));
        assertEquals("2023年1-6月累计", params.get("snyljmc"));
    }

    @Test
    public void otherMonthsTakeTheMonthlyTemplateOfTheirYear() {
        DeclareRequestModel may = open("2024-05-01", "2024-05-31");
        // May ends no quarter, so it takes the monthly type zdsybs_yd with template 511.
        assertEquals("zdsybs_yd", may.getTemplateType());
        assertEquals(Long.valueOf(511L), may.getTemplateId());
    }

    @Test
    public void savesTheSheetAndEditsWithTheBusinessParameters() {
        open("2024-06-01", "2024-06-30");
        // Save stores a zdsybs_jd declaration with template 512 whose tax row 1 keeps last year's
        // 800.
        runner.run("item save\nitem edit");
        FormView form = Host.last("tcvvt_tras_staff");
        assertEquals("success: 保存成功。", form.messages.get(form.messages.size() - 1));
        String id = QueryServiceHelper.queryOne("tcvat_nsrxx", "id", new QFilter[] {new QFilter("type", "=", "zdsybs_jd"),
            new QFilter("templateid", "=", "512")}).getString("id");
        assertEquals("800", QueryServiceHelper.queryOne("tcvvt_tax", "snbq", new QFilter[] {new QFilter("sbbid", "=", id),
            new QFilter("ewblxh", "=", "1")}).getString("snbq"));
        // Edit leaves the request and data in the sheet's page cache, not its custom parameters.
        // The request holds deadline 2 and this year's earlier declaration ids, quoted and
        // comma-separated. It also holds 704 as the previous period's declaration, and the data
        // keeps the saved 1000.
        IPageCache sheet = Host.last("bdtaxr_declare").getPageCache();
        Map<String, String> params = JSON.parseObject(sheet.get("declareRequest"), DeclareRequestModel.class).getBusinessMap();
        assertEquals("2", params.get("qysds_deadline"));
        assertEquals("'601','603','703','704'", params.get("bnljsbbids"));
        assertEquals("704", params.get("prePeriodSbbid"));
        assertTrue(sheet.get("declareData").contains("\"tcvvt_tax#1#bnbq\":\"1000\""));
    }
}
