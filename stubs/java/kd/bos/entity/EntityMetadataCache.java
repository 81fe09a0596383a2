// Stand-in for the host's metadata cache: the types come from the definitions files.
package kd.bos.entity;

import kd.bos.stub.Definitions;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return Definitions.type(entityName);
    }
}
