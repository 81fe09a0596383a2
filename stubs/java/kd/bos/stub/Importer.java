// Part of the host stand-in: the import of source rows into a bill's entity (the runner's "import"
// line). initImportData sees all rows, beforeImportData each row; a row not refused is stored,
// its references resolved by the id given, or else by number.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class Importer {
    private Importer() {
    }

    @SuppressWarnings("unchecked")
    public static void run(FormView v, List<?> source) {
        List<Map<String, Object>> rows = new ArrayList<>();
        source.forEach(r -> rows.add((Map<String, Object>) r));
        String tag = "[" + v.getFormId() + "] import";
        InitImportDataEventArgs init = new InitImportDataEventArgs(v, rows);
        v.fire("initImportData", p -> {
            if (p instanceof AbstractBillPlugIn) {
                ((AbstractBillPlugIn) p).initImportData(init);
            }
        });
        init.getCancelMessages().forEach(m -> Host.print(tag + ": " + m));
        for (int i = 0; i < rows.size(); i++) {
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(v, rows.get(i));
            v.fire("beforeImportData", p -> {
                if (p instanceof AbstractBillPlugIn) {
                    ((AbstractBillPlugIn) p).beforeImportData(before);
                }
            });
            if (before.isCancel()) {
                Host.print(tag + " row " + (i + 1) + " refused: " + before.getCancelMessages());
                continue;
            }
            DynamicObject o = new DynamicObject(v.getModel().getDataEntityType());
            for (Map.Entry<String, Object> e : rows.get(i).entrySet()) {
                DynamicProperty p = o.getDynamicObjectType().getProperty(e.getKey());
                Object val = e.getValue();
                if (p != null && p.isRef()) {
                    val = val instanceof Map ? refId(p.getRefEntity(), (Map<String, Object>) val) : Store.toLong(val);
                } else if (p != null) {
                    val = Store.convert(p.getKind(), val);
                }
                o.set(e.getKey(), val);
            }
            Host.print(tag + " row " + (i + 1) + ": saved " + v.getEntityId() + " " + Store.save(o));
        }
    }

    private static Long refId(String entity, Map<String, Object> ref) {
        Object id = ref.get("id");
        if (!Store.isEmptyId(id) && !"-1".equals(id.toString())) {
            return Store.toLong(id);
        }
        DynamicObject row = ref.get("number") == null ? null
                : QueryServiceHelper.queryOne(entity, "id", new QFilter[] {new QFilter("number", "=", ref.get("number"))});
        return row == null ? null : row.getLong("id");
    }
}
