// Stand-in for the shared tax library's declaration helper, written from its callers.
package kd.taxc.bdtaxr.common.declare.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class DeclareServiceHelper {
    private static final Map<String, AtomicInteger> SEQ = new ConcurrentHashMap<>();

    /** The next number of the entity's coding rule: "FIN", the date and a sequence of 5 digits. */
    public static String generateSBBNo(String entity) {
        int seq = SEQ.computeIfAbsent(entity, k -> new AtomicInteger()).incrementAndGet();
        return String.format("FIN%s%05d", new SimpleDateFormat("yyyyMMdd").format(new Date()), seq);
    }
}
