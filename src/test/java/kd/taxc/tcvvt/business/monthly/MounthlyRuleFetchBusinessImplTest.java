/*
 * Runs MounthlyRuleFetchBusinessImpl over the group monthly access configurations 7101 and 7102
 * from the rulefetch fixture. It checks that group members and associated orgs are summed into one
 * result scaled to hundred millions. It also checks that a non-summarising config with two equal
 * rule rows fetches the same amount on each row.
 */
package kd.taxc.tcvvt.business.monthly;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleEngineDto;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleFetchDetailDto;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleFetchDto;

public class MounthlyRuleFetchBusinessImplTest {
    @Before
    public void setUp() throws Exception {
        Host.reset();
        Store.loadFile("examples/rulefetch.json");
    }

    @Test
    public void sumsGroupMembersInHundredMillions() {
        RuleEngineDto dto = new RuleEngineDto(100L, Store.toDate("2024-11-01"), Store.toDate("2025-02-28"), "qhjtydbs",
                Collections.singletonList(Store.loadObject("tcvvt_qh_accessconfig", 7101L)));
        // The second argument is null for this business.
        List<RuleFetchDto> result = new MounthlyRuleFetchBusinessImpl().getRuleFetchSummaryAmount(dto, null);
        assertEquals(1, result.size());
        // 集团成员 100、300 及关联组织 200：1000 + 500 + 200 + 7777 + 70
        assertEquals(new BigDecimal("0.00009547"), result.get(0).getFetchamount());
        // 港币汇率 0.00 视为不换算
        assertEquals(new BigDecimal("0.00009547"), result.get(0).getRuleFetchDetailDtoList().get(0).getReportingamount());
        // 不汇总（7102，两条相同的规则行），200 又关联 300：每行都只取 100 及其关联组织 200
        List<RuleFetchDetailDto> rows = new MounthlyRuleFetchBusinessImpl().getRuleFetchSummaryAmount(new RuleEngineDto(100L, Store.toDate("2024-11-01"),
                Store.toDate("2025-02-28"), "qhjtydbs", Collections.singletonList(Store.loadObject("tcvvt_qh_accessconfig", 7102L))), null).get(0).getRuleFetchDetailDtoList();
        // Equal amounts show that the link from 200 on to 300 is not followed when fetching for
        // org 100.
        assertEquals(rows.get(0).getFetchamount(), rows.get(1).getFetchamount());
    }
}
