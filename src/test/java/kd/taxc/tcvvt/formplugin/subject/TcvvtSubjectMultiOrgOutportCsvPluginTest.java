/*
 * Checks the multi-org subject CSV export over examples/subject.json as user 1 in org 102. The
 * form defaults the org to 102 and the year to last year. An export for orgs 101 and 102 then
 * gives one kjkm.csv per org.
 */
package kd.taxc.tcvvt.formplugin.subject;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.AttachmentFiles;
import kd.bos.stub.Host;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;
import kd.taxc.tcvvt.common.util.DateUtils;

public class TcvvtSubjectMultiOrgOutportCsvPluginTest {
    private final Runner runner = new Runner();

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Store.loadFile("examples/subject.json");
        runner.run("user 1\norg 102");
    }

    @Test
    public void defaultsThenExportsOneCsvPerOrg() {
        runner.run("open tcvvt_clique_account_exportcsv");
        DynamicObjectCollection orgs = (DynamicObjectCollection) Host.current().getModel().getValue("org");
        assertEquals(102L, orgs.get(0).getLong("fbasedataid_id"));
        // Only the year is compared, since the default day within last year is not checked.
        assertEquals(DateUtils.getYearOfDate(new Date()) - 1, DateUtils.getYearOfDate((Date) Host.current().getModel().getValue("nd_dm")));
        runner.run("set org [101,102]\nset nd_dm 2024-06-15\nset status 1\nop exportcsv");
        List<String> files = AttachmentFiles.describe(Host.DOWNLOADS.get(0));
        // Seven described lines in all, written as three for one org's file and four for the
        // other. Offsets from each file line pick one subject row in each.
        assertEquals(3 + 4, files.size());
        assertEquals("  2024,1002,银行存款,1,1,,1", files.get(files.indexOf("file 华东公司/kjkm.csv") + 3));
        assertEquals("  2024,1001,库存现金,1,1,,1", files.get(files.indexOf("file 华南公司/kjkm.csv") + 2));
    }
}
