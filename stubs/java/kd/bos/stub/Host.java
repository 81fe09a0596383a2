// Part of the host stand-in: the open pages, the printed log of effects, the pending confirm, and
// the opening of a form (its plug-ins and open events, as the host fires them).
package kd.bos.stub;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

public final class Host {
    private static final Map<String, FormView> PAGES = new LinkedHashMap<>();
    private static final List<String> LOG = new ArrayList<>();
    /** The downloads asked for, in order. */
    public static final List<String> DOWNLOADS = new ArrayList<>();
    private static Object[] pending;
    public static PrintStream out = System.out;

    private Host() {
    }

    /** Forgets pages, log, store and request context: a fresh host. */
    public static void reset() {
        PAGES.clear();
        LOG.clear();
        DOWNLOADS.clear();
        pending = null;
        Store.clear();
        RequestContext.reset();
    }

    public static void print(String line) {
        LOG.add(line);
        out.println(line);
    }

    public static List<String> log() {
        return LOG;
    }

    /** Opens a top-level form with custom params. */
    public static FormView open(String formId, Map<String, Object> params) {
        FormShowParameter p = params.containsKey("pk") ? new BillShowParameter() : new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParams(params);
        if (p instanceof BillShowParameter) {
            ((BillShowParameter) p).setPkId(params.get("pk"));
        }
        return open(p, null);
    }

    /** Opens a form: creates its plug-ins and fires the open events. */
    public static FormView open(FormShowParameter p, FormView parent) {
        FormView v = p instanceof ListShowParameter ? new ListView(p, parent) : new FormView(p, parent);
        PAGES.put(v.getPageId(), v);
        print("[" + p.getFormId() + "] opened" + (parent == null ? "" : " from " + parent.getFormId()) + " " + p.getCustomParams());
        v.fire("initialize", pl -> pl.initialize());
        v.fire("registerListener", pl -> pl.registerListener(new EventObject(v)));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(v, p);
        v.fire("preOpenForm", pl -> pl.preOpenForm(pre));
        bind(v);
        return v;
    }

    private static void bind(FormView v) {
        FormShowParameter p = v.getFormShowParameter();
        Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
        if (pk != null && v.getModel().load(pk)) {
            v.fire("afterLoadData", pl -> pl.afterLoadData(new EventObject(v)));
        } else {
            v.getModel().createNewData();
            v.getModel().beginInit();
            v.fire("afterCreateNewData", pl -> pl.afterCreateNewData(new EventObject(v)));
            v.getModel().endInit();
        }
        v.fire("beforeBindData", pl -> pl.beforeBindData(new EventObject(v)));
        v.fire("afterBindData", pl -> pl.afterBindData(new EventObject(v)));
    }

    /** The refresh operation: the model is built again (grids lose their selection) and the open events fire again. */
    static void refresh(FormView v) {
        v.getControls().values().stream().filter(c -> c instanceof EntryGrid).forEach(c -> ((EntryGrid) c).selectRows(new int[0], -1));
        bind(v);
    }

    public static FormView find(String pageId) {
        return PAGES.get(pageId);
    }

    /** The page opened last that is still open. */
    public static FormView current() {
        FormView last = null;
        for (FormView v : PAGES.values()) {
            last = v;
        }
        return last;
    }

    /** The open page of the form opened last, or null. */
    public static FormView last(String formId) {
        FormView last = null;
        for (FormView v : PAGES.values()) {
            last = formId.equals(v.getFormId()) ? v : last;
        }
        return last;
    }

    static void closed(FormView v) {
        PAGES.remove(v.getPageId());
        print("[" + v.getFormId() + "] closed");
    }

    static void downloaded(String url) {
        DOWNLOADS.add(url);
        AttachmentFiles.describe(url).forEach(l -> print("  " + l));
    }

    static void pendingConfirm(FormView v, ConfirmCallBackListener listener, String customValue) {
        pending = new Object[] {v, listener, customValue};
    }

    /** Answers the pending confirm: the plug-in that asked hears the answer. */
    public static void answer(MessageBoxResult result) {
        if (pending == null) {
            throw new IllegalStateException("no confirm is waiting");
        }
        Object[] p = pending;
        pending = null;
        FormView v = (FormView) p[0];
        ConfirmCallBackListener l = (ConfirmCallBackListener) p[1];
        if (l == null) {
            return;
        }
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(v, l.getCallBackId(), result, (String) p[2]);
        v.fire("confirmCallBack", pl -> {
            if (l.getPlugin() == null || l.getPlugin() == pl) {
                pl.confirmCallBack(evt);
            }
        });
    }
}
