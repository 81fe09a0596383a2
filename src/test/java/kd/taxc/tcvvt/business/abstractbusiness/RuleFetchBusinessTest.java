/*
 * Exercises RuleFetchBusinessImpl against the stub store loaded from examples/rulefetch.json. It
 * covers four things: the summary of one access configuration into a current-year result and a
 * prior-year result, the shifting of a query period by an advanced-config code, the date filter
 * for a year-only date field, and the conversion of one fetched amount. Each test starts from
 * Host.reset and a fresh load of the fixture.
 */
package kd.taxc.tcvvt.business.abstractbusiness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.taxc.tcvvt.business.rulefetch.RuleFetchBusinessImpl;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleEngineDto;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleFetchDto;
import kd.taxc.tcvvt.common.util.DateUtils;

public class RuleFetchBusinessTest {
    private final RuleFetchBusinessImpl business = new RuleFetchBusinessImpl();

    @Before
    public void setUp() throws Exception {
        // Clearing the stub host before loading the fixture keeps rows saved by one test out of
        // the next.
        Host.reset();
        Store.loadFile("examples/rulefetch.json");
    }

    @Test
    public void summaryPerAccessConfigWithPriorYearEntry() {
        // Org 100, period 2024-11-01 to 2025-02-28, declare type zdsybs_yd and the single access
        // config 7001.
        RuleEngineDto dto = new RuleEngineDto(100L, Store.toDate("2024-11-01"), Store.toDate("2025-02-28"), "zdsybs_yd",
                Collections.singletonList(Store.loadObject("tcvvt_tax_accessconfig", 7001L)));
        List<RuleFetchDto> result = business.getRuleFetchSummaryAmount(dto, "ZDSYBSYD2024");
        // Two results are expected: first the current-year one with no fetch type, then the
        // prior-year one tagged sn.
        assertEquals(2, result.size());
        RuleFetchDto bn = result.get(0);
        assertNull(bn.getFetchType());
        assertEquals("9001", bn.getAccessproject());
        // 凭证 6001 及下级科目（含关联组织 200）1700，按年(日期)月业务数据 1550，报表 3390 价税分离 3000.00，
        // 增值税申报 200 取反
        assertEquals(0, new BigDecimal("1700").compareTo(bn.getRuleFetchDetailDtoList().get(0).getFetchamount()));
        assertEquals(0, new BigDecimal("1550").compareTo(bn.getRuleFetchDetailDtoList().get(1).getFetchamount()));
        assertEquals(new BigDecimal("3000.00"), bn.getRuleFetchDetailDtoList().get(2).getFetchamount());
        assertEquals(0, new BigDecimal("-200").compareTo(bn.getRuleFetchDetailDtoList().get(3).getFetchamount()));
        // The total is the sum of the four details, 1700 + 1550 + 3000.00 - 200 = 6050.00, and it
        // keeps the two-decimal scale.
        assertEquals(new BigDecimal("6050.00"), bn.getFetchamount());
        // 美元汇率 7.1 只换算申报金额
        assertEquals(0, new BigDecimal("16420").compareTo(bn.getReportingAmount()));
        RuleFetchDto sn = result.get(1);
        assertEquals("sn", sn.getFetchType());
        assertEquals("sn", sn.getRuleFetchDetailDtoList().get(0).getFetchtype());
        assertEquals(0, new BigDecimal("640").compareTo(sn.getFetchamount()));
    }

    @Test
    public void periodShiftsByAdvancedConfig() {
        Date start = Store.toDate("2024-11-01");
        Date end = Store.toDate("2025-02-28");
        // The same input period maps to a different period for each code; for example cumulative
        // moves the start back to the first day of the start year, tobegin keeps only the start
        // month, toend keeps only the end month, and sqqms moves to the month before the start.
        assertPeriod("2024-01-01", "2025-02-28", business.setQueryDateByAdvanceConf(start, end, "cumulative"));
        assertPeriod("2024-11-01", "2024-11-30", business.setQueryDateByAdvanceConf(start, end, "tobegin"));
        assertPeriod("2025-02-01", "2025-02-28", business.setQueryDateByAdvanceConf(start, end, "toend"));
        assertPeriod("2024-10-01", "2024-10-31", business.setQueryDateByAdvanceConf(start, end, "sqqms"));
        assertPeriod("2023-01-01", "2023-12-31", business.setQueryDateByAdvanceConf(start, end, "snljs"));
        assertPeriod("2023-12-01", "2023-12-31", business.setQueryDateByAdvanceConf(start, end, "snxqs"));
        assertPeriod("2023-11-01", "2023-11-30", business.setQueryDateByAdvanceConf(start, end, "sntqs"));
        assertPeriod("2024-07-01", "2024-07-31", business.setQueryDateByAdvanceConf(start, end, "snxxqs"));
        assertPeriod("2024-09-01", "2024-12-31", business.setQueryDateByAdvanceConf(start, end, "snzhqs"));
        // With start and end both 2025-02-28, snzhqs collapses to the single day 2024-12-31
        // instead of the four-month range given by the wider input.
        assertPeriod("2024-12-31", "2024-12-31", business.setQueryDateByAdvanceConf(end, end, "snzhqs"));
        // An empty code leaves the period unchanged.
        assertPeriod("2024-11-01", "2025-02-28", business.setQueryDateByAdvanceConf(start, end, ""));
    }

    private static void assertPeriod(String start, String end, ImmutablePair<Date, Date> period) {
        // Comparing one joined string puts both dates into the failure message.
        assertEquals(start + " " + end, DateUtils.format(period.left) + " " + DateUtils.format(period.right));
    }

    @Test
    public void yearOnlyDateFieldCoversEachYearOfThePeriod() {
        // The org filter is handed over in a mutable ArrayList, and the returned filters alone
        // drive the query of tctb_custom_bizdata below, whose amounts must add up to 11500.
        List<QFilter> filters = business.setFetchDateFilter(Store.toDate("2024-11-01"), Store.toDate("2025-02-28"), 7L,
                new ArrayList<>(Collections.singletonList(new QFilter("org", "=", 100L))));
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query("tctb_custom_bizdata", "amount", filters.toArray(new QFilter[0]))) {
            sum = sum.add(row.getBigDecimal("amount"));
        }
        assertEquals(0, new BigDecimal("11500").compareTo(sum));
    }

    @Test
    public void amountConversionRules() {
        BigDecimal rate = new BigDecimal("0.13");
        // The three rated cases trace as follows: 1130 / 1.13 = 1000.00 made positive; -(130 /
        // 0.13) = -1000.00; and for sehshsj 130 / 0.13 * 1.13 = 1130.0000, with four decimals.
        assertEquals(new BigDecimal("1000.00"), business.convertFetchAmount(new BigDecimal("-1130"), true, "Positive", "jsflqs", rate, null));
        assertEquals(new BigDecimal("-1000.00"), business.convertFetchAmount(new BigDecimal("130"), false, "negative", "cysldsqs", rate, null));
        assertEquals(new BigDecimal("1130.0000"), business.convertFetchAmount(new BigDecimal("130"), false, "positive", "sehshsj", rate, null));
        // A zero rate leaves 130 unchanged, scale included; with no rate and no code, the last
        // argument 0.5 scales 130 to 65.0.
        assertEquals(new BigDecimal("130"), business.convertFetchAmount(new BigDecimal("130"), false, "positive", "cysldsqs", BigDecimal.ZERO, null));
        assertEquals(new BigDecimal("65.0"), business.convertFetchAmount(new BigDecimal("130"), false, "positive", "", null, new BigDecimal("0.5")));
    }
}
