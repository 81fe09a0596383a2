// Part of the runner: the public calls that start the rule fetch and the account engine,
// which the module's declaration forms make. Script lines:
//   rulefetch CLASS CONFIGENTITY CONFIGID ORG START END [TEMPLATETYPE [TEMPLATENUM]]
//   engine ORG START END DECLARETYPE
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tcvvt.business.api.common.RuleFetchBusiness;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleEngineDto;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleFetchDetailDto;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleFetchDto;
import kd.taxc.tcvvt.common.util.datasource.TcvvtEngineUtils;
import kd.taxc.tcvvt.common.util.engine.EngineModel;

final class RuleFetchCalls {

    private RuleFetchCalls() {
    }

    static void ruleFetch(String[] t) throws ReflectiveOperationException {
        RuleFetchBusiness business = (RuleFetchBusiness) Class.forName(t[1]).getDeclaredConstructor().newInstance();
        List<DynamicObject> configs = Arrays.asList(Store.loadObject(t[2], t[3]));
        RuleEngineDto dto = new RuleEngineDto(Long.valueOf(t[4]), Store.toDate(t[5]), Store.toDate(t[6]), t.length > 7 ? t[7] : null, configs);
        for (RuleFetchDto r : business.getRuleFetchSummaryAmount(dto, t.length > 8 ? t[8] : null)) {
            Host.print("  accessproject " + r.getAccessproject() + (r.getFetchType() == null ? "" : " " + r.getFetchType())
                    + " fetchamount " + Runner.format(r.getFetchamount()) + " reportingamount " + Runner.format(r.getReportingAmount()));
            for (RuleFetchDetailDto d : r.getRuleFetchDetailDtoList()) {
                Host.print("    " + d.getBizname() + " (" + d.getFetchtype() + ") fetchamount " + Runner.format(d.getFetchamount())
                        + " reportingamount " + Runner.format(d.getReportingamount()));
            }
        }
    }

    static void engine(String[] t) throws Exception {
        EngineModel model = new EngineModel(t[1], t[2], t[3]);
        model.setDeclareType(t[4]);
        List<EngineModel> models = new ArrayList<>();
        models.add(model);
        for (DynamicObject summary : TcvvtEngineUtils.execute(RequestContext.get(), models)) {
            Host.print("  formulakey " + summary.getString("formulakey") + " fetchamount " + Runner.format(summary.getBigDecimal("fetchamount"))
                    + " accessproject " + summary.getString("accessprojectid") + " taxlimit " + summary.getString("taxlimit"));
        }
    }
}
