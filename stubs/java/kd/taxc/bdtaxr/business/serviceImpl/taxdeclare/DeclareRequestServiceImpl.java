// Stand-in for the shared tax library's declaration request service, written from its callers: parses the request and fills its defaults.
package kd.taxc.bdtaxr.business.serviceImpl.taxdeclare;

import java.util.HashMap;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.taxc.bdtaxr.business.service.taxdeclare.DeclareRequestService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public class DeclareRequestServiceImpl implements DeclareRequestService {

    @Override
    public DeclareRequestModel build(String json) {
        DeclareRequestModel model = SerializationUtils.fromJsonString(json, DeclareRequestModel.class);
        if (model.getBusinessMap() == null) {
            model.setBusinessMap(new HashMap<>());
        }
        if (model.getOperation() == null) {
            model.setOperation("VIEW");
        }
        return model;
    }
}
