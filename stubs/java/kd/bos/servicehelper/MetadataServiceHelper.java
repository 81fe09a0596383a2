// Stand-in for the host's metadata helper: the types come from the definitions files.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.stub.Definitions;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityName) {
        return Definitions.type(entityName);
    }
}
