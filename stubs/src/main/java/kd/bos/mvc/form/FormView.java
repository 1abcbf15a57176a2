// Stand-in for the host platform's page (not rebuilt): a form or bill page with its model, controls and
// plug-ins; it fires the page events, runs operations and shows child pages the way the host would.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.Meta;
import kd.bos.standin.Model;
import kd.bos.standin.Operations;
import kd.bos.standin.Store;

public class FormView implements IFormView {
    private static final AtomicInteger PAGES = new AtomicInteger();
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.container.",
        "kd.bos.form.field.", "kd.bos.ext.form.control.", "kd.bos.list.", "kd.bos.filter."};

    protected final String pageId;
    protected final FormShowParameter param;
    protected final Meta.Form meta;
    protected final Model model;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    protected final Map<String, Control> controls = new HashMap<>();
    protected final FormView parent;
    protected final IPageCache pageCache;
    protected Object returnData;
    protected boolean closed;
    protected ConfirmCallBackListener pendingConfirm;

    public FormView(FormShowParameter param, FormView parent) {
        this.param = param;
        this.parent = parent;
        this.pageId = param.getPageId() != null ? param.getPageId() : "page" + PAGES.incrementAndGet();
        param.setPageId(pageId);
        if (parent != null) {
            param.setParentPageId(parent.getPageId());
        }
        this.meta = Meta.form(metaNumber());
        MainEntityType type = meta != null ? meta.entityType : Store.get().type(metaNumber());
        this.model = new Model(type, () -> plugins);
        this.pageCache = new PageCache(pageId);
        SessionManager.getCurrent().register(this);
    }

    protected String metaNumber() {
        return param.getFormId();
    }

    protected List<String> pluginClasses() {
        return meta == null ? List.of() : meta.plugins;
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public void fire(Consumer<IFormPlugin> event) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    /** Opens the page: creates its plug-ins and fires the open events; false if a plug-in refused. */
    public boolean open() {
        List<String> classes = new ArrayList<>(pluginClasses());
        classes.addAll(param.getCustPlugins());
        for (String cls : classes) {
            try {
                IFormPlugin p = (IFormPlugin) Class.forName(cls).getDeclaredConstructor().newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + cls, e);
            }
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(param);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            closed = true;
            Host.log("cancel " + param.getFormId() + " " + pre.getCancelMessage());
            return false;
        }
        fire(IFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        loadData();
        bindData();
        return true;
    }

    protected void loadData() {
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        if (pk != null && !"".equals(pk) && model.load(pk)) {
            if (param.getStatus() == OperationStatus.ADDNEW) {
                param.setStatus(OperationStatus.EDIT);
            }
        } else {
            model.createNewData();
        }
    }

    protected void bindData() {
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return metaNumber();
    }

    public String getFormId() {
        return param.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = createControl(key);
            if (c != null) {
                c.setKey(key);
                c.setView(this);
                controls.put(key, c);
            }
        }
        return (T) c;
    }

    protected Control createControl(String key) {
        if (meta != null && meta.controls.containsKey(key)) {
            return newControl(meta.controls.get(key));
        }
        IDataEntityProperty p = model.getProperty(key);
        if (p instanceof EntryProp) {
            return new EntryGrid();
        }
        if (p instanceof MulBasedataProp) {
            return new MulBasedataEdit();
        }
        if (p instanceof BasedataProp) {
            return new BasedataEdit();
        }
        if (p instanceof ComboProp) {
            return new ComboEdit();
        }
        if (p instanceof DynamicProperty) {
            return "date".equals(((DynamicProperty) p).getKind()) ? new DateTimeEdit() : new FieldEdit();
        }
        return null;
    }

    protected static Control newControl(String simpleName) {
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(pkg + simpleName).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                continue;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("control " + simpleName, e);
            }
        }
        throw new IllegalStateException("no control class " + simpleName);
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return type == IPageCache.class ? (T) pageCache : null;
    }

    @Override
    public void showForm(FormShowParameter p) {
        String line = "show " + p.getFormId() + (p instanceof ListShowParameter ? ":" + ((ListShowParameter) p).getBillFormId() : "")
                + " " + p.getOpenStyle().getShowType() + " " + Host.json(p.getCustomParams());
        if (p instanceof BillShowParameter && ((BillShowParameter) p).getPkId() != null) {
            line += " pk=" + ((BillShowParameter) p).getPkId();
        }
        if (p instanceof ListShowParameter && !((ListShowParameter) p).getSelectedRows().isEmpty()) {
            line += " selected=" + Host.json(((ListShowParameter) p).getSelectedRows());
        }
        if (p.getCaption() != null) {
            line += " caption " + p.getCaption();
        }
        Host.log(line);
        p.setCustomParams(Host.throughJson(p.getCustomParams()));
        // The child page is created and opened at once in this process; the platform only sends
        // the show request to the client, which opens the page later.
        Host.create(p, this).open();
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        Host.log("return " + Host.json(data));
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(e));
        if (e.isCancel()) {
            return;
        }
        closed = true;
        Host.log("close " + param.getFormId() + (e.isCheckDataChange() && model.getDataChanged() ? " checkdatachange" : ""));
        CloseCallBack cb = param.getCloseCallBack();
        if (parent != null && cb != null) {
            ClosedCallBackEvent ce = new ClosedCallBackEvent(parent, cb.getActionId(), returnData);
            boolean[] told = {false};
            parent.fire(p -> {
                if (p.getClass().getName().equals(cb.getControllerClassName())) {
                    told[0] = true;
                    p.closedCallBack(ce);
                }
            });
            if (!told[0]) {
                callBackClass(cb.getControllerClassName(), ce);
            }
        }
    }

    /** A callback class that is no plug-in of the parent page (a command) is created and told. */
    private static void callBackClass(String className, ClosedCallBackEvent e) {
        Object cb;
        try {
            cb = Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException ex) {
            return;
        }
        if (cb instanceof ICloseCallBack && !(cb instanceof IFormPlugin)) {
            ((ICloseCallBack) cb).closedCallBack(e);
        }
    }

    @Override
    public OperationResult invokeOperation(String key) {
        return invokeOperation(key, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String key, OperateOption option) {
        FormOperate op = new FormOperate(key, meta == null ? "donothing" : meta.opType(key), option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selectedRows());
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            Host.log("op " + key + " before cancel");
            return OperationResult.fail(before.getCancelMessage());
        }
        OperationResult r = doOperation(key, op.getType().split(":")[0], op.getType().contains(":") ? op.getType().split(":")[1] : null,
            op.getOption());
        Host.log("op " + key + " after " + (r.isSuccess() ? "ok" : "fail " + r.getMessage()));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, key, r);
        fire(p -> p.afterDoOperation(after));
        return r;
    }

    protected ListSelectedRowCollection selectedRows() {
        return new ListSelectedRowCollection();
    }

    /** The rows an operation of the page acts on: the page's data. */
    protected DynamicObject[] operationRows() {
        return new DynamicObject[] {model.getDataEntity()};
    }

    /** The effect of an operation type on the page's data; the operations on data go through the operation service,
     * which runs the entity's operation plug-ins first. */
    protected OperationResult doOperation(String key, String type, String arg, OperateOption option) {
        DynamicObject data = model.getDataEntity();
        switch (type) {
            case "save":
            case "submit":
            case "audit":
            case "unsubmit":
            case "unaudit":
            case "enable":
            case "disable":
                OperationResult saved = OperationServiceHelper.executeOperate(key, metaNumber(), operationRows(), option);
                if (saved.isSuccess()) {
                    model.setDataChanged(false);
                }
                return saved;
            case "delete":
            case "donothing":
                return OperationServiceHelper.executeOperate(key, metaNumber(), operationRows(), option);
            case "new":
                model.createNewData();
                bindData();
                return new OperationResult();
            case "copy":
                model.copyData();
                param.setStatus(OperationStatus.ADDNEW);
                bindData();
                return new OperationResult();
            case "refresh":
                if (data.getPkValue() != null && Store.get().exists(data.getDynamicObjectType().getName(), data.getPkValue())) {
                    model.load(data.getPkValue());
                }
                bindData();
                return new OperationResult();
            case "close":
                close();
                return new OperationResult();
            case "newentry":
            case "insertentry":
            case "deleteentry":
                return entryOperation(type, arg != null ? arg : firstEntry());
            default:
                return new OperationResult();
        }
    }

    private String firstEntry() {
        for (DynamicProperty p : model.getDataEntityType().propertyList()) {
            if (p instanceof EntryProp) {
                return p.getName();
            }
        }
        return null;
    }

    private OperationResult entryOperation(String type, String entry) {
        EntryGrid grid = getControl(entry);
        int[] rows = grid.getSelectRows();
        if ("newentry".equals(type)) {
            grid.selectRows(model.createNewEntryRow(entry));
        } else if (rows.length == 0) {
            return OperationResult.fail("no row selected");
        } else if ("insertentry".equals(type)) {
            grid.selectRows(model.insertEntryRow(entry, rows[0]));
        } else {
            model.deleteEntryRows(entry, rows);
            grid.selectRows(new int[0], -1);
        }
        return new OperationResult();
    }

    /** The host's import: each source row the plug-ins let through is saved as a new row of the entity. */
    public void importData(List<Map<String, Object>> rows, Map<String, Object> option) {
        InitImportDataEventArgs init = new InitImportDataEventArgs(this, rows);
        fire(p -> {
            if (p instanceof IDataModelListener) {
                ((IDataModelListener) p).initImportData(init);
            }
        });
        for (int i = 0; i < rows.size(); i++) {
            BeforeImportDataEventArgs e = new BeforeImportDataEventArgs(this, rows.get(i), option);
            fire(p -> {
                if (p instanceof IDataModelListener) {
                    ((IDataModelListener) p).beforeImportData(e);
                }
            });
            if (e.isCancel()) {
                List<String> msgs = new ArrayList<>(e.getCancelMessages());
                if (e.getCancelMessage() != null) {
                    msgs.add(0, e.getCancelMessage());
                }
                Host.log("import " + i + " cancel " + String.join(" ", msgs));
            } else {
                DynamicObject o = Store.get().fromImport(model.getDataEntityType(), rows.get(i));
                Operations.save(new DynamicObject[] {o});
                Host.log("import " + i + " ok");
            }
        }
    }

    @Override
    public void showTipNotification(String message) {
        // The text is only logged here; the platform shows it to the user as a notification on the
        // client.
        Host.log("tip " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        Host.log("error " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Host.log("success " + message);
    }

    @Override
    public void showSuccessNotification(String message, Integer duration) {
        showSuccessNotification(message);
    }

    @Override
    public void showMessage(String message) {
        Host.log("message " + message);
    }

    @Override
    public void showMessage(String message, String errorMessage, kd.bos.form.MessageTypes type) {
        Host.log("message " + message + " " + errorMessage);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        // The listener is kept until answerConfirm is called; the platform shows a confirm box on
        // the client and calls back after the user answers.
        pendingConfirm = listener;
        Host.setPendingConfirm(this);
        Host.log("confirm " + (listener == null ? "" : listener.getCallBackId()) + " " + message);
    }

    /** The user answers the confirm the page shows. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener l = pendingConfirm;
        pendingConfirm = null;
        if (l == null) {
            return;
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, l.getCallBackId(), result);
        fire(p -> {
            if (l.getClassName() == null || p.getClass().getName().equals(l.getClassName())) {
                p.confirmCallBack(e);
            }
        });
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        // Only logged here; the platform hides or shows the named controls on the client.
        Host.log("visible " + String.join(",", keys) + " " + visible);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        Host.log("enable " + String.join(",", keys) + " " + enable);
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        Host.log("enable " + String.join(",", keys) + " " + enable + " row " + row);
    }

    /**
     * Empty in this stub; the platform's updateView sends the model's current values to the client
     * so the page shows them.
     */
    @Override
    public void updateView() {
    }

    /**
     * Empty in this stub; the platform pushes the one field's value to the client.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * Empty in this stub; the platform pushes the field's value for that entry row to the client.
     */
    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void setFormTitle(LocaleString title) {
        Host.log("title " + title);
    }

    /**
     * Empty in this stub; the platform sends the other view's pending actions to the client.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void showOperationResult(OperationResult result) {
        Host.log("result " + (result.isSuccess() ? "ok" : "fail") + (result.getMessage() == null ? "" : " " + result.getMessage()));
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        Host.log("metadata " + key + " " + Host.json(metadata));
    }

    /**
     * Empty in this stub; the platform hides the page's loading mask on the client.
     */
    @Override
    public void hideLoading() {
    }
}
