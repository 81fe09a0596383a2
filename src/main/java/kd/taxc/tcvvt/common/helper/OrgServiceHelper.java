/*
 * Wraps the remote OrgService of the tctb app, called through
 * DispatchServiceHelper.invokeBizService in the taxc cloud, and turns its replies into platform
 * types. Replies come in three shapes. Lists of maps are copied key by key onto new DynamicObjects
 * of a fixed entity type. JSON text is parsed with SerializationUtils. Plain values are cast
 * straight to String, Long or List. Optional QFilter arguments are sent as JSON text, or as null
 * when absent. The class keeps no state, so its static methods can be called in any order.
 */
package kd.taxc.tcvvt.common.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

public class OrgServiceHelper {
    /**
     * Each map in the reply becomes one new tctb_org_entity object, with every key set as a
     * property. Objects keep the reply's order, and an empty reply gives an empty collection.
     */
    public static DynamicObjectCollection getOrgLists(){
        DynamicObjectCollection dys = new DynamicObjectCollection();
        List<Map<String,Object>> maps= (List<Map<String,Object>>) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", "getOrgLists",
                new Object[]{});
        maps.stream().forEach(item -> {
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("tctb_org_entity");
           DynamicObjectType dynamicObjectType = dy.getDynamicObjectType();
           dynamicObjectType.getProperties();
            item.keySet().stream().forEach(key->{
                dy.set(key,item.get(key));
            });
            dys.add(dy);
        });
        return dys;
    }
    /**
     * Uses the same map-to-object copy as getOrgLists, but objMap is forwarded unchanged as the
     * only argument, so the service decides how its keys and value lists select organisations.
     */
    public static DynamicObjectCollection queryOrgListByCondition(Map<String, List<Object>> objMap){
        DynamicObjectCollection dys = new DynamicObjectCollection();
        List<Map<String,Object>> maps= (List<Map<String,Object>>) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", "queryOrgListByCondition",
                new Object[]{objMap});
        maps.stream().forEach(item -> {
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("tctb_org_entity");
            DynamicObjectType dynamicObjectType = dy.getDynamicObjectType();
            dynamicObjectType.getProperties();
            item.keySet().stream().forEach(key->{
                dy.set(key,item.get(key));
            });
            dys.add(dy);
        });
        return dys;
    }
    /**
     * The service replies with a JSON object as text. Each parsed entry is set on a fresh
     * tctb_org_group_latest object, so the result holds only what the service sent.
     */
    public static DynamicObject getOrgDeclarePlan(Long orgId, Date startDate, Date endDate){
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("tctb_org_group_latest");
        String result= (String) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", "getOrgDeclarePlan",
                new Object[]{orgId, startDate, endDate});
        Map<String,Object> map=SerializationUtils.fromJsonString(result, Map.class);
        map.forEach(dy::set);
        return dy;
    }

    /**
     * This method and the ones down to mergeOrgIds forward their arguments in order and cast the
     * reply to the declared type without conversion, so a reply of another type fails with
     * ClassCastException.
     */
    public static String queryOrgGroupDetailForAggregator(String modelCode, String memberId, String orgId, Date startDate, Date endDate){
        return (String) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", "queryOrgGroupDetailForAggregator",
                new Object[]{modelCode, memberId, orgId, startDate, endDate});
    }
    public static String getOrgNameById(String orgId){
        return (String) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", "getOrgNameById",
                new Object[]{orgId});
    }
    public static String getOrgStatusById(String orgId){
        return (String) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", "getOrgStatusById",
                new Object[]{orgId});
    }
    public static Long getDefaultViewSchemaInfoId(){
        return (Long) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", "getDefaultViewSchemaInfoId",
                new Object[]{});
    }
    public static Long getLocalDefaultViewId(){
        return (Long) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", "getLocalDefaultViewId",
                new Object[]{});
    }
    public static List<Long> mergeOrgIds(List<Long> orgIds,String status){
        return (List<Long>) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", "mergeOrgIds",
                new Object[]{orgIds, status});
    }
    /**
     * The reply is JSON array text, turned into TreeNode objects by SerializationUtils.
     */
    public static List<TreeNode> getAllPermNodes(String appNumber, String entityNumber, String scheme){
        String result = (String)DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", "getAllPermNodes",
                new Object[]{appNumber, entityNumber, scheme});
        return SerializationUtils.fromJsonStringToList(result, TreeNode.class);
    }

    /**
     * 根据视图方案获取组织对象，按组织id映射
     */
    public static Map<String, DynamicObject> getAllOrgByView(Long viewSchemeId, QFilter filter) {
        Map<String, DynamicObject> orgTreeMap = new HashMap<>();
        String param= null;
        if (null != filter) {
            param=SerializationUtils.toJsonString(filter);
        }
        // The service gets the view scheme id plus the filter as JSON, or null, and replies with
        // matching organisation ids only.
        List<Long> orgIds=(List<Long>) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", "getAllOrgByView",
                new Object[]{viewSchemeId, param});
        // A null or empty id list leaves the map empty. Otherwise one bos_org load fetches just
        // the listed fields, and each object is keyed by its id as text, so callers look up with
        // String.valueOf(id).
        if (ObjectUtils.isNotEmpty(orgIds)) {
            QFilter idFilter = new QFilter("id", "in", orgIds);
            DynamicObject[] orgDynamicObjects = BusinessDataServiceHelper.load("bos_org", "id,uniformsocialcreditcode,orgpattern,registeredcapital,establishmentdate,frepresentative",
                    new QFilter[]{idFilter});
            if (Objects.nonNull(orgDynamicObjects) && orgDynamicObjects.length > 0) {
                for (DynamicObject dynamicObject : orgDynamicObjects) {
                    String orgId = dynamicObject.getString("id");
                    orgTreeMap.put(orgId, dynamicObject);
                }
            }
        }
        return orgTreeMap;
    }
    /**
     * Unlike getAllOrgByView, nothing is loaded from bos_org; the service's JSON reply is parsed
     * directly into the returned nested map.
     */
    public static Map<String, Map<String, String>> getAllOrgByViewId(Long viewSchemeId, QFilter filter){
        String param = null;
        if (null != filter) {
            param = SerializationUtils.toJsonString(filter);
        }
        String result = (String) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", "getAllOrgByViewId",
                new Object[]{viewSchemeId, param});
        return SerializationUtils.fromJsonString(result, Map.class);
    }
    /**
     * Returns true only when the reply's code equals "true" ignoring case. Only in that case, and
     * only when isSubmitValidate is set and a view is given, failInfo is shown as an error
     * notification. The view itself is never sent to the service.
     */
    public static boolean validationTaxOrgMustInput(IFormView view, Long orgId, String orgName, boolean isSubmitValidate) {
        Map<String,String> map = (Map<String, String>) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", "validationTaxOrgMustInput",
                new Object[]{orgId, orgName, isSubmitValidate});
        if (StringUtils.equalsIgnoreCase(map.get("code"), "true")) {
            if (isSubmitValidate && null != view) {
                view.showErrorNotification(map.get("failInfo"));
            }
            return true;
        }
        return false;
    }
    public static DynamicObjectCollection queryEnableOrgs(String qSelectColumn, QFilter qFilter){
        DynamicObjectCollection dys = new DynamicObjectCollection();
        String param = null;
        if (StringUtils.isNotBlank(qFilter)) {
            param = SerializationUtils.toJsonString(qFilter);
        }
        List<Map<String,Object>> maps= (List<Map<String,Object>>) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", "queryEnableOrgs",
                new Object[]{qSelectColumn, param});
        // Uses the same copy as getOrgLists, but each row becomes a bastax_taxorg object.
        maps.stream().forEach(item -> {
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bastax_taxorg");
            DynamicObjectType dynamicObjectType = dy.getDynamicObjectType();
            dynamicObjectType.getProperties();
            item.keySet().stream().forEach(key->{
                dy.set(key,item.get(key));
            });
            dys.add(dy);
        });
        return dys;
    }
}
