// Stand-in for the shared tax library's remote balance filter service (taxc.bdtaxr.TdmBalanceFilterService),
// written from its callers, reached through DispatchServiceHelper.
package kd.bos.stub.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.utils.date.DateUtils;

public class TdmBalanceFilterService {

    /** The given filters plus the account year of the end and the account periods ("01".."12") of the range in that year. */
    public static List<QFilter> buildBalanceNewFilter(Date start, Date end, List<QFilter> filters, String selectField, Object extend) {
        List<QFilter> result = new ArrayList<>(filters);
        List<String> periods = new ArrayList<>();
        Date last = DateUtils.getFirstDateOfMonth(end);
        for (Date month = DateUtils.getFirstDateOfMonth(start); !month.after(last); month = DateUtils.addMonth(month, 1)) {
            periods.add(new java.text.SimpleDateFormat("MM").format(month));
        }
        result.add(new QFilter("accountyear", "=", new java.text.SimpleDateFormat("yyyy").format(end)));
        result.add(new QFilter("accountperiod", "in", periods));
        return result;
    }
}
