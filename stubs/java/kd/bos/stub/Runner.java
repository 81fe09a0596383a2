// The runner: the host's part that starts this module. It reads a script (one action a line, "#"
// starts a comment), loads data, opens forms with their plug-ins, plays a user's actions and prints
// every effect. See README.md for the script lines.
package kd.bos.stub;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.QueryServiceHelper;

public class Runner {
    private File base = new File(".");
    /** The form the lines act on ("page FORMID"); none: the page opened last. */
    private String page;

    public static void main(String[] args) throws Exception {
        Runner r = new Runner();
        File script = new File(args[0]);
        r.base = script.getAbsoluteFile().getParentFile();
        r.run(new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8));
    }

    /** Runs the lines of a script; an error in a line is printed and the next line runs. */
    public void run(String script) {
        for (String line : script.split("\\r?\\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            Host.print("> " + line);
            try {
                exec(line);
            } catch (Exception e) {
                if (Boolean.getBoolean("stub.trace")) {
                    e.printStackTrace();
                }
                Host.print("error: " + e);
            }
        }
    }

    public void exec(String line) throws Exception {
        String[] t = line.split("\\s+");
        String rest = line.substring(t[0].length()).trim();
        FormView v = page == null || Host.last(page) == null ? Host.current() : Host.last(page);
        switch (t[0]) {
            case "page":
                page = rest.isEmpty() ? null : rest;
                break;
            case "data":
                File f = new File(rest).exists() ? new File(rest) : new File(base, rest);
                Store.loadFile(f.getPath());
                break;
            case "user":
                RequestContext.get().setCurrUserId(Long.parseLong(t[1]));
                break;
            case "org":
                RequestContext.get().setOrgId(Long.parseLong(t[1]));
                break;
            case "open":
                Map<String, Object> params = new LinkedHashMap<>();
                for (String kv : Arrays.copyOfRange(t, 2, t.length)) {
                    String val = kv.substring(kv.indexOf('=') + 1);
                    params.put(kv.substring(0, kv.indexOf('=')), val.startsWith("[") || val.startsWith("{") ? JSON.parse(val) : val);
                }
                Host.open(t[1], params);
                break;
            case "list":
                ListShowParameter list = new ListShowParameter();
                list.setFormId("bos_list");
                list.setBillFormId(t[1]);
                ListView lv = (ListView) Host.open(list, null);
                for (String kv : Arrays.copyOfRange(t, 2, t.length)) {
                    lv.getControlFilters().setFilter(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
                }
                break;
            case "cache":
                v.getPageCache().put(t[1], t.length > 2 ? join(t, 2) : null);
                break;
            case "addnew":
                FormShowParameter bill = new FormShowParameter();
                bill.setFormId(t[1]);
                Host.open(bill, v);
                break;
            case "set":
                DynamicProperty entry = (DynamicProperty) v.getModel().getDataEntityType().findProperty(t[1]);
                if (entry != null && entry.isEntry() && t.length > 4) {
                    v.getModel().setValue(t[3], value(join(t, 4)), Integer.parseInt(t[2]));
                } else {
                    v.getModel().setValue(t[1], value(join(t, 2)));
                }
                break;
            case "click":
                v.getControl(t[1]).click();
                break;
            case "item":
                String opKey = t.length > 2 ? t[2] : v.getDefinition().getJSONObject("items") == null ? null
                        : v.getDefinition().getJSONObject("items").getString(t[1]);
                BeforeItemClickEvent before = new BeforeItemClickEvent(v.getControl("toolbarap"), t[1]);
                if (!v.fire("beforeItemClick", p -> p.beforeItemClick(before)) || before.isCancel()) {
                    Host.print("[" + v.getFormId() + "] item " + t[1] + " cancelled");
                    break;
                }
                v.fire("itemClick", p -> p.itemClick(new ItemClickEvent(before.getSource(), t[1])));
                if (opKey != null) {
                    v.invokeOperation(opKey);
                }
                break;
            case "op":
                v.invokeOperation(t[1]);
                break;
            case "f7":
                BasedataEdit edit = v.getControl(t[1]);
                DynamicProperty prop = (DynamicProperty) v.getModel().getDataEntityType().findProperty(t[1]);
                BeforeF7SelectEvent evt = edit.openF7(prop);
                ListShowParameter lp = (ListShowParameter) evt.getFormShowParameter();
                Host.print("[" + v.getFormId() + "] f7 " + t[1] + (evt.isCancel() ? " cancelled" : " filters " + evt.getCustomQFilters()
                        + (lp.getTreeFilterParameter().getQFilters().isEmpty() ? "" : " tree filters " + lp.getTreeFilterParameter().getQFilters())
                        + " list filters " + lp.getListFilterParameter().getQFilters()
                        + (lp.getListFilterParameter().getFilter() == null ? "" : " and " + lp.getListFilterParameter().getFilter())
                        + (lp.getCustomParams().isEmpty() ? "" : " params " + lp.getCustomParams())));
                break;
            case "pick":
                v.<BasedataEdit>getControl(t[1]).pickF7(t[2]);
                break;
            case "select":
                v.getControl(t[1]).select(Arrays.asList(Arrays.copyOfRange(t, 2, t.length)));
                break;
            case "search":
                ((Search) v.getControl(t[1])).search(join(t, 2));
                break;
            case "filter":
                ((kd.bos.list.BillList) v.getControl(t[1])).filterSearch(Arrays.asList(Arrays.copyOfRange(t, 2, t.length)));
                break;
            case "import":
                Importer.run(v, JSON.parseArray(rest));
                break;
            case "answer":
                Host.answer(MessageBoxResult.valueOf(t[1]));
                break;
            case "close":
                if (!rest.isEmpty()) {
                    v.returnDataToParent(JSON.parse(rest));
                }
                v.close();
                break;
            case "print":
                print(v, Arrays.copyOfRange(t, 1, t.length));
                break;
            case "query":
                for (DynamicObject o : QueryServiceHelper.query(t[1], t.length > 2 ? t[2] : "id", null)) {
                    Host.print("  " + format(o.values()));
                }
                break;
            case "rulefetch":
                RuleFetchCalls.ruleFetch(t);
                break;
            case "engine":
                RuleFetchCalls.engine(t);
                break;
            default:
                throw new IllegalArgumentException("unknown line: " + t[0]);
        }
    }

    private static String join(String[] t, int from) {
        return String.join(" ", Arrays.copyOfRange(t, Math.min(from, t.length), t.length));
    }

    /** A script value: null, true/false, a yyyy-MM-dd date, or text (the model converts it). */
    static Object value(String s) {
        if ("null".equals(s)) {
            return null;
        }
        if ("true".equals(s) || "false".equals(s)) {
            return Boolean.valueOf(s);
        }
        if (s.startsWith("[")) {
            return JSON.parseArray(s);
        }
        return s.matches("\\d{4}-\\d{2}-\\d{2}") ? Store.toDate(s) : s;
    }

    private void print(FormView v, String[] keys) {
        if (keys.length == 0) {
            Host.print("  " + v.getFormId() + " " + format(v.getModel().getDataEntity().values()));
            Host.print("  page cache " + v.getPageCache().getAll());
            if (!v.enable.isEmpty()) {
                Host.print("  enable " + v.enable);
            }
            return;
        }
        for (String k : keys) {
            Control c = v.getControls().get(k);
            if (c != null && v.getModel().getDataEntityType().findProperty(k) == null) {
                Host.print("  " + c.describe());
            } else {
                String shown = !(c instanceof BasedataEdit) || c.describe().equals(k) ? "" : " (" + c.describe() + ")";
                Host.print("  " + k + " = " + format(v.getModel().getValue(k)) + shown
                        + (v.visible.containsKey(k) ? (v.visible.get(k) ? " visible" : " hidden") : ""));
            }
        }
    }

    public static String format(Object o) {
        if (o instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) o;
            Object name = d.values().get("name");
            return String.valueOf(d.getPkValue()) + (name == null ? "" : "(" + name + ")");
        }
        if (o instanceof DynamicObjectCollection) {
            StringBuilder sb = new StringBuilder("[");
            for (DynamicObject r : (DynamicObjectCollection) o) {
                sb.append(sb.length() > 1 ? ", " : "").append(format(r.values()));
            }
            return sb.append(']').toString();
        }
        if (o instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sb.length() > 1 ? ", " : "").append(e.getKey()).append('=').append(format(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (o instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) o);
        }
        if (o instanceof BigDecimal) {
            return ((BigDecimal) o).toPlainString();
        }
        if (o instanceof Collection && !((Collection<?>) o).isEmpty() && ((Collection<?>) o).iterator().next() instanceof DynamicObject) {
            List<String> l = new java.util.ArrayList<>();
            ((Collection<?>) o).forEach(x -> l.add(format(x)));
            return l.toString();
        }
        return String.valueOf(o);
    }
}
