/*
 * A selection dialog for system parameters. It shows a tree of clouds and their apps, keeping only
 * deployed apps that have enabled system parameters. Clicking an app node fills the entry grid
 * with the visible fields of that app's parameter form. The OK button sends the focused app and
 * the selected row's parameter back to the parent view as JSON, then closes the dialog. The tree,
 * the app view-type map, each form's parameter list and the last clicked node id are kept in the
 * page cache. The first call to getRootNodeFromCache builds the tree and adds it to the TreeView;
 * later calls rebuild it from the cached JSON.
 */
package kd.industry.model;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.param.groupcontrol.SelectParam;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.dataentity.SingleORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.impl.ParameterReaderServiceImpl;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.svc.util.TreeNodeFilter;

/**
 * 系统参数下拉组件，单选插件
 */
public class SysParamSelectPlugin extends AbstractBillPlugIn implements TreeNodeClickListener {
    // 应用树
    public static final String APPTREEVIEW = "apptreeview";

    // 单据体标识
    private static final String ENTRYENTITY = "entryentity";

    // 按钮控件标识
    private static final String BTN_OK = "btnok";

    // 加载树缓存key
    private static final String CACHE_TREE_NODES = "CACHE_TREE_NODES";
    // 应用视图类型缓存key
    private static final String CACHE_VIEW_TYPE = "CACHE_VIEW_TYPE";
    // 树选中聚焦中的nodeId
    private static final String FOCUS_NODE_ID = "FOCUS_NODE_ID";

    /**
     * Static, so all instances of the plugin share one reader, and each constructor call replaces
     * it.
     */
    private static IParameterReaderService readerService = null;

