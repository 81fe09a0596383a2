// Stand-in for the shared tax library's embedded declaration sheet (form bdtaxr_declare), written from its callers:
// it keeps the request it was opened with, shows the cell values, records the cells a script edits (field "cell",
// value "CELLKEY VALUE") and stores the declaration and its cells in saveClick.
package kd.taxc.bdtaxr.formplugin.declare;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class DeclareSheetTaxDeclarePlugin extends AbstractFormPlugin {
    private static final String NSRXX = "tcvat_nsrxx";
    private static final String REQUEST = "declareRequest";
    private static final String DATA = "declareData";
    private static final String EDITED = "updata_cellid";
    private static final String CELLS = "updata_cellid_save";

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Map<?, ?> passed = (Map<?, ?>) params.get("declarePageCache");
        String requestJson = passed != null ? (String) passed.get(REQUEST) : (String) params.get("declareRequestData");
        DeclareRequestModel request = JSON.parseObject(requestJson, DeclareRequestModel.class);
        getPageCache().put(REQUEST, requestJson);
        Map<String, String> cells = new LinkedHashMap<>();
        Object data = passed == null ? null : passed.get(DATA);
        if (data != null) {
            cells.putAll(texts(JSON.parseObject(data.toString()).getJSONObject("data")));
        } else if (request.getId() != null && !request.isRefresh()) {
            cells.putAll(storedCells(request.getId()));
        } else {
            // 刷新或新建：取数参数中的单元格（实体#行号#字段）即为本次取数结果
            request.getBusinessMap().forEach((k, v) -> {
                if (k.split("#").length == 3) {
                    cells.put(k, v);
                }
            });
        }
        JSONObject response = new JSONObject();
        response.put("data", cells);
        getPageCache().put(DATA, response.toJSONString());
        getPageCache().put(CELLS, JSON.toJSONString(cells));
        if ("true".equals(params.get("ParentCache")) && getView().getParentView() != null) {
            getView().getParentView().getPageCache().put("showData", JSON.toJSONString(cells));
        }
        Host.print("[bdtaxr_declare] " + request.getOperation() + " " + request.getTemplateType() + " cells " + cells);
    }

    /** A script edits a cell by setting the field "cell" to "CELLKEY VALUE". */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String text = (String) e.getChangeSet()[0].getNewValue();
        if (!"cell".equals(e.getProperty().getName()) || text == null || !text.contains(" ")) {
            return;
        }
        String key = text.substring(0, text.indexOf(' '));
        String value = text.substring(text.indexOf(' ') + 1).trim();
        for (String cacheKey : new String[] {EDITED, CELLS, "updateCellMap"}) {
            Map<String, String> map = read(getPageCache(), cacheKey);
            map.put(key, value);
            getPageCache().put(cacheKey, JSON.toJSONString(map));
        }
        // 嵌在步骤页中时，调整金额也记到最外层页面（主表单）的缓存
        kd.bos.form.IFormView root = getView().getParentView();
        while (root != null && root.getParentView() != null) {
            root = root.getParentView();
        }
        if (root != null && root != getView().getParentView()) {
            root.getPageCache().put("updateCellMap", getPageCache().get("updateCellMap"));
        }
        JSONObject change = new JSONObject();
        change.put("cellKey", key);
        change.put("value", value);
        getPageCache().put("changeDataParams", change.toJSONString());
    }

    /**
     * Stores the declaration row of the request (a new one in status A, or the stored one while it is in status A)
     * and its cells: "tcvat_nsrxx#1#field" on the row itself, "entity#row#field" as rows of the entity (sbbid, ewblxh).
     */
    public BaseResult saveClick(IPageCache cache, DeclareRequestModel request) {
        DeclareRequestModel cached = JSON.parseObject(cache.get(REQUEST), DeclareRequestModel.class);
        Long id = request.getId() != null ? request.getId() : cached == null ? null : cached.getId();
        DynamicObject main = id == null ? null : BusinessDataServiceHelper.loadSingle(id, NSRXX);
        if (main == null) {
            main = BusinessDataServiceHelper.newDynamicObject(NSRXX);
            main.set("org", request.getOrgId());
            main.set("type", request.getTemplateType());
            main.set("skssqq", DateUtils.stringToDate(request.getSkssqq()));
            main.set("skssqz", DateUtils.stringToDate(request.getSkssqz()));
            main.set("taxlimit", DateUtils.getTaxLimit(main.getDate("skssqq"), main.getDate("skssqz")));
            Long templateId = request.getTemplateId() != null ? request.getTemplateId() : cached == null ? null : cached.getTemplateId();
            main.set("templateid", templateId == null ? null : String.valueOf(templateId));
            main.set("billstatus", "A");
            main.set("declarestatus", "editing");
            main.set("datatype", "1");
        } else if (!"A".equals(main.getString("billstatus"))) {
            return new BaseResult(500, ResManager.loadKDString("申报表已提交或已审核", "DeclareSheetTaxDeclarePlugin_0", "taxc-bdtaxr"));
        }
        JSONObject data = JSON.parseObject(cache.get(DATA));
        Map<String, String> cells = texts(data == null ? null : data.getJSONObject("data"));
        cells.putAll(read(cache, CELLS));
        Set<String> tables = new LinkedHashSet<>();
        List<String[]> rowCells = new ArrayList<>();
        for (Map.Entry<String, String> cell : cells.entrySet()) {
            String[] k = cell.getKey().split("#");
            if (k.length != 3) {
                continue;
            }
            if (NSRXX.equals(k[0])) {
                main.set(k[2], cell.getValue());
            } else {
                tables.add(k[0]);
                rowCells.add(new String[] {k[0], k[1], k[2], cell.getValue()});
            }
        }
        main.set("sheettables", String.join(",", tables));
        main.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {main});
        if (main.getString("billno") == null) {
            String billNo = request.getBillNo() != null ? request.getBillNo() : cached == null ? null : cached.getBillNo();
            main.set("billno", billNo != null ? billNo : "SBB" + main.getPkValue());
            SaveServiceHelper.save(new DynamicObject[] {main});
        }
        for (String[] c : rowCells) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(c[0], "id", new QFilter[] {
                new QFilter("sbbid", "=", main.getPkValue()), new QFilter("ewblxh", "=", c[1])});
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject(c[0]);
                row.set("sbbid", main.getPkValue());
                row.set("ewblxh", c[1]);
            }
            row.set(c[2], c[3]);
            SaveServiceHelper.save(new DynamicObject[] {row});
        }
        request.setId((Long) main.getPkValue());
        cache.put(REQUEST, JSON.toJSONString(request));
        cache.remove(EDITED);
        cache.remove("changeDataParams");
        return new BaseResult(200, "");
    }

    /** The stored cells of a declaration: the rows of its sheet tables. */
    private static Map<String, String> storedCells(Long id) {
        Map<String, String> cells = new LinkedHashMap<>();
        DynamicObject main = QueryServiceHelper.queryOne(NSRXX, "sheettables", new QFilter[] {new QFilter("id", "=", id)});
        String tables = main == null ? null : main.getString("sheettables");
        for (String table : tables == null || tables.isEmpty() ? new String[0] : tables.split(",")) {
            for (DynamicObject row : BusinessDataServiceHelper.load(table, "id", new QFilter[] {new QFilter("sbbid", "=", id)})) {
                row.values().forEach((f, v) -> {
                    if (!"id".equals(f) && !"sbbid".equals(f) && !"ewblxh".equals(f)) {
                        cells.put(table + "#" + row.getString("ewblxh") + "#" + f, v == null ? null : v.toString());
                    }
                });
            }
        }
        return cells;
    }

    private static Map<String, String> read(IPageCache cache, String cacheKey) {
        String json = cache.get(cacheKey);
        return texts(json == null || json.isEmpty() ? null : JSON.parseObject(json));
    }

    /** The object's entries with their values as text, in its order (empty when there is no object). */
    private static Map<String, String> texts(JSONObject json) {
        Map<String, String> map = new LinkedHashMap<>();
        if (json != null) {
            json.forEach((k, v) -> map.put(k, v == null ? null : v.toString()));
        }
        return map;
    }

}
