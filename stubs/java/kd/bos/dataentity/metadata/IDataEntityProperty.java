// Stand-in for the host's entity property (in-memory), written from its callers.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
