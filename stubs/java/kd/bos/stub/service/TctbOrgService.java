// Stand-in for the tax platform's org service ("taxc"/"tctb"/"OrgService"), reached through
// DispatchServiceHelper: a small working replacement that answers from the in-memory store.
// Data it reads: bos_org {id, number, name, parent, status}, bastax_taxorg {id, org, status,
// istaxpayer}, tctb_tax_main {orgid, taxorg}, tctb_org_group_latest {org, taxtype, effectdate,
// invaliddate, billstatus, orgrow: [{orgid, declaration}]}, bos_org_viewschema {id, number,
// isdefault, islocal}, bos_org_structure {org, view, parent}.
package kd.bos.stub.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;

public class TctbOrgService {
    private static List<Map<String, Object>> maps(DynamicObjectCollection rows) {
        List<Map<String, Object>> list = new ArrayList<>();
        rows.forEach(r -> list.add(new LinkedHashMap<>(r.values())));
        return list;
    }

    private static QFilter filter(String json) {
        return json == null ? null : SerializationUtils.fromJsonString(json, QFilter.class);
    }

    public static List<Map<String, Object>> getOrgLists() {
        return queryOrgListByCondition(new HashMap<>());
    }

    public static List<Map<String, Object>> queryOrgListByCondition(Map<String, List<Object>> condition) {
        return maps(TreeUtils.queryOrgListByCondition(condition));
    }

    /** The org group in force for the org over the period, as JSON (an empty object when none). */
    public static String getOrgDeclarePlan(Long orgId, Date startDate, Date endDate) {
        DynamicObject found = OrgUtils.getOrgDeclarePlan(orgId, startDate, endDate);
        if (found == null) {
            return "{}";
        }
        DynamicObject plan = QueryServiceHelper.queryOne("tctb_org_group_latest", "id,number,name,org,taxtype,effectdate,invaliddate",
                new QFilter[] {new QFilter("id", "=", found.getPkValue())});
        return JSON.toJSONString(plan.values());
    }

    /** The member rows (orgid, declaration) of the org's group of the model, as JSON. */
    public static String queryOrgGroupDetailForAggregator(String modelCode, String memberId, String orgId, Date startDate, Date endDate) {
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("taxtype", "=", modelCode), new QFilter("effectdate", "<=", startDate),
            QFilter.isNull("invaliddate").or(new QFilter("invaliddate", ">=", endDate)),
            memberId == null || memberId.isEmpty() ? null : new QFilter("orgrow.orgid", "=", memberId)};
        return JSON.toJSONString(maps(QueryServiceHelper.query("tctb_org_group_latest", "orgrow.orgid as orgid,orgrow.declaration as declaration", filters)));
    }

    public static String getOrgNameById(String orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "name", new QFilter[] {new QFilter("id", "=", orgId)});
        return org == null ? null : org.getString("name");
    }

    /** The status of the org's tax org. */
    public static String getOrgStatusById(String orgId) {
        DynamicObject taxOrg = QueryServiceHelper.queryOne("bastax_taxorg", "status", new QFilter[] {new QFilter("org", "=", orgId)});
        return taxOrg == null ? null : taxOrg.getString("status");
    }

    public static Long getDefaultViewSchemaInfoId() {
        return viewSchemaId("isdefault");
    }

    public static Long getLocalDefaultViewId() {
        return viewSchemaId("islocal");
    }

    /** The id of the org view scheme whose flag is set. */
    private static Long viewSchemaId(String flag) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_org_viewschema", "id", new QFilter[] {new QFilter(flag, "=", true)});
        return row == null ? null : row.getLong("id");
    }

    /** The ids less those whose tax org has the status ("2" is stored as "1", "3" as "0"). */
    public static List<Long> mergeOrgIds(List<Long> orgIds, String status) {
        String stored = "2".equals(status) ? "1" : "3".equals(status) ? "0" : status;
        List<Long> out = new ArrayList<>(orgIds);
        QueryServiceHelper.query("bastax_taxorg", "org", new QFilter[] {new QFilter("org", "in", orgIds), new QFilter("status", "=", stored)})
                .forEach(r -> out.remove((Long) r.getLong("org")));
        return out;
    }

    /** The orgs the current user may use, as JSON tree nodes. */
    public static String getAllPermNodes(String appNumber, String entityNumber, String scheme) {
        HasPermOrgResult perm = PermissionUtils.getAllPermOrgs(null, entityNumber, appNumber);
        List<TreeNode> nodes = new ArrayList<>();
        for (DynamicObject org : TreeUtils.queryOrgListHasPermission(perm, false)) {
            nodes.add(new TreeNode(org.getString("parentid"), org.getString("id"), org.getString("name")));
        }
        return JSON.toJSONString(nodes);
    }

    private static DynamicObjectCollection orgsOfView(Long viewSchemeId, String filterJson) {
        List<Object> ids = new ArrayList<>();
        QueryServiceHelper.query("bos_org_structure", "org", new QFilter[] {new QFilter("view", "=", viewSchemeId)}).forEach(r -> ids.add(r.getLong("org")));
        return QueryServiceHelper.query("bos_org", "id,number,name,parent as parentid", new QFilter[] {new QFilter("id", "in", ids), filter(filterJson)});
    }

    public static List<Long> getAllOrgByView(Long viewSchemeId, String filterJson) {
        List<Long> ids = new ArrayList<>();
        orgsOfView(viewSchemeId, filterJson).forEach(r -> ids.add(r.getLong("id")));
        return ids;
    }

    public static String getAllOrgByViewId(Long viewSchemeId, String filterJson) {
        Map<String, Map<String, Object>> map = new LinkedHashMap<>();
        orgsOfView(viewSchemeId, filterJson).forEach(r -> map.put(r.getString("id"), new HashMap<>(r.values())));
        return JSON.toJSONString(map);
    }

    /** code "true" (with failInfo) when the org has no tax information. */
    public static Map<String, String> validationTaxOrgMustInput(Long orgId, String orgName, boolean isSubmitValidate) {
        Map<String, String> map = new HashMap<>();
        boolean missing = !QueryServiceHelper.exists("tctb_tax_main", new QFilter[] {new QFilter("orgid", "=", orgId)});
        map.put("code", String.valueOf(missing));
        if (missing) {
            map.put("failInfo", String.format("“%s”请先在基础设置-税务信息中完善税务信息。", orgName));
        }
        return map;
    }

    /** The enabled tax orgs (status "1") that match the filter, with the given columns. */
    public static List<Map<String, Object>> queryEnableOrgs(String selectColumns, String filterJson) {
        return maps(QueryServiceHelper.query("bastax_taxorg", selectColumns, new QFilter[] {new QFilter("status", "=", "1"), filter(filterJson)}));
    }
}
