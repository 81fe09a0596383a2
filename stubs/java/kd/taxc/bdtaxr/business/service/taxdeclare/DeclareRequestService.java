// Stand-in for the shared tax library's declaration request service, written from its callers.
package kd.taxc.bdtaxr.business.service.taxdeclare;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public interface DeclareRequestService {
    DeclareRequestModel build(String json);
}
