// Stand-in for the host's id sequence helper: new ids from the in-memory store.
package kd.bos.servicehelper;

import kd.bos.stub.Store;

public class DBServiceHelper {
    public static long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }
}