    public SysParamSelectPlugin() {
        readerService = new ParameterReaderServiceImpl();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the OK button gets a click listener here, so click handles just that key.
        addClickListeners(BTN_OK);
        // 注册树点击事件
        TreeView treeView = this.getControl(APPTREEVIEW);
        // Clicks on the app tree go to treeNodeClick below.
        treeView.addTreeNodeClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control)evt.getSource();
        if (ctl.getKey().equals(BTN_OK)) {
            // 获取选中的子参数信息
            EntryGrid control = this.getControl(ENTRYENTITY);
            int[] selectRows = control.getSelectRows();
            if (selectRows == null || selectRows.length < 1) {
                return;
            }
            // With several rows selected, only the first one is returned.
            int currentRowIndex = selectRows[0];
            // 当前选中行实体
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, currentRowIndex);
            // 响应编辑器数据
            Map<String, String> map = new HashMap<>(4);
            // The app is read from the tree's focused node, not from the row. The row comes from
            // the grid that treeNodeClick filled for that node.
            TreeNode rootNode = getRootNodeFromCache();
            TreeNode treeNode = rootNode.getTreeNode(getTreeFocusNodeId());
            map.put("appid", treeNode.getId());
            map.put("appname", treeNode.getText());
            map.put("param", entryRowEntity.getString("param"));
            map.put("paramname", entryRowEntity.getString("paramname"));
            // The parent gets a JSON object with the keys appid, appname, param and paramname.
            this.getView().returnDataToParent(SerializationUtils.toJsonString(map));
            this.getView().close();
        }
    }

    /**
     * 根据选中的参数值，通过树节点定位参数
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        focusAppNode();
    }

    /**
     * Picks the node to open first: the root when there are no cloud nodes, otherwise the app
     * named by the "appid" show parameter, or else the first app of the first cloud.
     */
    private void focusAppNode() {
        TreeNode root = getRootNodeFromCache();
        List<TreeNode> cloudNodes = root.getChildren();
        if (CollectionUtils.isEmpty(cloudNodes)) {
            clickNode(root);
            return;
        }

        Object appId = this.getView().getFormShowParameter().getCustomParam("appid");
        if (ObjectUtils.isEmpty(appId)) {// 首次点击按钮为空，无需传递参数，默认定位到第一个应用
            TreeNode firstNode = getFirstNode(cloudNodes);
            clickNode(firstNode);
            return;
        }
        String nodeId = String.valueOf(appId);
        // An id that is not in the filtered tree gives no node, and clickNode then does nothing.
        TreeNode appNode = root.getTreeNode(nodeId);
        clickNode(appNode);
    }

    /**
     * 点击指定节点
     * 
     * @param node 要点击的节点
     */
    private void clickNode(TreeNode node) {
        // A null node from getFirstNode or getTreeNode leaves the tree and grid untouched.
        if (node == null) {
            return;
        }
        TreeView treeView = this.getView().getControl(APPTREEVIEW);
        TreeNode root = getRootNodeFromCache();
        treeView.focusNode(node);
        // Expands the parent of each node on the path to the target, so the focused node can be
        // seen.
        List<TreeNode> childPathNodes = root.getChildPathNodes(node.getId());
        for (TreeNode pathNode : childPathNodes) {
            treeView.expand(pathNode.getParentid());
        }
        // Runs the click handler directly, so the grid is filled for the node that was just
        // focused.
        treeNodeClick(new TreeNodeEvent(this, node.getParentid(), node.getId()));
    }

    /**
     * Looks only at the first cloud. If that cloud has no apps, this returns null even when later
     * clouds do have apps.
     */
    private TreeNode getFirstNode(List<TreeNode> cloudNodes) {
        TreeNode cloudNode = cloudNodes.get(0);
        List<TreeNode> appNodes = cloudNode.getChildren();
        if (CollectionUtils.isEmpty(appNodes)) {
            return null;
        }
        return appNodes.get(0);
    }

    /**
     * On a cache hit, this returns a new object deserialized from JSON, so changes made by a
     * caller are not saved back. On a miss, it builds, filters, adds and caches the tree.
     */
    private TreeNode getRootNodeFromCache() {
        String treeNodesJson = getPageCache().get(CACHE_TREE_NODES);
        if (StringUtils.isNotBlank(treeNodesJson)) {
            TreeNode root = SerializationUtils.fromJsonString(treeNodesJson, TreeNode.class);
            return root;
        }
        // 加载应用树
        TreeNode root = BizAppServiceHelp.getSubsysTree(null, null, null, "app", true, true, false);
        // 过滤云及应用节点
        filterCloudAndAppNodes(root);
        // 过滤层级
        List<String> clouds = getEnableCloudOrAppIdList(true);
        Map<String, String> appViewTypeMap = getAppViewTypeMapFromCache();
        // Only the keys are used: the deployed apps that have enabled parameters.
        Set<String> appIds = appViewTypeMap.keySet();
        List<TreeNode> children = root.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            return root;
        }
        Iterator<TreeNode> iterator = children.iterator();
        while (iterator.hasNext()) {
            TreeNode cloud = iterator.next();
            // remove不具备查找条件的应用
            cloud.getChildren().removeIf(app -> !appIds.contains(app.getId()));
            // A cloud with no apps left is still kept if its id is in the enabled-cloud list.
            if (cloud.getChildren().isEmpty() && !clouds.contains(cloud.getId())) {
                // 若当前云节点其下应用节点都不满足条件时，去掉当前的云节点
                iterator.remove();
            }
        }
        // 加载树
        TreeView treeView = this.getView().getControl(APPTREEVIEW);
        // The TreeView gets the tree only on this cache-miss path, so it is added once per page
        // cache.
        treeView.addNode(root);
        getPageCache().put(CACHE_TREE_NODES, SerializationUtils.toJsonString(root));
        return root;
    }

    /**
     * 过滤云及应用节点
     */
    private void filterCloudAndAppNodes(TreeNode root) {
        // Runs the cloud filter over the top level and the app filter over each cloud's children,
        // then puts the filtered lists back on the nodes.
        List<TreeNode> cloudNodes = root.getChildren();
        TreeNodeFilter treeNodeFilter = new TreeNodeFilter();
        cloudNodes = treeNodeFilter.filterCloudTreeNode(cloudNodes);
        root.setChildren(cloudNodes);
        for (TreeNode cloudNode : cloudNodes) {
            List<TreeNode> appNodes = cloudNode.getChildren();
            if (CollectionUtils.isEmpty(appNodes)) {
                continue;
            }
            appNodes = treeNodeFilter.filterAppTreeNode(appNodes);
            cloudNode.setChildren(appNodes);
        }
    }

    private String getTreeFocusNodeId() {
        TreeView tree = getControl(APPTREEVIEW);
        // This is the node last focused in the tree's state, such as the one set by clickNode.
        return tree.getTreeState().getFocusNodeId();
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = String.valueOf(evt.getNodeId());
        // Clicking the same node again returns early, so the grid is not cleared and refilled.
        if (checkRepeatedClickTreeNode(nodeId)) {
            return;
        }
        TreeNode root = getRootNodeFromCache();
        TreeNode node = root.getTreeNode(nodeId);
        Object nodeType = node.getData();
        // A cloud or root node has no parameters. The grid is cleared and its cache refreshed so
        // rows from an earlier app disappear.
        if (!"app".equals(nodeType)) {
            // 清空参数分录
            this.getModel().deleteEntryData(ENTRYENTITY);

            this.getModel().updateEntryCache(((AbstractFormDataModel)this.getModel()).getEntryEntity(ENTRYENTITY));
            return;
        }

        // Old rows are removed before the new app's rows are added, so rows from two apps never
        // mix.
        if (!CollectionUtils.isEmpty(this.getModel().getEntryEntity(ENTRYENTITY))) {
            // 清空参数分录
            this.getModel().deleteEntryData(ENTRYENTITY);
            this.getModel().updateEntryCache(((AbstractFormDataModel)this.getModel()).getEntryEntity(ENTRYENTITY));
        }

        // 应用点击事件
        ParamPublishObject parameterObject = readerService.getParameterObject(null, nodeId);
        String formId = parameterObject.getFormId();

        // 加载当前应用下选中设计器的子参数数据

        Map<String, SelectParam> metaDataParam = getMetaDataParamFromCache(formId);
        // A form with no selectable fields leaves the grid empty after the clear above.
        if (CollectionUtils.isEmpty(metaDataParam)) {
            return;
        }
        // 批量赋值的方式，提升性能
        TableValueSetter tableValueSetter = new TableValueSetter();
        tableValueSetter.addField("param");
        tableValueSetter.addField("paramname");

        for (Map.Entry<String, SelectParam> selectParamEntry : metaDataParam.entrySet()) {
            SelectParam value = selectParamEntry.getValue();
            // The values follow the field order "param", "paramname" declared above: the field key
            // first, then the display name.
            tableValueSetter.addRow(value.getFieldKey(), value.getName());
        }
        ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow(ENTRYENTITY, tableValueSetter);
        // The cache and view are updated after the batch insert so the new rows are shown and
        // kept.
        this.getModel().updateCache();
        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * 获取表单的参数集
     */
    private Map<String, SelectParam> getMetaDataParamFromCache(String entityId) {
        // 从缓存获取数据
        String cacheKey = getCacheKey(entityId, "getMetaDataParam");
        // For form number "abc" the key is "abc_getMetaDataParam_", so each form has its own
        // cached entry.
        String getMetaDataParamJson = getPageCache().get(cacheKey);
        if (StringUtils.isNotBlank(getMetaDataParamJson)) {
            // JSON gives back plain maps, so each value is wrapped in a new SelectParam.
            Map<String, Map<String, Object>> metaDataParam =
                SerializationUtils.fromJsonString(getMetaDataParamJson, Map.class);

            Map<String, SelectParam> res = new LinkedHashMap<>(metaDataParam.size());
            for (Map.Entry<String, Map<String, Object>> entry : metaDataParam.entrySet()) {
                res.put(entry.getKey(), new SelectParam(entry.getValue()));
            }
            return res;
        }
        // The form and entity metadata are both looked up by the same number, one as a form and
        // one as an entity.
        FormMetadata formMetadata = MetadataDao.readRuntimeMeta(
            MetadataDao.getIdByNumber(entityId, MetaCategory.Form), MetaCategory.Form);
        EntityMetadata entityMetadata = MetadataDao.readRuntimeMeta(
            MetadataDao.getIdByNumber(entityId, MetaCategory.Entity), MetaCategory.Entity);

        formMetadata.createIndex();

        List<ControlAp<?>> controlAps = formMetadata.getItems();
        Map<String, SelectParam> cacheParam = new LinkedHashMap<>(16);
        int index = 0;
        // A control is kept only if it is a visible FieldAp. Its entity field must not be a
        // RadioField or BasedataPropField, and a control that is a container must have items.
        for (ControlAp<?> ap : controlAps) {
            String fieldKey = ap.getKey();
            Field<?> field = entityMetadata.getFieldByKey(fieldKey);
            if (field instanceof RadioField || field instanceof BasedataPropField) {
                continue;
            }
            if (ap instanceof ContainerAp) {
                ContainerAp<?> cp = (ContainerAp<?>)ap;
                if (cp.getItems().isEmpty()) {
                    continue;
                }
            }
            String id = ap.getId();
            String name = ap.getName().getLocaleValue();

            if (ap instanceof FormAp) {
                continue;
            }
            if (!(ap instanceof FieldAp)) {
                continue;
            }

            // A control counts as hidden if it is marked invisible or hidden, or if its visible
            // setting is blank.
            boolean hidden = ap.isInvisible() || ap.isHidden() || StringUtils.isBlank(ap.getVisible());
            if (hidden) {
                continue;
            }
            SelectParam selectParam = new SelectParam();
            selectParam.setId(id);
            selectParam.setName(name);
            selectParam.setFieldKey(fieldKey);
            // The index counts only kept controls. For example, with items [a hidden field,
            // fieldB], fieldB gets index 0.
            selectParam.setIndex(index);
            index++;
            if (field.isGroupControl()) {
                selectParam.setDesignGcControl(true);
            }
            // Entries are keyed by control id, so a repeated id keeps only the last control.
            cacheParam.put(selectParam.getId(), selectParam);
        }

        // 写入缓存
        getPageCache().put(cacheKey, SerializationUtils.toJsonString(cacheParam));
        return cacheParam;
    }

    /**
     * Each part is followed by "_". For example, ("x", "y") gives "x_y_", and no parts give "".
     */
    private String getCacheKey(String... keys) {
        StringBuilder builder = new StringBuilder();
        for (String key : keys) {
            builder.append(key).append("_");
        }
        return builder.toString();
    }

    /**
     * 处理树重复点击问题
     * 
     * @return true, 重复点击，直接跳过。
     */
    private boolean checkRepeatedClickTreeNode(String nodeId) {
        IPageCache pageCache = this.getPageCache();
        String preNodeId = pageCache.get(FOCUS_NODE_ID);
        // A blank cached id counts as "", so the first click with a non-empty id is never treated
        // as a repeat.
        if (StringUtils.isBlank(preNodeId)) {
            preNodeId = "";
        }
        if (nodeId.equals(preNodeId)) {
            return true;
        }
        // The new id is saved only when it differs, so the next click is compared with the latest
        // node.
        pageCache.put(FOCUS_NODE_ID, nodeId);
        return false;
    }

    private List<String> getEnableCloudOrAppIdList(boolean isCloud) {
        // Chooses the column: cloud ids when isCloud is true, app ids otherwise.
        String field = "FCLOUDID";
        if (!isCloud) {
            field = "FAPPID";
        }
        String sql = "select distinct " + field + " from t_bas_sysparaconsole where FENABLED ='1'";
        // Each row holds a single column, which is read at index 0. If no rows match, an empty
        // list is returned, never null.
        DynamicObjectCollection systems = SingleORM.query(null, sql, null);
        if (CollectionUtils.isEmpty(systems)) {
            return new ArrayList<>(0);
        }
        List<String> ids =
            systems.stream().map(dynamicObject -> dynamicObject.getString(0)).collect(Collectors.toList());
        return ids;
    }

    /**
     * Maps each deployed app (deploystatus "2") that appears in the enabled-parameter list to its
     * orgfunc value, and caches the result.
     */
    private Map<String, String> getAppViewTypeMapFromCache() {
        String viewTypeMapJson = getPageCache().get(CACHE_VIEW_TYPE);
        if (StringUtils.isNotBlank(viewTypeMapJson)) {
            Map<String, String> appViewTypeMap = SerializationUtils.fromJsonString(viewTypeMapJson, Map.class);
            return appViewTypeMap;
        }
        // 已启用系统参数的应用
        List<String> apps = getEnableCloudOrAppIdList(false);
        // 获取其中已部署的应用
        Map<Object, DynamicObject> bizApps = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp",
            new QFilter[] {new QFilter("id", "in", apps).and(new QFilter("deploystatus", "=", "2"))});

        // The map is sized from the loaded apps, one entry per app.
        Map<String, String> appViewTypeMap = new HashMap<>(bizApps.size());
        for (Map.Entry<Object, DynamicObject> entry : bizApps.entrySet()) {
            String appId = String.valueOf(entry.getKey());
            DynamicObject appObj = entry.getValue();
            String viewType = appObj.getString("orgfunc");
            if (StringUtils.isBlank(viewType)) {
                // 默认类型
                viewType = "15";
            }
            // An app with a blank orgfunc gets "15", so every deployed app has a value in the map.
            appViewTypeMap.put(appId, viewType);
        }

        // The map is cached, so the console query and app load run once per page cache.
        getPageCache().put(CACHE_VIEW_TYPE, SerializationUtils.toJsonString(appViewTypeMap));
        return appViewTypeMap;
    }

}
