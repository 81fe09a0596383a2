/*
 * Returns the QueryBuilder that the given list control currently holds, which carries the list's
 * filter and sort.
 */
package kd.taxc.tcvvt.common.util;

import kd.bos.entity.list.QueryBuilder;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 插件公共方法
 */
public class PluginUtil {

    /**
     * 列表当前的查询（过滤条件和排序）
     */
    public static QueryBuilder getListQueryBuilder(AbstractListPlugin plugin, BillList billList) {
        return billList.getQueryBuilder();
    }
}
