/*
 * Checks the voucher list over examples/voucher.json as user 1 in org 101: the year filter, the
 * collect operation, and CSV export of selected or all rows. Results are read from host log lines,
 * form messages, and downloads listed line by line by AttachmentFiles.describe.
 */
package kd.taxc.tcvvt.formplugin.qhjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.stub.AttachmentFiles;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

public class VoucherListPluginTest {
    private final Runner runner = new Runner();

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Store.loadFile("examples/voucher.json");
        runner.run("user 1\norg 101\nopen tcvvt_voucher");
    }

    @Test
    public void wholeYearSearchCollectAndCsvExports() {
        FormView v = Host.current();
        runner.run("filter billlistap org.id=101,102");
        assertEquals("[tcvvt_voucher] billlistap: filters [org.id in [101, 102]] rows [3001, 3002, 3003, 3004] selected []", Host.log().get(Host.log().size() - 1));
        // A range stopping one day short of the next year is refused as not a whole year. The
        // half-open range over the full year passes and shows as nd_dm = 2024.
        runner.run("filter billlistap year>=2024-01-01 year<=2024-12-30");
        assertEquals("error: filterContainerSearchClick: KDBizException: 请选择完整的年度。", v.messages.get(0));
        runner.run("filter billlistap year>=2024-01-01 year<2025-01-01 org.id=101,102\nop collect");
        // Read third from the end, past the lines the collect step adds after the search.
        assertEquals("[tcvvt_voucher] billlistap: filters [org.id in [101, 102], nd_dm = 2024] rows [3001, 3002, 3003] selected []",
                Host.log().get(Host.log().size() - 3));
        assertEquals("101", String.valueOf(Host.current().getFormShowParameter().getCustomParams().get("org")));
        // One selected row exports one org's file, described in three lines, the third holding
        // voucher 0002 of period 02.
        runner.run("close\nselect billlistap 3002\nop outportcsv\nanswer Yes");
        assertEquals("confirm: 当前操作将导出1个核算组织共1条数据，确定是否导出？ [outportcsv]", v.messages.get(1));
        List<String> files = AttachmentFiles.describe(Host.DOWNLOADS.get(0));
        assertEquals(3, files.size());
        assertTrue(files.get(2).startsWith("  2024,02,记,0002,"));
        // With nothing selected, all three rows of two orgs are exported. A quoted field doubles
        // its inner quotes, and one org's file writes the period as 2, not 02.
        runner.run("select billlistap\nop outportcsv\nanswer Yes");
        assertEquals("confirm: 当前操作将导出2个核算组织共3条数据，确定是否导出？ [outportcsv]", v.messages.get(2));
        files = AttachmentFiles.describe(Host.DOWNLOADS.get(1));
        assertEquals(7, files.size());
        assertTrue(files.contains("  2024,12,收,0101,1,2024-12-31,\"收款,含\"\"税\"\"\",1002,3000,0,USD,420,0,赵六,钱七,赵六,出纳甲,0"));
        assertTrue(files.get(files.indexOf("file 华东公司/kjpz.csv") + 3).startsWith("  2024,2,记,0002,"));
    }
}
