// Stand-in for the shared tax library's formula service, written from its callers.
package kd.taxc.bdtaxr.business.formula;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public interface FormulaService {
    List<Map<String, String>> checkFormulasNew(DeclareRequestModel request, Map<String, String> data, Map<String, Object> paramMap, Object options);
}
