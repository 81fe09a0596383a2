/*
 * Reads and writes the step status of financial report preparation on tcvvt_message records. A
 * record is matched by organisation id and by exact start and end dates. buildQFilters supplies
 * those conditions to both the read and the update, so both always address the same records.
 */
package kd.taxc.tcvvt.formplugin.status;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.step.IStatusService;

/**
 * 财务报表编制的步骤状态，保存在报送信息（tcvvt_message）上
 */
public class StatusServiceReport implements IStatusService {

    private static final String TCVVT_MESSAGE = "tcvvt_message";

    @Override
    public List<QFilter> buildQFilters(String orgId, String sksqq, String sksqz) {
        List<QFilter> filters = new ArrayList<>(8);
        // The org id must be numeric or Long.parseLong throws NumberFormatException.
        filters.add(new QFilter("orgid", "=", Long.parseLong(orgId)));
        // The period strings are parsed as yyyy-MM-dd. A blank string becomes null in the filter.
        filters.add(new QFilter("startdate", "=", DateUtils.stringToDate(sksqq)));
        filters.add(new QFilter("enddate", "=", DateUtils.stringToDate(sksqz)));
        return filters;
    }

    @Override
    public DynamicObject queryOne(String orgId, String sksqq, String sksqz) {
        // Only id and status are read.
        return QueryServiceHelper.queryOne(TCVVT_MESSAGE, "id,status", buildQFilters(orgId, sksqq, sksqz).toArray(new QFilter[0]));
    }

    @Override
    public void updateStatus(String orgId, String sksqq, String sksqz, String status) {
        // Full objects are loaded because they are modified and saved, which a plain query result
        // would not support.
        DynamicObject[] messages = BusinessDataServiceHelper.load(TCVVT_MESSAGE, "id,status",
                buildQFilters(orgId, sksqq, sksqz).toArray(new QFilter[0]));
        // Every matching record is updated. If nothing matches, an empty array is saved and no
        // record is created.
        for (DynamicObject message : messages) {
            message.set("status", status);
        }
        SaveServiceHelper.save(messages);
    }
}
