// Stand-in for the host's data-set row meta: the column names.
package kd.bos.algo;

import java.util.Arrays;
import java.util.List;

public class RowMeta {
    private final List<String> names;

    RowMeta(String[] names) {
        this.names = Arrays.asList(names);
    }

    public int getFieldIndex(String name) {
        return names.indexOf(name);
    }
}
