// Stand-in for the host's data set (in memory, read once: a second filter or iteration throws). A
// filter expression is read in the form a query filter prints itself: "field op value [OR|AND
// (nested)]...".
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.orm.query.QFilter;

public class DataSet implements Iterable<Row> {
    private static final Pattern CLAUSE = Pattern.compile("(?s)(\\S+) (not in|is not null|is null|\\S+)(?: (.*))?");
    private final RowMeta meta;
    private final List<Object[]> rows;
    private boolean read;

    DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public DataSet filter(String expr) {
        read();
        QFilter f = parse(expr.trim());
        List<Object[]> kept = new ArrayList<>();
        for (Object[] r : rows) {
            Row row = new Row(meta, r);
            if (f.test(row::get)) {
                kept.add(r);
            }
        }
        return new DataSet(meta, kept);
    }

    private static QFilter parse(String s) {
        int i = nextNest(s, 0);
        Matcher m = CLAUSE.matcher(i < 0 ? s : s.substring(0, i));
        if (!m.matches()) {
            throw new IllegalArgumentException("filter not understood: " + s);
        }
        QFilter f = new QFilter(m.group(1), m.group(2), m.group(3));
        while (i >= 0) {
            boolean or = s.startsWith(" OR (", i);
            int start = i + (or ? 5 : 6);
            int depth = 1;
            int end = start;
            for (; end < s.length() && depth > 0; end++) {
                depth += s.charAt(end) == '(' ? 1 : s.charAt(end) == ')' ? -1 : 0;
            }
            QFilter nest = parse(s.substring(start, end - 1));
            f = or ? f.or(nest) : f.and(nest);
            i = nextNest(s, end);
        }
        return f;
    }

    private static int nextNest(String s, int from) {
        int or = s.indexOf(" OR (", from);
        int and = s.indexOf(" AND (", from);
        return or < 0 ? and : and < 0 ? or : Math.min(or, and);
    }

    private void read() {
        if (read) {
            throw new IllegalStateException("data set already read");
        }
        read = true;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public void close() {
    }

    @Override
    public Iterator<Row> iterator() {
        read();
        List<Row> list = new ArrayList<>();
        rows.forEach(r -> list.add(new Row(meta, r)));
        return list.iterator();
    }
}
