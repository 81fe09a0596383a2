// Stand-in for the host's org reference property (in-memory): a reference to bos_org.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class OrgProp extends DynamicProperty {
    public OrgProp(String name) {
        super(name, "ref", "bos_org", null);
    }
}
