// Part of the host stand-in: a form view. It records what the plug-ins do (notifications,
// confirms, visible/enable states, forms shown, downloads, closes), prints each effect through
// Host, and fires the plug-in events; an exception that leaves an event is shown as an error (and
// one in beforeDoOperation leaves the operation undone).
package kd.bos.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;

public class FormView implements IFormView {
    private final FormShowParameter param;
    private final FormView parent;
    private final JSONObject def;
    private final DataModel model;
    private final PageCache pageCache = new PageCache();
    final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    /** Visible and enabled states set by the plug-ins, by key. */
    public final Map<String, Boolean> visible = new LinkedHashMap<>();
    public final Map<String, Boolean> enable = new LinkedHashMap<>();
    /** The notifications shown, as "error: text", "tip: text", "success: text", "confirm: text". */
    public final List<String> messages = new ArrayList<>();
    private Object returnData;
    private boolean closed;

    public FormView(FormShowParameter param, FormView parent) {
        this.param = param;
        this.parent = parent;
        this.def = Definitions.def(param.getFormId());
        if (param.getAppId() == null) {
            param.setAppId(def.getString("app"));
        }
        this.model = new DataModel(this, Definitions.type(param.getFormId()));
        for (Object cls : def.getJSONArray("plugins") == null ? new ArrayList<>() : def.getJSONArray("plugins")) {
            try {
                IFormPlugin p = (IFormPlugin) Class.forName(cls.toString()).getDeclaredConstructor().newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + cls + " of " + param.getFormId(), e);
            }
        }
    }

    public JSONObject getDefinition() {
        return def;
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public boolean isClosed() {
        return closed;
    }

    public Object getReturnData() {
        return returnData;
    }

    /** The close callback's plug-in, if it is one of this view's, hears the event. */
    public void fireClosedCallBack(CloseCallBack cb, ClosedCallBackEvent evt) {
        fire("closedCallBack", p -> {
            if (p == cb.getPlugin()) {
                p.closedCallBack(evt);
            }
        });
    }

    /** Fires an event on every plug-in; an exception that leaves it is shown as an error, and false is returned. */
    public boolean fire(String event, Consumer<IFormPlugin> call) {
        try {
            for (IFormPlugin p : new ArrayList<>(plugins)) {
                call.accept(p);
            }
            return true;
        } catch (RuntimeException e) {
            if (Boolean.getBoolean("stub.trace")) {
                e.printStackTrace();
            }
            showErrorNotification(event + ": " + e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage()));
            return false;
        }
    }

    private void notify(String kind, String msg) {
        messages.add(kind + ": " + msg);
        Host.print("[" + param.getFormId() + "] " + kind + ": " + msg);
    }

    @Override
    public DataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::newControl);
    }

    private Control newControl(String key) {
        JSONObject types = def.getJSONObject("controls");
        String cls = types == null ? null : types.getString(key);
        Control c;
        try {
            if (cls != null) {
                c = (Control) Class.forName(cls.contains(".") ? cls : controlClass(cls)).getDeclaredConstructor().newInstance();
            } else {
                DynamicProperty p = model.getDataEntityType().getProperty(key);
                DynamicProperty entry = model.getDataEntityType().findEntryOf(key);
                if (p != null && p.isEntry()) {
                    c = new EntryGrid();
                } else if ((p != null && (p.isRef() || p.isMulti())) || (p == null && entry != null)) {
                    c = "bos_org".equals(p == null ? null : p.getRefEntity()) ? new OrgEdit() : new BasedataEdit();
                } else {
                    c = new Control();
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("control " + key, e);
        }
        c.setKey(key);
        c.setView(this);
        return c;
    }

    private static String controlClass(String simple) {
        for (String pkg : new String[] {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.cardentry.", "kd.bos.list."}) {
            try {
                Class.forName(pkg + simple);
                return pkg + simple;
            } catch (ClassNotFoundException e) {
                // next package
            }
        }
        throw new IllegalArgumentException("no control class " + simple);
    }

    /** The controls created so far. */
    public Map<String, Control> getControls() {
        return controls;
    }

    @Override
    public String getPageId() {
        return param.getPageId();
    }

    @Override
    public String getEntityId() {
        return model.getDataEntityType().getName();
    }

    @Override
    public String getFormId() {
        return param.getFormId();
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.find(pageId);
    }

    @Override
    public void showErrorNotification(String msg) {
        notify("error", msg);
    }

    @Override
    public void showTipNotification(String msg) {
        notify("tip", msg);
    }

    /**
     * The display time ms is ignored here; on the platform it sets how long the tip stays on
     * screen.
     */
    @Override
    public void showTipNotification(String msg, int ms) {
        notify("tip", msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        notify("success", msg);
    }

    /**
     * The display time ms is ignored here; on the platform it sets how long the success message
     * stays on screen.
     */
    @Override
    public void showSuccessNotification(String msg, int ms) {
        notify("success", msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, "", options, ConfirmTypes.Default, listener, null, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
            Map<Integer, String> btnNameMaps) {
        showConfirm(msg, detail, options, types, listener, btnNameMaps, null);
    }

    /**
     * Only the message and the listener's callback id are recorded, and no dialog appears: detail,
     * options, types, button names and custom value do not change what is shown, and the answer
     * comes later from Host.answer, whereas the platform shows a message box built from them.
     */
    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
            Map<Integer, String> btnNameMaps, String customValue) {
        notify("confirm", msg + (listener == null ? "" : " [" + listener.getCallBackId() + "]"));
        Host.pendingConfirm(this, listener, customValue);
    }

    /**
     * The message is only recorded as a notification and ms is ignored, whereas the platform shows
     * a loading mask on the page.
     */
    @Override
    public void showLoading(LocaleString msg, int ms) {
        notify("loading", String.valueOf(msg));
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String k : keys) {
            visible.put(k, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String k : keys) {
            enable.put(k, value);
        }
    }

    /**
     * Does nothing here; on the platform it pushes the model's current values to the page in the
     * client.
     */
    @Override
    public void updateView() {
    }

    /**
     * Does nothing here; on the platform it refreshes the one field or control with that key on
     * the client page.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> props) {
        Host.print("[" + param.getFormId() + "] control " + key + " metadata: " + props);
    }

    /**
     * Does nothing here; on the platform it sends the given view's pending changes to its client
     * page.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        Host.open(parameter, this);
    }

    /**
     * Only the kinds save, delete, newentry, deleteentry, refresh, new and close act here, taken
     * from the definition's ops map or else the key itself; any other key fires just the before
     * and after events, and no operation validators run, unlike a platform operation.
     */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        JSONObject ops = def.getJSONObject("ops");
        String kind = ops != null && ops.containsKey(operateKey) ? ops.getString(operateKey) : operateKey;
        String[] k = kind.split(":");
        FormOperate op = "save".equals(k[0]) ? new Save() : "delete".equals(k[0]) ? new Delete()
                : "newentry".equals(k[0]) ? new NewEntry() : "deleteentry".equals(k[0]) ? new DeleteEntry()
                : "new".equals(k[0]) ? new FormOperate() : new Donothing();
        op.setOperateKey(operateKey);
        OperationResult result = new OperationResult();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        if (!fire("beforeDoOperation", p -> p.beforeDoOperation(before)) || before.isCancel()) {
            Host.print("[" + param.getFormId() + "] operation " + operateKey + " cancelled");
            result.setSuccess(false);
            return result;
        }
        switch (k[0]) {
            case "save":
                result.getSuccessPkIds().add(Store.save(model.getDataEntity(true)));
                Host.print("[" + param.getFormId() + "] saved " + getEntityId() + " " + result.getSuccessPkIds().get(0));
                break;
            case "delete":
                Store.delete(getEntityId(), model.getDataEntity().getPkValue());
                Host.print("[" + param.getFormId() + "] deleted " + getEntityId() + " " + model.getDataEntity().getPkValue());
                break;
            case "newentry":
                this.<EntryGrid>getControl(k[1]).selectRows(model.createNewEntryRow(k[1]));
                break;
            case "deleteentry":
                int[] rows = this.<EntryGrid>getControl(k[1]).getSelectRows();
                for (int i = rows.length - 1; i >= 0; i--) {
                    model.deleteEntryRow(k[1], rows[i]);
                }
                break;
            case "refresh":
                Host.refresh(this);
                break;
            case "new":
                if (param instanceof BillShowParameter) {
                    ((BillShowParameter) param).setPkId(null);
                }
                Host.refresh(this);
                break;
            case "close":
                close();
                break;
            default:
                break;
        }
        fire("afterDoOperation", p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, result)));
        return result;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        Host.print("[" + param.getFormId() + "] return to parent: " + JSON.toJSONString(data));
    }

    @Override
    public void download(String url) {
        Host.print("[" + param.getFormId() + "] download: " + url);
        Host.downloaded(url);
    }

    @Override
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        fire("beforeClosed", p -> p.beforeClosed(e));
        if (e.isCancel()) {
            Host.print("[" + param.getFormId() + "] close cancelled");
            return;
        }
        closed = true;
        Host.closed(this);
        CloseCallBack cb = param.getCloseCallBack();
        if (parent != null && cb != null) {
            parent.fireClosedCallBack(cb, new ClosedCallBackEvent(this, cb.getActionId(), returnData));
        }
    }

    /**
     * Only IPageCache and FormViewPluginProxy are served; any other type gives null in this stub,
     * whereas the platform view offers further services.
     */
    @Override
    public <T> T getService(Class<T> type) {
        return type.cast(type == IPageCache.class ? pageCache : type == FormViewPluginProxy.class ? new FormViewPluginProxy(plugins) : null);
    }
}
