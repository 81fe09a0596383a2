// Stand-in for the shared tax library's tree helper, written from its callers.
package kd.taxc.bdtaxr.common.util.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class TreeUtils {
    /** The condition {key: [value]} for queryOrgListByCondition. */
    public static Map<String, List<Object>> convertParam(String key, String value) {
        Map<String, List<Object>> map = new HashMap<>();
        map.put(key, new ArrayList<>(Collections.singletonList(value)));
        return map;
    }

    /** The bos_org rows (id, name, parentid, number) whose fields hold one of the given values. */
    public static DynamicObjectCollection queryOrgListByCondition(Map<String, List<Object>> condition) {
        List<QFilter> filters = new ArrayList<>();
        condition.forEach((k, v) -> filters.add(new QFilter(k, "in", v)));
        return QueryServiceHelper.query("bos_org", "id,name,parent as parentid,number,status", filters.toArray(new QFilter[0]), "number");
    }

    /**
     * The bos_org rows (id, name, parentid, number) the permission result allows (every org when it
     * allows all), only enabled ones when onlyEnable; a new collection the caller may change.
     */
    public static DynamicObjectCollection queryOrgListHasPermission(HasPermOrgResult perm, boolean onlyEnable) {
        List<QFilter> filters = new ArrayList<>();
        if (!perm.hasAllOrgPerm()) {
            filters.add(new QFilter("id", "in", perm.getHasPermOrgs()));
        }
        if (onlyEnable) {
            filters.add(new QFilter("status", "=", "1"));
        }
        return QueryServiceHelper.query("bos_org", "id,name,parent as parentid,number", filters.toArray(new QFilter[0]), "number");
    }

    /** Expands the node and every node below it. */
    public static void expandAll(TreeView treeView, TreeNode node) {
        if (node == null) {
            return;
        }
        treeView.expand(node.getId());
        for (TreeNode child : node.getChildren() == null ? new ArrayList<TreeNode>() : node.getChildren()) {
            expandAll(treeView, child);
        }
    }

    /** The page-cache entry read back from its JSON; null when it is absent. */
    public static <T> T getCache(IPageCache cache, String key, Class<T> cls) {
        String json = cache.get(key);
        return json == null || json.isEmpty() ? null : JSON.parseObject(json, cls);
    }

    /** Keeps the value in the page cache as JSON. */
    public static void putCache(IPageCache cache, String key, Object value) {
        cache.put(key, JSON.toJSONString(value));
    }

    /** The nodes whose parent is not in the list. */
    public static List<TreeNode> findRoot(List<TreeNode> nodes) {
        Set<String> ids = new HashSet<>();
        nodes.forEach(n -> ids.add(n.getId()));
        List<TreeNode> roots = new ArrayList<>();
        for (TreeNode n : nodes) {
            if (!ids.contains(n.getParentid())) {
                roots.add(n);
            }
        }
        return roots;
    }
}
