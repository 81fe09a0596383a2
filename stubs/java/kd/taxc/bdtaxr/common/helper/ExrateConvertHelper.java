// Stand-in for the shared tax library's exchange-rate helper (in-memory), written from its callers.
package kd.taxc.bdtaxr.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ExrateConvertHelper {

    /**
     * The rate of the rule's currency ({"currency": "USD"}) valid at the end of the period, from the
     * bd_exrate rows (currency, rate, effectdate, expdate); ZERO when none is configured or found.
     */
    public static BigDecimal calcExrate(String exrateJson, Date skssqq, Date skssqz) {
        if (exrateJson == null || exrateJson.trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        JSONObject conf = JSON.parseObject(exrateJson);
        QFilter valid = new QFilter("currency", "=", conf.getString("currency"))
                .and(new QFilter("effectdate", "<=", skssqz))
                .and(QFilter.isNull("expdate").or(new QFilter("expdate", ">=", skssqz)));
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "rate", new QFilter[]{valid}, "effectdate desc", 1);
        return rates.isEmpty() ? BigDecimal.ZERO : rates.get(0).getBigDecimal("rate");
    }
}
