// Stand-in for the host platform's client (not rebuilt): reads a scenario of user actions, runs them against
// the stand-in and prints what the pages did, line by line.
package kd.bos.standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public final class Runner {
    private FormView current;

    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        Host.setEcho(System.out::println);
        run(Files.readString(Path.of(args[0]), StandardCharsets.UTF_8));
    }

    /** Runs a scenario from a clean stand-in and gives the lines it printed. */
    @SuppressWarnings("unchecked")
    public static List<String> run(String scenario) {
        Host.reset();
        JSONObject s = JSON.parseObject(scenario, Feature.OrderedField);
        if (s.containsKey("user")) {
            RequestContext.get().setCurrUserId(s.getLongValue("user"));
        }
        if (s.containsKey("org")) {
            RequestContext.get().setOrgId(s.getLongValue("org"));
        }
        JSONObject data = s.getJSONObject("data");
        if (data != null) {
            for (String entity : data.keySet()) {
                for (Object row : data.getJSONArray(entity)) {
                    Store.get().insert(entity, new LinkedHashMap<>((Map<String, Object>) row));
                }
            }
        }
        JSONArray sql = s.getJSONArray("sql");
        for (int i = 0; sql != null && i < sql.size(); i++) {
            DB.execute(DBRoute.basedata, sql.getString(i));
        }
        JSONObject texts = s.getJSONObject("texts");
        if (texts != null) {
            ResManager.setTexts(texts.toJavaObject(Map.class));
        }
        JSONArray deny = s.getJSONArray("deny");
        for (int i = 0; deny != null && i < deny.size(); i++) {
            PermissionServiceHelper.deny(deny.getString(i));
        }
        Runner r = new Runner();
        JSONArray steps = s.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            try {
                r.step(steps.getJSONObject(i));
                while (r.current != null && r.current.isClosed() && r.current.getParentView() != null) {
                    r.current = (FormView) r.current.getParentView();
                }
            } catch (KDException e) {
                Host.log("error " + e.getMessage());
            } catch (RuntimeException e) {
                Throwable c = e.getCause() != null && e instanceof IllegalStateException ? e.getCause() : e;
                Host.log("exception " + c.getClass().getSimpleName() + ": " + c.getMessage());
                e.printStackTrace();
            }
        }
        return Host.lines();
    }

    @SuppressWarnings("unchecked")
    private void step(JSONObject st) {
        if (st.containsKey("open")) {
            open(st);
        } else if (st.containsKey("list")) {
            ListShowParameter p = new ListShowParameter();
            p.setBillFormId(st.getString("list"));
            params(p, st);
            show(p);
            ((AbstractListView) current).getListUserOption().setMergeRow(st.getBooleanValue("mergeRow"));
        } else if (st.containsKey("set")) {
            set(st.getString("set"), st.get("value"), st.containsKey("row") ? st.getIntValue("row") : null);
        } else if (st.containsKey("click")) {
            click(st.getString("click"));
        } else if (st.containsKey("item")) {
            item(st.getString("item"), st.getString("op"));
        } else if (st.containsKey("op")) {
            current.invokeOperation(st.getString("op"));
        } else if (st.containsKey("select")) {
            select(st);
        } else if (st.containsKey("f7")) {
            f7(st.getString("f7"), st.containsKey("row") ? st.getIntValue("row") : -1);
        } else if (st.containsKey("rowClick")) {
            rowClick(st.getString("rowClick"), st.getIntValue("row"));
        } else if (st.containsKey("link")) {
            link(st.getString("link"), st.getIntValue("row"));
        } else if (st.containsKey("tab")) {
            Tab tab = current.getControl(controlOf(st, "Tab"));
            tab.select(st.getString("tab"));
        } else if (st.containsKey("node")) {
            node(current.getControl(controlOf(st, "TreeView")), st.getString("node"));
        } else if (st.containsKey("check")) {
            TreeView tree = current.getControl(controlOf(st, "TreeView"));
            tree.getTreeState().getCheckedNodeIds().clear();
            st.getJSONArray("check").forEach(id -> tree.getTreeState().getCheckedNodeIds().add(String.valueOf(id)));
        } else if (st.containsKey("filterF7")) {
            filterF7(st.getString("filterF7"));
        } else if (st.containsKey("search")) {
            Search search = current.getControl(controlOf(st, "Search"));
            for (SearchEnterListener l : new ArrayList<>(search.getEnterListeners())) {
                l.search(new SearchEnterEvent(search, st.getString("search")));
            }
        } else if (st.containsKey("confirm")) {
            Host.pendingConfirm().answerConfirm(MessageBoxResult.valueOf(st.getString("confirm")));
        } else if (st.containsKey("child")) {
            current = Host.lastShown();
        } else if (st.containsKey("parent")) {
            current = (FormView) current.getParentView();
        } else if (st.containsKey("return")) {
            current.returnDataToParent(returned(st));
            close();
        } else if (st.containsKey("custom")) {
            CustomEventArgs e = new CustomEventArgs(current.getControl(st.getString("custom")), st.getString("custom"),
                    st.getString("event"), st.getString("args"));
            current.fire(p -> p.customEvent(e));
        } else if (st.containsKey("detail")) {
            detail(st.getString("detail"));
        } else if (st.containsKey("cache")) {
            st.getJSONObject("cache").forEach((k, v) -> current.getPageCache().put(k, String.valueOf(v)));
        } else if (st.containsKey("close")) {
            close();
        } else if (st.containsKey("import")) {
            current.importData((List<Map<String, Object>>) (List<?>) st.getJSONArray("import"),
                    st.containsKey("option") ? st.getJSONObject("option") : new LinkedHashMap<>());
        } else if (st.containsKey("print")) {
            print(st.getString("print"));
        } else if (st.containsKey("filter")) {
            Object v = st.get("value");
            List<Object> values = new ArrayList<>();
            for (Object x : v instanceof JSONArray ? (JSONArray) v : java.util.Collections.singletonList(v)) {
                values.add(x == null ? "" : String.valueOf(x));
            }
            ((AbstractListView) current).search(st.getString("filter"), values);
        } else {
            throw new IllegalArgumentException("unknown step " + st);
        }
    }

    private void open(JSONObject st) {
        String formId = st.getString("open");
        Meta.Form m = Meta.form(formId);
        boolean bill = st.containsKey("pkId") || (m != null && !"form".equals(m.type));
        FormShowParameter p = bill ? new BillShowParameter() : new FormShowParameter();
        p.setFormId(formId);
        if (st.containsKey("pkId")) {
            ((BillShowParameter) p).setPkId(st.get("pkId"));
        }
        if (st.containsKey("status")) {
            p.setStatus(OperationStatus.valueOf(st.getString("status")));
        }
        params(p, st);
        if (st.containsKey("plugins")) {
            st.getJSONArray("plugins").toJavaList(String.class).forEach(p::addCustPlugin);
        }
        Host.log("open " + formId);
        if (st.getBooleanValue("embed")) {
            current = Host.create(p, current);
            current.open();
        } else {
            show(p);
        }
    }

    /** What a closing page returns: the data given, its own data ("as": "model"), its field values as a map
     * ("as": "map") or list rows ("as": "rows"). */
    private Object returned(JSONObject st) {
        if ("model".equals(st.getString("as"))) {
            return current.getModel().getDataEntity();
        }
        if ("map".equals(st.getString("as"))) {
            return new LinkedHashMap<>(current.getModel().getDataEntity().values());
        }
        if (!"rows".equals(st.getString("as"))) {
            return st.get("return");
        }
        if (current instanceof AbstractListView) {
            ((AbstractListView) current).select(new ArrayList<>(st.getJSONArray("return")));
            return ((AbstractListView) current).getSelectedRows();
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : st.getJSONArray("return")) {
            rows.add(new ListSelectedRow(Store.key(pk)));
        }
        return rows;
    }

    /** The user opens the row a basedata field holds; the host shows it unless a plug-in cancels. */
    private void detail(String key) {
        BasedataEdit edit = current.getControl(key);
        DynamicObject value = (DynamicObject) current.getModel().getValue(key);
        BeforeF7ViewDetailEvent e = new BeforeF7ViewDetailEvent(edit, value == null ? null : value.getPkValue());
        for (BeforeF7ViewDetailListener l : new ArrayList<>(edit.getBeforeF7ViewDetailListeners())) {
            l.beforeF7ViewDetail(e);
        }
        if (e.isCancel() || value == null) {
            Host.log("detail " + key + " cancel");
            return;
        }
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId(((BasedataProp) current.getModel().getProperty(key)).getBaseEntityId());
        p.setPkId(value.getPkValue());
        p.setStatus(OperationStatus.VIEW);
        current.showForm(p);
    }

    @SuppressWarnings("unchecked")
    private static void params(FormShowParameter p, JSONObject st) {
        if (st.containsKey("params")) {
            p.setCustomParams(new LinkedHashMap<>((Map<String, Object>) st.getJSONObject("params")));
        }
        p.setPageId(st.getString("pageId"));
    }

    private void show(FormShowParameter p) {
        current = Host.create(p, null);
        current.open();
    }

    private void set(String key, Object value, Integer row) {
        IDataEntityProperty p = current.getModel().getProperty(key);
        if (value instanceof JSONArray && !(p instanceof MulBasedataProp)) {
            value = ((JSONArray) value).toArray();
        }
        if (row == null) {
            current.getModel().setValue(key, value);
            return;
        }
        EntryGrid grid = current.getControl(((kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType) p.getParent()).getName());
        grid.selectRows(row);
        current.getModel().setValue(key, value, row);
    }

    private void click(String key) {
        Control c = current.getControl(key);
        if (c == null) {
            throw new IllegalArgumentException("no control " + key);
        }
        for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
            BeforeClickEvent be = new BeforeClickEvent(c);
            l.beforeClick(be);
            if (be.isCancel()) {
                Host.log("click " + key + " cancel");
                return;
            }
        }
        for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
            l.click(new EventObject(c));
        }
    }

    private void item(String key, String opKey) {
        Control bar = current.getControl("toolbarap");
        if (bar == null) {
            bar = new Toolbar();
            bar.setKey("toolbarap");
            bar.setView(current);
        }
        BeforeItemClickEvent be = new BeforeItemClickEvent(bar, key, opKey);
        for (Object p : current.getPlugins()) {
            if (p instanceof ItemClickListener) {
                ((ItemClickListener) p).beforeItemClick(be);
            }
        }
        if (be.isCancel()) {
            Host.log("item " + key + " cancel");
            return;
        }
        ItemClickEvent e = new ItemClickEvent(bar, key, opKey);
        for (Object p : current.getPlugins()) {
            if (p instanceof ItemClickListener) {
                ((ItemClickListener) p).itemClick(e);
            }
        }
    }

    private void select(JSONObject st) {
        JSONArray sel = st.getJSONArray("select");
        if (st.containsKey("entry")) {
            int[] rows = new int[sel.size()];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = sel.getIntValue(i);
            }
            EntryGrid grid = current.getControl(st.getString("entry"));
            grid.selectRows(rows, rows.length > 0 ? rows[0] : -1);
        } else {
            ((AbstractListView) current).select(new ArrayList<>(sel));
        }
    }

    private void f7(String key, int row) {
        BasedataEdit edit = current.getControl(key);
        IDataEntityProperty p = current.getModel().getProperty(key);
        ListShowParameter lp = new ListShowParameter();
        lp.setFormId("bos_listf7");
        lp.setBillFormId(p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : ((MulBasedataProp) p).getBaseEntityId());
        lp.setLookUp(true);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, p, row, lp);
        for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            Host.log("f7 " + key + " cancel");
            return;
        }
        ListShowParameter shown = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> filters = new ArrayList<>(shown.getListFilterParameter().all());
        filters.addAll(e.getCustomQFilters());
        filters.addAll(edit.getQFilters());
        // No lookup page opens in this stub: the F7 only logs the primary keys of the rows that
        // pass the list, custom and control filters, which the platform client would instead show
        // to the user to pick from.
        f7Rows(key, shown.getBillFormId(), filters, shown.getCaption());
    }

    private static void f7Rows(String key, String entity, List<QFilter> filters, String caption) {
        List<Object> ids = new ArrayList<>();
        Rows.load(entity, filters.toArray(new QFilter[0])).forEach(o -> ids.add(o.getPkValue()));
        Host.log("f7 " + key + " " + entity + " rows " + ids + (caption == null ? "" : " caption " + caption));
    }

    /** The user picks a value for a basedata field of the list's filter panel. */
    private void filterF7(String field) {
        String entity = null;
        for (String seg : field.split("\\.")) {
            IDataEntityProperty p = current.getModel().getProperty(seg);
            if (entity == null && p instanceof BasedataProp) {
                entity = ((BasedataProp) p).getBaseEntityId();
            }
        }
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(current, field);
        for (Object p : current.getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerBeforeF7Select(e);
            }
        }
        f7Rows(field, entity, e.getQfilters(), null);
    }

    private void rowClick(String entry, int row) {
        EntryGrid grid = current.getControl(entry);
        grid.selectRows(row);
        for (RowClickEventListener l : new ArrayList<>(grid.getRowClickListeners())) {
            l.entryRowClick(new RowClickEvent(grid, row));
        }
    }

    /** The control a step names with "on", or the page's first control of that kind. */
    private String controlOf(JSONObject st, String kind) {
        if (st.containsKey("on")) {
            return st.getString("on");
        }
        Meta.Form m = Meta.form(current.getEntityId());
        for (Map.Entry<String, String> c : m.controls.entrySet()) {
            if (kind.equals(c.getValue())) {
                return c.getKey();
            }
        }
        throw new IllegalArgumentException("no " + kind + " on " + current.getEntityId());
    }

    private void link(String field, int row) {
        if (current instanceof AbstractListView) {
            AbstractListView list = (AbstractListView) current;
            list.select(List.of(list.getRows().get(row)));
            HyperLinkClickArgs e = new HyperLinkClickArgs(new HyperLinkClickEvent(list.getControl("billlistap"), field, row));
            list.fire(p -> {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).billListHyperLinkClick(e);
                }
            });
            return;
        }
        IDataEntityProperty p = current.getModel().getProperty(field);
        EntryGrid grid = current.getControl(((kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType) p.getParent()).getName());
        for (HyperLinkClickListener l : new ArrayList<>(grid.getHyperClickListeners())) {
            l.hyperLinkClick(new HyperLinkClickEvent(grid, field, row));
        }
    }

    private void node(TreeView tree, String nodeId) {
        TreeNode node = null;
        for (TreeNode n : tree.getNodes()) {
            node = node != null ? node : n.getTreeNode(nodeId);
        }
        tree.getTreeState().setFocusNodeId(nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(tree.getTreeNodeClickListeners())) {
            l.treeNodeClick(new TreeNodeEvent(tree, node == null ? null : node.getParentid(), nodeId));
        }
    }

    private void close() {
        FormView parent = (FormView) current.getParentView();
        current.close();
        current = parent;
    }

    private void print(String what) {
        if ("model".equals(what)) {
            Host.log("model " + Host.json(Store.toRaw(current.getModel().getDataEntity())));
        } else if ("tree".equals(what)) {
            TreeView tree = current.getControl(controlOf(new JSONObject(), "TreeView"));
            tree.getNodes().forEach(root -> root.iterate(Integer.MAX_VALUE, n -> Host.log("tree " + tree.getKey() + " "
                    + (n.getParentid() == null ? "" : n.getParentid()) + "/" + n.getId() + " " + n.getText() + " " + n.getColor())));
        } else if ("list".equals(what)) {
            for (kd.bos.dataentity.entity.DynamicObject row : ((AbstractListView) current).getListData()) {
                Host.log(current.getEntityId() + " " + Host.json(Store.toRaw(row)));
            }
        } else if ("cache".equals(what)) {
            Host.log("cache " + Host.json(current.getPageCache().getAll()));
        } else if (what.startsWith("value ")) {
            String[] f = what.substring(6).trim().split("\\s+");
            Object v = f.length > 1 ? current.getModel().getValue(f[0], Integer.parseInt(f[1])) : current.getModel().getValue(f[0]);
            Host.log("value " + String.join(" ", f) + " " + Host.json(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v));
        } else if (what.startsWith("sql ")) {
            for (Map<String, Object> row : DB.rows(what.substring(4), null)) {
                Host.log("row " + Host.json(row));
            }
        } else if (what.startsWith("store ")) {
            String entity = what.substring(6).trim();
            for (Object id : Store.get().ids(entity)) {
                Host.log(entity + " " + Host.json(Store.toRaw(Store.get().load(entity, id))));
            }
        } else {
            throw new IllegalArgumentException("print " + what);
        }
    }
}
