/*
 * Checks the group subject form over examples/subject.json as user 1 in org 101. It covers import
 * with parent lookup and row checks, then number locking, the org default, parent picker filters
 * and the duplicate check on save. Store.rows gives the stored subject count after each part, and
 * refused import rows show in the host log.
 */
package kd.taxc.tcvvt.formplugin.subject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

public class TcvvtSubjectPluginTest {
    private final Runner runner = new Runner();

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Store.loadFile("examples/subject.json");
        runner.run("user 1\norg 101");
    }

    /**
     * Builds one import row as JSON with each reference given by number; a test may swap the
     * parent number for an id. Values are pasted in unescaped, so they must hold no quote.
     */
    private static String row(String org, String ndDm, String number, String parent) {
        return "{\"org\":{\"number\":\"" + org + "\"},\"nd_dm\":\"" + ndDm + "\",\"number\":\"" + number + "\",\"parent\":{\"number\":\"" + parent + "\"}}";
    }

    @Test
    public void importResolvesParentsAndRefusesBadRows() {
        // a first row whose parent has an id and no number leaves the later rows resolved
        runner.run("open tcvvt_clique_account\nimport [" + row("A01", "2024", "100206", "1002").replace("\"number\":\"1002\"", "\"id\":2002") + ","
                + row("A01", "2024", "100202", "1002") + "," + row("A01", "23a", "100203", "1002") + ","
                + row("A01", "2100", "100204", "1002") + "," + row("B01", "2024", "100205", "1002") + "]");
        // Row 2, subject 100202, is saved with parent 2002, found through number 1002 after row 1
        // gave it by id. Its year code 2024 is stored as the first day of that year, with data
        // source 0.
        DynamicObject saved = QueryServiceHelper.queryOne("tcvvt_clique_account", "parent,year,datasource", new QFilter[]{new QFilter("number", "=", "100202")});
        assertEquals(2002L, saved.getLong("parent"));
        assertEquals("2024-01-01", new java.text.SimpleDateFormat("yyyy-MM-dd").format(saved.getDate("year")));
        assertEquals("0", saved.getString("datasource"));
        List<String> log = Host.log();
        // Row 3 has the unreadable year 23a, row 4 the year 2100, outside 2000 to 2099, and row 5
        // org B01. Rows 3 and 5 also fail to find parent 1002, since their org or year differs
        // from the rows that found it.
        assertTrue(log.contains("[tcvvt_clique_account] import row 3 refused: [父级科目代码.科目代码=1002引入不成功。父级科目代码不存在，请先引入父级科目。, 年度代码格式不正确。]"));
        assertTrue(log.stream().anyMatch(l -> l.startsWith("[tcvvt_clique_account] import row 4 refused") && l.contains("年度代码必须在2000~2099之间")));
        assertTrue(log.contains("[tcvvt_clique_account] import row 5 refused: [父级科目代码.科目代码=1002引入不成功。父级科目代码不存在，请先引入父级科目。]"));
        // The fixture holds five subjects, as the next test reaches six with one save, so seven
        // means only rows 1 and 2 were stored.
        assertEquals(7, Store.rows("tcvvt_clique_account").size());
    }

    @Test
    public void lockDefaultOrgPickerAndDuplicateCheck() {
        // An existing subject opened by pk has its number field disabled.
        runner.run("open tcvvt_clique_account pk=2001");
        assertEquals(Boolean.FALSE, Host.current().enable.get("number"));
        // On a new form for org 101, picking a parent and saving before a year is set are both
        // refused for the missing year. Once the year is set, the parent picker filters by org 101
        // and year, and number 1001 is refused as a duplicate.
        runner.run("open tcvvt_clique_account org=101\nf7 parent\nop save\nset year 2024-01-01\nf7 parent\nset number 1001\nop save");
        FormView v = Host.current();
        assertEquals(101L, ((DynamicObject) v.getModel().getValue("org")).getLong("id"));
        assertEquals("error: 请填写“年度代码”。", v.messages.get(0));
        assertTrue(Host.log().stream().anyMatch(l -> l.contains("f7 parent filters []") && l.contains("list filters [org = 101 AND (year = ")));
        assertEquals("error: 请填写“年度代码”。", v.messages.get(1));
        assertEquals("error: 已存在相同的“科目”，请修改。", v.messages.get(2));
        // Number 1003 saves, making six rows. Opening with org=100 leaves the org empty.
        runner.run("set number 1003\nop save\nopen tcvvt_clique_account org=100");
        assertEquals(6, Store.rows("tcvvt_clique_account").size());
        assertEquals(null, Host.current().getModel().getValue("org"));
        // User 3 gets no org even with org=101 passed, so the parent picker and save both ask for
        // an org first, and the picker writes no filter line.
        runner.run("user 3\nopen tcvvt_clique_account org=101\nset year 2024-01-01\nf7 parent");
        assertEquals("error: 请先选择“组织”。", Host.current().messages.get(0));
        assertFalse(Host.log().get(Host.log().size() - 1).contains("filters"));
        runner.run("set number 1009\nop save");
        assertEquals("error: 请先选择“组织”。", Host.current().messages.get(1));
    }
}
