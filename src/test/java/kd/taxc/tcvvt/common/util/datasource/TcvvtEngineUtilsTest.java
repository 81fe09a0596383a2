/*
 * Drives TcvvtEngineUtils.execute with one EngineModel per org over the first quarter of 2025,
 * then reads back the saved summaries by formula key along with the detail rows in
 * tcvvt_main_detail. It checks that rule rows without a data source are skipped and that a failing
 * rule row makes the whole run throw without saving further details. It also checks that an org
 * declaring as a group adds its members' data.
 */
package kd.taxc.tcvvt.common.util.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.taxc.tcvvt.common.util.engine.EngineModel;

public class TcvvtEngineUtilsTest {
    @Before
    public void setUp() throws Exception {
        Host.reset();
        Store.loadFile("examples/rulefetch.json");
    }

    private static Map<String, String> run(String orgId) throws Exception {
        EngineModel model = new EngineModel(orgId, "2025-01-01", "2025-03-31");
        model.setDeclareType("cwbb");
        // A TreeMap sorts the formula keys, so toString gives a stable {A1=..., A3=...} order; a
        // repeated key would keep only the last amount.
        Map<String, String> amounts = new TreeMap<>();
        for (DynamicObject summary : TcvvtEngineUtils.execute(RequestContext.get(), Collections.singletonList(model))) {
            amounts.put(summary.getString("formulakey"), summary.getString("fetchamount"));
        }
        return amounts;
    }

    @Test
    public void summaryPerFormulaKey() throws Exception {
        // 没有数据源的规则行被跳过
        DynamicObject config = Store.loadObject("tcvvt_accessconfig", 7201L);
        config.getDynamicObjectCollection("entryentity").addNew();
        // The empty entry row is saved into the stored config, so execute reads it from the store.
        SaveServiceHelper.save(new DynamicObject[] {config});
        // A1：凭证 30 + 期末余额 3200；A3 取自用规则：记账凭证 120 + 80，科目余额 60 + 40（含关联组织 200）
        assertEquals("{A1=3230.00, A3=300.00}", run("100").toString());
        List<DynamicObject> details = QueryServiceHelper.query("tcvvt_main_detail", "ruleid,fetchamount", null);
        // Four detail rows back those two summaries.
        assertEquals(4, details.size());
        // 一条规则行取数出错（没有取数字段）：整次取数失败，不按部分明细汇总保存
        config.getDynamicObjectCollection("entryentity").addNew().set("table", Store.loadObject("tctb_custom_datasource", 1L));
        SaveServiceHelper.save(new DynamicObject[] {config});
        // execute raises ExecutionException, and the detail count stays at the four rows left by
        // the first run.
        try {
            run("100");
            fail();
        } catch (ExecutionException e) {
            assertEquals(4, QueryServiceHelper.query("tcvvt_main_detail", "id", null).size());
        }
    }

    @Test
    public void groupMembersJoinTheOrgsOfASingleOrg() throws Exception {
        // 300 按集团合并申报，合并 100 的凭证 30；A3 为公共规则的贷方取反
        assertEquals("{A1=100.00, A3=-25.00}", run("300").toString());
    }
}
