// Stand-in for the host's code rule service interface.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
    String readNumber(String entityNumber, DynamicObject dataObject, String orgId);
}
