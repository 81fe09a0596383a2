// Stand-in for the shared tax library's metadata helper (field lists from the entity definitions), written from its callers.
package kd.taxc.bdtaxr.common.util.metadata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class MetadataUtil {
    /** "id" and the header fields of the entity, comma separated. */
    public static String getAllFieldString(String entity) {
        List<String> fields = new ArrayList<>();
        fields.add("id");
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
            if (!((DynamicProperty) p).isEntry() && !"id".equals(p.getName())) {
                fields.add(p.getName());
            }
        }
        return String.join(",", fields);
    }

    /** The same list, for a load or query. */
    public static String getAllFieldToQuery(String entity) {
        return getAllFieldString(entity);
    }
}
