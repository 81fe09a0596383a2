/*
 * Looks up one group accounting subject by org number, year code and subject code. Callers reach
 * it through a single shared instance returned by getInstance.
 */
package kd.taxc.tcvvt.business.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 集团会计科目查询
 */
public class SubjectQueryServiceImpl {
    private static final SubjectQueryServiceImpl INSTANCE = new SubjectQueryServiceImpl();

    public static SubjectQueryServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * 按组织编码、年度代码、科目代码查询科目，不存在时返回null
     */
    public DynamicObject querySubject(String orgNumber, String ndDm, String number) {
        QFilter filter = new QFilter("org.number", QCP.equals, orgNumber).and("nd_dm", QCP.equals, ndDm)
                .and("number", QCP.equals, number);
        // Only id is selected, so the result holds just the id, or null when nothing matches. If
        // several rows match, queryOne yields one of them.
        return QueryServiceHelper.queryOne("tcvvt_clique_account", "id", new QFilter[]{filter});
    }
}
