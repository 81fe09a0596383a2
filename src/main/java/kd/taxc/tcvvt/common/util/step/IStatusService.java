/*
 * Defines how a declaration step status is found and updated for one organisation and one period.
 * The period is given by its start and end date strings, and StatusServiceReport parses them as
 * yyyy-MM-dd. In that implementation, buildQFilters produces the conditions that queryOne and
 * updateStatus both use, so the two always address the same records.
 */
package kd.taxc.tcvvt.common.util.step;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 申报步骤状态服务：记录组织、所属期已到达的步骤
 */
public interface IStatusService {

    List<QFilter> buildQFilters(String orgId, String sksqq, String sksqz);

    DynamicObject queryOne(String orgId, String sksqq, String sksqz);

    /**
     * Sets the status on every record matching the organisation and period.
     */
    void updateStatus(String orgId, String sksqq, String sksqz, String status);
}
