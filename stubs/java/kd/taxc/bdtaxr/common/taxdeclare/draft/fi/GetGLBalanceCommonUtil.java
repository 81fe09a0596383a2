// Stand-in for the shared tax library's GL account helper (in-memory), written from its callers.
package kd.taxc.bdtaxr.common.taxdeclare.draft.fi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.vo.BdAccountVO;

public class GetGLBalanceCommonUtil {

    /** The org's accounts (bd_accountview rows with org, number) by number. */
    public static Map<String, BdAccountVO> create(Long orgId) {
        Map<String, BdAccountVO> accounts = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_accountview", "id,number", new QFilter[]{new QFilter("org", "=", orgId)})) {
            accounts.put(row.getString("number"), new BdAccountVO(row.getLong("id"), row.getString("number")));
        }
        return accounts;
    }

    /**
     * For gl_voucher and gl_balance, a condition "...account.number = N" becomes "...account in" the
     * org's account N and its sub-accounts (numbers starting with N); other filters are kept.
     */
    public static QFilter parseQFilter(Long orgId, String entityName, QFilter filter, Map<String, BdAccountVO> accounts) {
        if (filter == null || !("gl_voucher".equals(entityName) || "gl_balance".equals(entityName))
                || !filter.getProperty().endsWith("account.number") || !"=".equals(filter.getCP()) || !filter.getNests(true).isEmpty()) {
            return filter;
        }
        String number = String.valueOf(filter.getValue());
        List<Long> ids = new ArrayList<>();
        for (BdAccountVO account : accounts.values()) {
            if (account.getNumber().startsWith(number)) {
                ids.add(account.getId());
            }
        }
        String property = filter.getProperty();
        return new QFilter(property.substring(0, property.length() - ".number".length()), "in", ids);
    }
}
