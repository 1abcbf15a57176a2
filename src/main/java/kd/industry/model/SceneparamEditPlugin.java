/*
 * Drives an editing form whose entry rows ("entryentity") are sorted into scene groups, which are
 * separate fmm_scenegroup records shown as children of a single "all" node in a tree. The tree is
 * rebuilt in beforeBindData from the groups saved under this bill's id, and a JSON copy of its
 * root is kept in the page cache so that the click, search and callback handlers can read and
 * update it between requests. Each row is filled column by column: config type, then config object
 * (a form entity or a system parameter), then a field picked from a tree of that object's fields,
 * then a default value from a basedata list, a combo list or a yes/no list. Changing an earlier
 * column clears every later one. Dialog results all return through closedCallBack, which tells
 * them apart by action id. Groups are saved as soon as they are made, so the bill gets its id when
 * it is created, a copy clones the source bill's groups, and closing a bill that was never saved
 * deletes its groups.
 */
package kd.industry.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.mftorder.OrderMergeHelper;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.property.ComboItemsEditPlugin;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.IBaseModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.param.impl.ParameterReaderServiceImpl;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.fmm.common.util.ResourceFieldHelper;

/**
 * The plugin listens to the search box, the group tree and the organization F7 field, all wired in
 * registerListener. Apart from the static reader service it holds no fields, so any state that
 * must last between requests (the tree root, search progress, the id of a copy source) lives in
 * the page cache under the keys declared below.
 */
public class SceneparamEditPlugin extends AbstractBillPlugIn implements SearchEnterListener, TreeNodeClickListener, BeforeF7SelectListener {

    /**
     * 用于存储多维树的根节点对象
     */
    private static final String CACHEKEY_ROOT = "root";
    /**
     * 实体对象标识
     */
    private static final String ENTITYOBJECT = "bos_entityobject";
    /**
     * 搜索框输入内容
     */
    private final static String CACHEKEY_OLDSEARCHETEXT = "old_searchtext";
    /**
     * 搜索下标
     */
    private final static String CACHEKEY_SEARCHINDEX = "search_index";
    /**
     * 搜索结果树节点集合
     */
    private final static String CACHEKEY_SEARCHNODES = "search_nodes";
    /**
     * 字段选择界面
     */
    private final static String FORMID_SELECTFIELD = "fmm_billfieldselect";
    /**
     * 字段选择界面传递参数树节点
     */
    private final static String CUSTPARAM_TREENODES = "treenodes";
    /**
     * 生产组织
     */
    private final static String CREATEORG = "createorg";
    /**
     * 选择字段回调
     */
    private final static String CALLBACK_FIELDNAME = "fieldnamecallback";
    /**
     * 基础资料选择返回
     */
    private final static String CALLBACK_DEFAULBASETVALUE = "defaultbsecallback";
    /**
     * 下拉框值返回
     */
    private final static String CALLBACK_DEFAULCOMBTVALUE = "defaultcmbcallback";

    /**
     * Static, so it is shared by every instance and replaced each time the constructor runs. Only
     * getMainEntityType uses it, to turn a system parameter id into the id of its form.
     */
    private static IParameterReaderService readerService = null;

    /**
     * Action id for the system parameter dialog. The JSON map it returns is read for the keys
     * appname, appid, paramname and param.
     */
    private final static String CALLBACK_SELECT_PARAM = "select_param";

    /**
     * Each new plugin instance replaces the shared static readerService with a fresh reader.
     */
    public SceneparamEditPlugin() {
        readerService = new ParameterReaderServiceImpl();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The first three keys are the group toolbar buttons handled in click. The last three are
        // entry columns that are filled through dialogs and are checked in beforeClick before
        // click opens them. The keys must match the switch cases in both methods.
        this.addClickListeners(new String[]{"btnaddnode", "btneditnode", "btnremovenode","configobjname","fieldname","defaultvalue"});
        TreeView treeView = this.getControl("treeview");
        // Clicking a tree node filters the entry rows to that group in treeNodeClick.
        treeView.addTreeNodeClickListener(this);

        Search search = this.getControl("searchap");
        search.addEnterListener(this);
        BasedataEdit paramorg = this.getControl("paramorg");
        // paramorg is the only field with this F7 check. beforeF7Select cancels the pick unless
        // the current row's config type is B.
        paramorg.addBeforeF7SelectListener(this);
    }

    /**
     * Blocks new entry rows until a real group is focused, so that afterDoOperation can assign
     * that group to the row. Before a copy it records the source bill's id.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate source = (FormOperate) e.getSource();
        String operateKey = source.getOperateKey();
        if (StringUtils.equals("newentry", operateKey)) {
            // 先判断当前分组节点是否被选中
            TreeNode root = this.getRoot();
            // With no cached root, rootId is empty, so only an empty focus blocks the operation.
            String rootId = root == null ? "" : root.getId();
            TreeView treeView = this.getControl("treeview");
            TreeView.TreeState treeState = treeView.getTreeState();
            String focusNodeId = treeState.getFocusNodeId();
            // The root node stands for all groups, so a new row needs a concrete group. For
            // example, with root id 123 and focus id 123 the operation is cancelled and a tip asks
            // the user to select a group first.
            if (StringUtils.isEmpty(focusNodeId) || StringUtils.equals(rootId, focusNodeId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择左侧对应分组", "SceneparamEditPlugin_3", "mmc-fmm-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
        }else if (StringUtils.equals("copy", operateKey)) {
            // Kept in the page cache so that afterCopyData can find the groups that belong to the
            // bill being copied.
            getPageCache().put("copyid",this.getModel().getValue("id").toString());
        }
    }

    /**
     * After a row has been added, assigns the focused tree group to it, so rows always start
     * inside the group the user is looking at.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if (StringUtils.equals("newentry", operateKey)) {
            // Right after newentry, the current row index points at the row that was just added.
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            TreeView treeView = this.getControl("treeview");
            TreeView.TreeState treeState = treeView.getTreeState();
            String focusNodeId = treeState.getFocusNodeId();
            // The group is set in init mode and the cell is then refreshed by hand with
            // updateView, so the assignment does not run the per-column change handling.
            this.getModel().beginInit();
            // beforeDoOperation has already rejected an empty focus and the root, so the focus id
            // here is a group id and parseLong reads it as the group's numeric id.
            this.getModel().setValue("scenegroup", Long.parseLong(focusNodeId), currentRowIndex);
            this.getModel().endInit();
            this.getView().updateView("scenegroup",currentRowIndex);
        }
    }

    /**
     * After a copy, clones the source bill's groups under the copy's own id and points each copied
     * row at the clone of its group, so the two bills do not share group records.
     */
    @Override
    public void afterCopyData(EventObject e) {
        // The id comes from the page cache when the copy was started on this page. Otherwise it
        // comes from the copyid custom parameter the form was opened with. With neither, nothing
        // is copied.
        String copyidStr = getPageCache().get("copyid");
        if (StringUtils.isBlank(copyidStr)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            copyidStr = formShowParameter.getCustomParam("copyid");
        }
        if (StringUtils.isBlank(copyidStr)) {
            return;
        }
        // The copy must have its own id before copyGroups reads the id field as the new
        // sceneparamid of the cloned groups.
        setPkValue();
        Map<Object,DynamicObject> groups = copyGroups(Long.parseLong(copyidStr));
        // When the source bill has no groups, the rows are left pointing at their existing group
        // values.
        if (groups.size()<1) {
            return;
        }
        int entryRowCount = this.getModel().getEntryRowCount("entryentity");
        for (int i=0; i<entryRowCount;i++){
            DynamicObject scenParam = (DynamicObject)this.getModel().getValue("scenegroup",i);
            if (scenParam != null){
                // groups is keyed by source group id. For example, a row pointing at source group
                // 501 gets the clone of 501. A row whose group is not among the source bill's
                // groups gets null, because get misses.
                DynamicObject copyGroup = groups.get(scenParam.getPkValue());
                this.getModel().setValue("scenegroup",copyGroup,i);
            }
        }
    }

    /**
     * Left empty. New rows get their group in afterDoOperation instead.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    /**
     * Rebuilds the tree before every bind, so it always reflects the groups currently saved for
     * this bill.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.initTree();
    }

    /**
     * 初始化树
     */
    private void initTree() {

        // 根节点数据
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // A null or 0 id means the bill has no id yet. The root then gets an empty id and no
        // children.
        Object pkValue = dataEntity.getPkValue();

        // 设置树控件属性
        TreeView treeView = this.getControl("treeview");
        // All nodes are removed first, so rebuilding on every bind does not duplicate children.
        treeView.deleteAllNodes();
        treeView.setMulti(false);

        String rootNodeid = "";
        // The root id is the bill id, and loadChildNode uses the same value as each group node's
        // parent id. Handlers compare the focus id with the root id to detect the "all" node.
        if (pkValue != null && !pkValue.equals(0L)) {
            rootNodeid = pkValue.toString();
        }

        String rootNodeName = ResManager.loadKDString("全部","SceneparamEditPlugin_0", "mmc-fmm-formplugin", new Object[0]);
        // The root has an empty parent id and the localized "all" label.
        TreeNode rootNode = new TreeNode("", rootNodeid, rootNodeName);

        // 加载子节点
        List<TreeNode> childListNode = loadChildNode();
        // loadChildNode always returns a list, possibly empty. A bill without groups shows only
        // the root.
        if (childListNode != null) {
            rootNode.setChildren(childListNode);
        }

        rootNode.setIsOpened(true);
        treeView.setRootVisible(true);
        treeView.addNode(rootNode);
        // Caching the root also forgets the last search text, so the next search builds a new
        // match list against the rebuilt tree.
        setRoot(rootNode);
    }

    /**
     * 设置多维树根节点
     * @param treeNode 树根节点
     */
    private void setRoot(TreeNode treeNode) {
        // The search text is removed whenever the tree is rewritten, because the cached match list
        // may no longer match the nodes.
        this.getPageCache().put(CACHEKEY_ROOT, SerializationUtils.toJsonString(treeNode));
        this.getPageCache().remove(CACHEKEY_OLDSEARCHETEXT);
    }

    /**
     * 获取多维树根节点
     * @return 树根节点
     */
    private TreeNode getRoot() {
        // Returns null before initTree has cached anything. Callers then treat the root id as
        // empty.
        String str = this.getPageCache().get(CACHEKEY_ROOT);
        if (StringUtils.isBlank(str)) {
            return null;
        } else {
            return SerializationUtils.fromJsonString(str, TreeNode.class);
        }
    }

    /**
     * 加载多维树子节点
     * @return 子节点列表
     */
    private List<TreeNode> loadChildNode() {
        // Loads this bill's groups with default groups first, then by creation date. Each group
        // becomes a node whose parent is the bill id, whose id is the group id and whose text is
        // the group's name in the current locale.
        List<TreeNode> childNodes = new ArrayList<>(10);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Object pkValue = dataEntity.getPkValue();

        // A bill without an id cannot have saved groups yet, so the tree is just the root.
        if(pkValue == null || pkValue.equals(0L)){
            return childNodes;
        }

        QFilter filter = new QFilter("sceneparamid", "=",pkValue);
        DynamicObject[] sceneGroups = BusinessDataServiceHelper.load("fmm_scenegroup",
                "number,name,isdefault,sceneparamid", filter.toArray(), "isdefault desc,createdate");
        // 场景配置
        for(DynamicObject sceneGroup:sceneGroups){
            childNodes.add(new TreeNode(pkValue.toString(), sceneGroup.getString("id"), sceneGroup.getLocaleString("name").getLocaleValue()));
        }
        return childNodes;
    }
    /**
     * Clones every group of the bill whose id is given, points each clone at the current bill's
     * id, stamps the current user and time as creator and date, and saves the clones at once. It
     * returns a map from each source group id to its clone, which afterCopyData uses to repoint
     * rows.
     */
    private Map<Object,DynamicObject> copyGroups(Object pkValue){
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        CloneUtils cloneUtils = new CloneUtils(true, true);

        // Read after setPkValue has run in afterCopyData, so the copy already has its own id.
        Object newPkValue = getModel().getValue("id"); //所属场景id

        Map<Object,DynamicObject>  copyGroups = new HashMap<>(10);

        QFilter filter = new QFilter("sceneparamid", "=",pkValue);
        // The groups are selected by the source bill's id, not by the copy's id.
        Map<Object, DynamicObject> groupsMap = BusinessDataServiceHelper.loadFromCache("fmm_scenegroup", filter.toArray());
        if (groupsMap !=null && groupsMap.size() > 0){
            for (DynamicObject group : groupsMap.values()){
                DynamicObject clone = (DynamicObject) cloneUtils.clone(group);
                // This links each clone to the new bill, so loadChildNode will find it under the
                // copy.
                clone.set("sceneparamid",newPkValue);
                clone.set("createdate",date);
                clone.set("creater",currUserId);
                copyGroups.put(group.getPkValue(),clone);
            }
        }
        // The clones are saved right away, independent of saving the bill. If the copy is closed
        // unsaved, beforeClosed deletes them again by sceneparamid.
        if (copyGroups.size()>0){
            SaveServiceHelper.save(copyGroups.values().toArray(new DynamicObject[copyGroups.size()]));
        }
        return copyGroups;
    }
    @Override
    public void beforeClick(BeforeClickEvent e) {
        super.beforeClick(e);
        IBaseModel model = (IBaseModel) this.getModel();
        int row = this.getModel().getEntryCurrentRowIndex("entryentity");
        Control source = (Control) e.getSource();
        String evtKey = source.getKey();
        switch (evtKey) {
            case "configobjname":
                // The config type of the current row decides which picker click opens. Without a
                // type there is nothing to pick from.
                String configtype = (String) model.getValue("configtype",row);
                if(StringUtils.isEmpty(configtype)){
                    getView().showTipNotification(ResManager.loadKDString("请先填写配置类型","SceneparamEditPlugin_4", "mmc-fmm-formplugin", new Object[0]));
                    e.setCancel(true);
                }
                break;
            case "fieldname":
                String configObj = (String) model.getValue("configobjname");
                if(StringUtils.isEmpty(configObj)){
                    getView().showTipNotification(ResManager.loadKDString("请先填写配置对象","SceneparamEditPlugin_5", "mmc-fmm-formplugin", new Object[0]));
                    e.setCancel(true);
                }
                break;
            case "defaultvalue":
                Object value = model.getValue("fieldname",row);
                // The default value picker depends on the chosen field's type, so a field must be
                // chosen first.
                if(StringUtils.isBlank(value)){
                    getView().showTipNotification(ResManager.loadKDString("请先填写字段名称","SceneparamEditPlugin_6", "mmc-fmm-formplugin", new Object[0]));
                    e.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        Object source = e.getSource();
        // The row is the current entry row, since paramorg is an entry column.
        int row = this.getModel().getEntryCurrentRowIndex("entryentity");
        if (source instanceof OrgEdit) {
            OrgEdit orgEdit = (OrgEdit) source;
            String key = orgEdit.getKey();
            if(StringUtils.equals(key,"paramorg")){
                String configType = (String) this.getModel().getValue("configtype",row);
                if(!StringUtils.equals("B",configType)){
                    e.setCancel(true);
                    return;
                }
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        int row = this.getModel().getEntryCurrentRowIndex("entryentity");
        String key = e.getProperty().getName();
        switch (key) {
            case "configtype":
                // The clears run inside beginInit/endInit, so they are treated as initialization
                // and not as new edits that would trigger more resets.
                this.getModel().beginInit();
                this.getModel().setValue("paramorg",null,row);
                this.getModel().setValue("configobjname",null, row);
                this.getModel().setValue("configobjstr",null, row);
                this.getModel().setValue("fieldname",null, row);
                this.getModel().setValue("fieldtag",null, row);
                this.getModel().setValue("defaultvalue",null, row);
                this.getModel().setValue("defaultvaluetxt",null, row);
                this.getModel().setValue("defaultvaluetxt_tag",null, row);
                this.getModel().endInit();
                // The whole entry is refreshed, because values set in init mode are not pushed to
                // the view one by one.
                this.getView().updateView("entryentity");
                break;
            case "configobjname":
                this.getModel().beginInit();
                // A new config object invalidates its stored key and every field chosen from it.
                this.getModel().setValue("configobjstr",null, row);
                this.getModel().setValue("fieldname",null, row);
                this.getModel().setValue("fieldtag",null, row);
                this.getModel().setValue("defaultvalue",null, row);
                this.getModel().setValue("defaultvaluetxt",null, row);
                this.getModel().setValue("defaultvaluetxt_tag",null, row);
                this.getModel().endInit();
                this.getView().updateView("entryentity");
                break;
            case "fieldname":
                this.getModel().beginInit();
                // The field tag and default value belonged to the old field, so they are cleared
                // together with the field name.
                this.getModel().setValue("fieldtag",null, row);
                this.getModel().setValue("defaultvalue",null, row);
                this.getModel().setValue("defaultvaluetxt",null, row);
                this.getModel().setValue("defaultvaluetxt_tag",null, row);
                this.getModel().endInit();
                this.getView().updateView("entryentity");
                break;
            case "defaultvalue":
                this.getModel().beginInit();
                // Only the text and the stored ids of the default value depend on it. The field
                // itself is kept.
                this.getModel().setValue("defaultvaluetxt",null, row);
                this.getModel().setValue("defaultvaluetxt_tag",null, row);
                this.getModel().endInit();
                this.getView().updateView("entryentity");
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        int row = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Object source = e.getSource();
        if (source instanceof Vector) {
            TreeView treeView = this.getControl("treeview");
            TreeView.TreeState treeState = treeView.getTreeState();
            String focusNodeId = treeState.getFocusNodeId();
            TreeNode root = this.getRoot();
            // The focus id and root id are read once for all three buttons. The root stands for
            // every group, so it cannot be edited or removed.
            String rootId = root == null ? "" : root.getId();
            Vector vector = (Vector) source;
            switch (vector.getKey()) {
                case "btneditnode":
                    // Editing the "all" root does nothing. Any other focused node is opened in
                    // edit mode.
                    if (StringUtils.equals(focusNodeId, rootId)) {
                        return;
                    } else {
                        this.openControlBill(vector.getKey(), dataEntity.getPkValue(), focusNodeId);
                    }
                    break;
                case "btnaddnode":
                    // A new group is always opened under the root id, with the bill id passed as
                    // the owning scene.
                    this.openControlBill(vector.getKey(), dataEntity.getPkValue(), rootId);
                    break;
                case "btnremovenode":
                    // Removing the root is ignored, so deleteNode only ever receives a group id or
                    // an empty focus.
                    if (StringUtils.equals(focusNodeId, rootId)) {
                        return;
                    }
                    deleteNode(treeView, focusNodeId, root);
                    break;
                default:
                break;
            }
        }else if (source instanceof Control){
            Control c = (Control) source;
            // The key is lowercased before matching, so the cases must be written in lower case.
            String key = c.getKey().toLowerCase();
            switch (key){
                case "configobjname":
                    String configtype = (String) this.getModel().getValue("configtype",row);
                    // Type A lists form entities from bos_entityobject with single select. The
                    // chosen row comes back under the configobjname action id.
                    if(StringUtils.equals("A",configtype)){
                        ListShowParameter showListForm = this.createShowListForm("bos_entityobject", false);
                        showListForm.setCloseCallBack(new CloseCallBack(this, "configobjname"));
                        this.getView().showForm(showListForm);
                    }else if(StringUtils.equals("B",configtype)){
                        // Type B opens the system parameter selector. Other types open nothing.
                        showSelectParamForm();
                    }
                    break;
                case "fieldname":
                    // Builds the field tree of the row's config object and opens the field
                    // selection form.
                    billFiledList();
                    break;
                case "defaultvalue":
                    // fieldtag holds the chosen field key. openConstantView returns at once when
                    // it is empty.
                    String fieldTag = (String) this.getModel().getValue("fieldtag",row);
                    openConstantView(fieldTag);
                    break;
                default:
                break;
            }

        }
    }

    /**
     * 删除分组以及配置项
     * @param treeView
     * @param focusNodeId
     * @param root
     */
    private void deleteNode(TreeView treeView, String focusNodeId, TreeNode root) {
        // An empty focus or the id "0" is not a group id, so nothing is deleted.
        if (StringUtils.isEmpty(focusNodeId) || StringUtils.equals(focusNodeId, "0")) {
            return;
        } else {
            long groupId = Long.parseLong(focusNodeId);//分组id
            DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
            Set<DynamicObject> removeEntrys = new HashSet<>(entrys.size());
            Set<Integer> deleEntryIndex = new HashSet<>(entrys.size());//删除行的下标
            for(DynamicObject entry : entrys){
                // A row with no group counts as group 0 and so never matches a real group id.
                Long scenegroupid = entry.get("scenegroup") == null ? 0L:entry.getLong("scenegroup.id");
                if(scenegroupid.equals(groupId)){
                    removeEntrys.add(entry);
                    // seq is 1-based, so seq 3 becomes row index 2. The indexes are kept to remove
                    // the rows from the page model only after the database work has succeeded.
                    deleEntryIndex.add(entry.getInt("seq")-1);
                }
            }

            //删除分组下的配置项并直接删除物理表中的分录，出错时回滚
            try (TXHandle tx = TX.required(this.getClass().getName() + ":delete entry")) {
                // The group's rows are deleted straight from the entry table and the group through
                // the delete operation, inside one transaction, so a failed group delete also
                // undoes the row delete.
                try {
                    if(removeEntrys.size() >0 ){
                        SqlBuilder sql = new SqlBuilder();
                        // appendIn builds a parameterized IN list of the primary keys of the rows
                        // in the group being removed.
                        sql.appendIn("delete from t_fmm_sceneparamentry where fentryid ",removeEntrys.stream().map(k -> k.getPkValue()).collect(Collectors.toList()));
                        // The row delete runs on the scm database route.
                        DB.execute(DBRoute.of("scm"),sql);
                    }
                    OperateOption operateOption = this.getOperateOption();
                    // The group is deleted through the operation service, with the options from
                    // getOperateOption, so that no warnings or confirmation prompts are shown.
                    OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "fmm_scenegroup", new Object[]{groupId}, operateOption);
                    // The tree node is removed from both the view and the cached root only after a
                    // successful delete, and the root is written back so later handlers see the
                    // change.
                    if (operationResult.isSuccess() && root != null) {
                        treeView.deleteNode(focusNodeId);
                        root.deleteChildNode(focusNodeId);
                        this.setRoot(root);
                    }
                    // On failure the transaction is marked for rollback and the collected error
                    // messages are raised as a business exception to the user.
                    if (!operationResult.isSuccess()) {
                        tx.markRollback();
                        String operationResultErrorInfos = OrderMergeHelper.getOperationResultErrorInfos(operationResult);
                        throw new KDBizException(operationResultErrorInfos);
                    }
                    if(removeEntrys.size() >0 ){
                        int[] rowIndexes = deleEntryIndex.stream().mapToInt(Integer::intValue).toArray();
                        // Model rows are removed last, after both deletes have succeeded, so a
                        // rollback leaves the page matching the database.
                        this.getModel().deleteEntryRows("entryentity",rowIndexes);
                    }
                } catch (Exception e1) {
                    // Any exception, including the business exception raised above, marks the
                    // transaction for rollback and is rethrown.
                    tx.markRollback();
                    throw e1;
                }
            }
        }
    }

    /**
     * Opens the group bill modally: add mode for btnaddnode, otherwise edit mode on the given node
     * id. The button key also serves as the callback action id, so closedCallBack knows whether to
     * add a node or rename one.
     */
    private void openControlBill(String opkey, Object pkId, String nodeId) {
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("fmm_scenegroup");
        if (StringUtils.equals("btnaddnode", opkey)) {
            formShowParameter.setStatus(OperationStatus.ADDNEW);
        } else {
            formShowParameter.setStatus(OperationStatus.EDIT);
            formShowParameter.setPkId(nodeId);
        }
        //分组上关联配置项-配置模板
        formShowParameter.setCustomParam("senceparamid", pkId);
        // The dialog is modal, so the focused node cannot change before the edit callback reads
        // it.
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, opkey));
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        if(returnData == null){
            return;
        }
        // Entry results go to the row that was current when the dialog opened, because the dialogs
        // are modal.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Object billID = dataEntity.getPkValue();
        TreeView treeView = this.getControl("treeview");
        TreeView.TreeState treeState = treeView.getTreeState();
        String focusNodeId = treeState.getFocusNodeId();
        String actionId = e.getActionId();
        if (StringUtils.equals("btnaddnode", actionId)) {
            // The new group is added under the root, with the bill id as parent, in both the view
            // and the cached root, and the root is then written back.
            TreeNode root = this.getRoot();
            if(root == null){
                return;
            }
            DynamicObject group = (DynamicObject) returnData;
            // The node id is the saved group's key and its text is the group's name in the current
            // locale, matching the nodes built by loadChildNode.
            TreeNode newChildNode = new TreeNode(billID.toString(), group.getPkValue().toString(), group.getLocaleString("name").getLocaleValue());
            root.addChild(newChildNode);
            treeView.addNode(newChildNode);
            this.setRoot(root);
        } else if (StringUtils.equals("btneditnode", actionId)) {
            DynamicObject group = (DynamicObject) returnData;
            TreeNode root = this.getRoot();
            if (root == null) {
                return;
            }
            // The edit dialog was opened on the focused node, so the focus id finds the node to
            // rename.
            TreeNode childPathNode = root.getTreeNode(focusNodeId);
            if (childPathNode != null) {
                childPathNode.setText(group.getLocaleString("name").getLocaleValue());
            }
            treeView.updateNode(childPathNode);
            // The renamed text is written back into the cached root so a later search finds the
            // new name.
            this.setRoot(root);
        }else if(StringUtils.equals("configobjname",actionId)){
            // Only the first selected entity is used. Its name is shown in configobjname and its
            // primary key is stored in configobjstr, which later steps resolve to a type.
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection)returnData;
                if (listSelectedRows.size() > 0) {
                    ListSelectedRow listSelectedRow = listSelectedRows.get(0);
                    this.getModel().setValue("configobjname",listSelectedRow.getName(), currentRowIndex);
                    this.getModel().setValue("configobjstr",listSelectedRow.getPrimaryKeyValue(), currentRowIndex);
                    this.getView().updateView("entryentity");
                }
            }
        }else if(StringUtils.equals("fieldnamecallback",actionId)){
            // The key returned by the field selection form is turned into a dotted caption. For
            // example, a head field gives the head label followed by the field's display name. The
            // raw key is kept in fieldtag.
            String fieldId = (String)returnData;
            MainEntityType srcbillMainType = this.getMainEntityType("configobjstr");
            Map<String, Object> fieldMap = buildPropFullCaption(srcbillMainType, fieldId);
            this.getModel().setValue("fieldname",fieldMap.get("fieldCaption"), currentRowIndex);
            this.getModel().setValue("fieldtag",fieldId, currentRowIndex);
            this.getView().updateView("entryentity");
        }else if(StringUtils.equals("defaultbsecallback",actionId)){
            // Both single and multi basedata picks land here. An empty selection leaves the row
            // unchanged.
            if (returnData instanceof ListSelectedRowCollection) {
                if (StringUtils.isBlank(returnData) || ((ListSelectedRowCollection)returnData).size()==0) {
                    return;
                }
                receiveConstantData((ListSelectedRowCollection)returnData);
            }
        }else if(StringUtils.equals("defaultcmbcallback",actionId)){
            // The combo and boolean dialogs return a CRFormula JSON. Its description is shown as
            // the default value, and its expression is stored in defaultvaluetxt_tag.
            String formulaJson = (String) returnData;
            if (StringUtils.isEmpty(formulaJson)) {
                return;
            }
            CRFormula formula = SerializationUtils.fromJsonString(formulaJson, CRFormula.class);
            this.getModel().setValue("defaultvalue",formula.getExprDesc(), currentRowIndex);
            this.getModel().setValue("defaultvaluetxt",formula.getExprDesc(), currentRowIndex);
            this.getModel().setValue("defaultvaluetxt_tag",formula.getExpression(), currentRowIndex);
        }else if(StringUtils.equals("select_param",actionId)){
            // The parameter dialog returns app and parameter names and ids together, so object and
            // field are filled in one step. The default value is cleared because it belonged to
            // the old field.
            Map<String,String> paramsMap = (Map<String,String>) SerializationUtils.fromJsonString(returnData.toString(), Map.class);
            this.getModel().beginInit();
            this.getModel().setValue("configobjname",paramsMap.get("appname"), currentRowIndex);
            this.getModel().setValue("configobjstr",paramsMap.get("appid"), currentRowIndex);
            this.getModel().setValue("fieldname",paramsMap.get("paramname"), currentRowIndex);
            this.getModel().setValue("fieldtag",paramsMap.get("param"), currentRowIndex);
            this.getModel().setValue("defaultvalue",null, currentRowIndex);
            this.getModel().setValue("defaultvaluetxt",null, currentRowIndex);
            this.getModel().setValue("defaultvaluetxt_tag",null, currentRowIndex);
            this.getModel().endInit();
            // updateCache is called because the values were set in init mode.
            this.getModel().updateCache();
            this.getView().updateView("entryentity");
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Object billID = dataEntity.getPkValue();
        //判断该单据是否是新增状态
        boolean exists = QueryServiceHelper.exists(dataEntity.getDataEntityType().getName(), billID);
        //如果当前是新增没有保存状态，则关闭界面时删除已经保存在后台的主键
        if (!exists) {
            // The delete matches on sceneparamid, which covers groups added in the dialog and
            // groups cloned by copyGroups.
            QFilter filter = new QFilter("sceneparamid", "=", billID);
            DeleteServiceHelper.delete("fmm_scenegroup", filter.toArray());

        }
    }
    /**
     * Options for the group delete: skip warnings, skip interactive confirmations, and validate
     * strictly. All values are passed as the string "true".
     */
    private OperateOption getOperateOption(){
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ignorewarn", String.valueOf(true));
        operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        operateOption.setVariableValue("strictvalidation", String.valueOf(true));
        return operateOption;
    }
    public void createNewData(BizDataEventArgs e) {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        setPkValue();
    }

    /**
     * Generates a long id from t_fmm_sceneparam only when the id is null or 0. An existing id is
     * kept, so calling it again is harmless.
     */
    private void setPkValue() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Object pkValue = dataEntity.getPkValue();
        if (pkValue == null || pkValue.equals(0L)) {
            long id = DB.genLongId("t_fmm_sceneparam");
            this.getModel().setValue("id", id);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        Object nodeId = e.getNodeId();
        TreeNode root = this.getRoot();
        String rootId = root == null ? "" : root.getId();
        // A null node id does not count as the root, so it goes to the filtering branch.
        if (nodeId != null && StringUtils.equals(nodeId.toString(), rootId)) {
            EntryQueryParam entryQueryParam = new EntryQueryParam();
            this.getModel().filterEntry("entryentity", entryQueryParam);
            this.getView().updateView("entryentity");
        } else {
            EntryQueryParam entryQueryParam = new EntryQueryParam();
            List<EntryFilterItemInfo> filterItems = new ArrayList<>(1);
            //按所选分组过滤分录
            filterItems.add(new EntryFilterItemInfo("scenegroup.id", nodeId, "="));
            entryQueryParam.setFilterItems(filterItems);
            this.getModel().filterEntry("entryentity", entryQueryParam);
            this.getView().updateView("entryentity");
        }

    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String text = searchEnterEvent.getText();
        TreeNode root = this.getRoot();
        if (root == null) {
            return;}

        // A single-node lookup first. If nothing matches at all, the user is told and the cache is
        // left as it was.
        TreeNode resultNode = root.getTreeNodeByText(text, 2);
        if (resultNode==null){
            this.getView().showTipNotification(ResManager.loadKDString("搜索已完成，未找到匹配项。","SceneparamEditPlugin_1", "mmc-fmm-formplugin", new Object[0]));
            return;
        }
        IPageCache pageCache = this.getPageCache();
        String oldSearchText = pageCache.get(CACHEKEY_OLDSEARCHETEXT);
        List treeNodes;
        // Same non-blank text as the previous search: continue with the cached matches and the
        // stored index.
        if (StringUtils.isNotBlank(oldSearchText) && StringUtils.equals(text, oldSearchText)) {
            String cacheNodes = pageCache.get(CACHEKEY_SEARCHNODES);
            treeNodes = SerializationUtils.fromJsonStringToList(cacheNodes, TreeNode.class);
        } else {
            pageCache.put(CACHEKEY_OLDSEARCHETEXT, text);
            pageCache.put(CACHEKEY_SEARCHINDEX, String.valueOf(0));
            treeNodes = root.getTreeNodeListByText(new LinkedList(), text, 2);
            pageCache.put(CACHEKEY_SEARCHNODES, SerializationUtils.toJsonString(treeNodes));
        }

        // If the cached list is empty, the match list is rebuilt and cached again and a not-found
        // tip is shown.
        if (treeNodes.isEmpty()) {
            pageCache.put(CACHEKEY_OLDSEARCHETEXT, text);
            pageCache.put(CACHEKEY_SEARCHINDEX, String.valueOf(0));
            treeNodes = root.getTreeNodeListByText(new LinkedList(), text, 2);
            pageCache.put(CACHEKEY_SEARCHNODES, SerializationUtils.toJsonString(treeNodes));
            this.getView().showTipNotification(ResManager.loadKDString("搜索已完成，未找到匹配项。","SceneparamEditPlugin_1", "mmc-fmm-formplugin", new Object[0]));
        } else {
            TreeView treeView = this.getControl("treeview");
            int searchIndex = Integer.parseInt(pageCache.get(CACHEKEY_SEARCHINDEX));
            // With 3 matches, the first three presses focus matches 0, 1 and 2, leaving index 3.
            // The fourth press shows the finished tip and resets the index to 0, so the fifth
            // press starts over.
            if (searchIndex < treeNodes.size()) {
                // The match's parent is expanded before the match is focused and checked, so the
                // match is visible.
                treeView.showNode(((TreeNode)treeNodes.get(searchIndex)).getParentid());
                treeView.focusNode((TreeNode)treeNodes.get(searchIndex));
                treeView.checkNode((TreeNode)treeNodes.get(searchIndex));
                ++searchIndex;
                pageCache.put(CACHEKEY_SEARCHINDEX, String.valueOf(searchIndex));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("已完成搜索。","SceneparamEditPlugin_2", "mmc-fmm-formplugin", new Object[0]));
                pageCache.put(CACHEKEY_SEARCHINDEX, String.valueOf(0));
            }
        }

    }
    protected ListShowParameter createShowListForm(String entityID, Boolean isMultiSelect) {
        // For bos_entityobject, the list preselects the row's current config object and shows only
        // BaseFormModel entities. For any other entity, the ids saved in defaultvaluetxt_tag are
        // preselected.
        ListShowParameter showListForm = ShowFormHelper.createShowListForm(entityID, isMultiSelect);
        if(StringUtils.equals(ENTITYOBJECT,entityID)){
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            String entityStr = (String) this.getModel().getValue("configobjstr",currentRowIndex);
            if(StringUtils.isNotBlank(entityStr)){
                showListForm.setSelectedRow(entityStr);
            }
            ListFilterParameter filter = new ListFilterParameter();
            // Only entities whose modeltype is BaseFormModel can be picked as config objects.
            filter.setFilter(new QFilter("modeltype", "=", "BaseFormModel"));
            showListForm.setListFilterParameter(filter);

        }else {
            this.setSelectedRows(showListForm);
        }
        return showListForm;
    }
    //打开系统参数对话框
    private void showSelectParamForm(){
        // The current appid and parameter are passed in so the dialog can show the existing
        // choice. The result comes back under select_param.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("fmm_sysparamselect");
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        String objstr = (String) this.getModel().getValue("configobjstr",currentRowIndex);
        String filedTag = (String) this.getModel().getValue("fieldtag",currentRowIndex);
        parameter.setCustomParam("appid",objstr);
        parameter.setCustomParam("param",filedTag);
        parameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_SELECT_PARAM));
        this.getView().showForm(parameter);
    }
    private void setSelectedRows(ListShowParameter para) {
        // defaultvaluetxt_tag holds ids joined by ';'. For example, "101;205" preselects rows 101
        // and 205. Each part must parse as a long, and repeated ids collapse in the Set.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        String ids = (String) this.getModel().getValue("defaultvaluetxt_tag", currentRowIndex);
        if(ids != null && StringUtils.isNotBlank(ids)){
            String[] split = ids.split(";");
            Set<Long> collect = Arrays.stream(split).map(k->Long.parseLong(k)).collect(Collectors.toSet());
            para.setSelectedRows(collect.toArray());
        }
    }
    //查看源单元数据
    private void billFiledList() {
        // Builds the field tree of the row's config object and opens the selector, but only when a
        // row is current.
        int row = this.getModel().getEntryCurrentRowIndex("entryentity");
        // The type comes from configobjstr. For type B it is first mapped through the parameter's
        // form id.
        MainEntityType srcbillMainType = this.getMainEntityType("configobjstr");
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(srcbillMainType);
        // The primary key is offered as a field, and fields without a column alias are left out.
        parameter.setIncludePKField(true);
        parameter.setOnlyPhysicsField(true);
        if(row>-1){
            TreeNode srcBillNode = this.buildBillTreeNodes(parameter);
            String nodesJson = SerializationUtils.toJsonString(srcBillNode);
            showBillFieldForm(nodesJson, CALLBACK_FIELDNAME);
        }
    }
    private void showBillFieldForm(String nodesJson, String actionId) {
        // Sends the tree as JSON, because custom parameters travel to the client as plain values.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID_SELECTFIELD);
        showParameter.getCustomParams().put(CUSTPARAM_TREENODES, nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }
    private TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
        // Builds a tree for the selection form: a root node for the bill, entity nodes below it
        // and field nodes below those. The result depends on the other rows of the bill.
        MainEntityType mainType = parameter.getMainType();
        TreeNode billNode = new TreeNode("", mainType.getName(), mainType.getDisplayName().toString());
        billNode.setIsOpened(true);
        List<TreeNode> fldNodes = buildFldTreeNodes(parameter);
        //过滤已存在字段
        Set<String> fieldsSet = this.getExistsFields();
        if(!fieldsSet.isEmpty()){
            this.removeFields(fldNodes,fieldsSet);
        }
        Map<String, TreeNode> nodeMap = new HashMap(16);
        // The first pass indexes the nodes by id. The second pass attaches each node to its
        // parent.
        Iterator nodeIterator = fldNodes.iterator();

        TreeNode node;
        while(nodeIterator.hasNext()) {
            node = (TreeNode)nodeIterator.next();
            nodeMap.put(node.getId(), node);
        }

        nodeIterator = fldNodes.iterator();

        while(nodeIterator.hasNext()) {
            node = (TreeNode)nodeIterator.next();
            TreeNode parentNode = nodeMap.get(node.getParentid());
            // A node whose parent is not in the list, such as an entity node whose parent is the
            // bill name, is attached to the bill root and its parent id is reset to the root's id.
            if (parentNode == null) {
                node.setParentid(billNode.getId());
                billNode.addChild(node);
            } else {
                parentNode.addChild(node);
            }
        }

        return billNode;
    }
    private Set<String> getExistsFields(){
        // Collects the field tags of every row whose config object matches the current row's
        // object. Rows for other objects may reuse the same field keys.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        String currentConfigObj = (String) this.getModel().getValue("configobjstr", currentRowIndex);

        DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity("entryentity");
        Set<String> fieldsSet = new HashSet<>(entryEntitys.size());
        for (DynamicObject entryEntity : entryEntitys) {
            String loopConfigObj = entryEntity.getString("configobjstr");
            if (StringUtils.equals(loopConfigObj, currentConfigObj)) {
                fieldsSet.add(entryEntity.getString("fieldtag"));
            }
        }

        return fieldsSet;
    }
    private void removeFields(List<TreeNode> fldNodes,Set<String> fieldsSet ){
        // Removes field nodes whose id equals a stored field tag, through the iterator so the list
        // can shrink while it is walked.
        Iterator<TreeNode> treeNodeIterator = fldNodes.iterator();

        while(treeNodeIterator.hasNext()) {
            TreeNode treeNode = treeNodeIterator.next();
            if (fieldsSet.contains(treeNode.getId())) {
                treeNodeIterator.remove();
            }
        }
    }
    /**
     * Returns a flat list in which each entity node is followed by its field nodes. An entity that
     * yields no field node is left out entirely. Parent links are resolved later by
     * buildBillTreeNodes.
     */
    public static List<TreeNode> buildFldTreeNodes(BillTreeBuildParameter parameter) {
        List<TreeNode> nodes = new ArrayList<>(10);
        MainEntityType mainType = parameter.getMainType();
        HashSet<String> selectedEntity = new HashSet(10);

        selectedEntity.addAll(parameter.getSelectedEntity());
        // An empty selection means all entities of the type count as selected.
        if (selectedEntity.size() == 0) {
            for (String entityKey : mainType.getAllEntities().keySet()) {
                selectedEntity.add(entityKey);
            }
        }

        for (Map.Entry<String, EntityType> entry : mainType.getAllEntities().entrySet()) {
            EntityType entityType = entry.getValue();
            // Entities that are not link entries are always included. A link entry entity is
            // included only when it is in selectedEntity.
            if (selectedEntity.contains(entry.getKey()) || !(entityType instanceof LinkEntryType)) {
                String entityNodeId = entityType.getName();
                String entityNodeName = "";
                boolean isHead = false;
                // The head entity gets the fixed id "billhead" and a localized head label.
                // findPropertys treats "billhead" as the primary key.
                if (entityType instanceof MainEntityType) {
                    entityNodeName = ResManager.loadKDString("单据头", "BaseconfigdefEditPlugin_7", "mmc-fmm-formplugin", new Object[0]);
                    entityNodeId = "billhead";
                    isHead = true;
                } else if (entityType.getDisplayName() != null) {
                    entityNodeName = entityType.getDisplayName().toString();
                }

                TreeNode entityNode = new TreeNode(mainType.getName(), entityNodeId, entityNodeName);
                entityNode.setIsOpened(true);
                List<TreeNode> entityFldNodes = new ArrayList<>(10);

                for (IDataEntityProperty property : entityType.getFields().values()) {
                    // When only physical fields are wanted, properties with a blank alias are
                    // skipped.
                    if (parameter.isOnlyPhysicsField() && StringUtils.isBlank(property.getAlias())) {
                        // 过滤虚字段
                        continue;
                    }
                    TreeNode fldNode = null;
                    // Head fields get an empty prefix. Entry fields get the entity's extend name
                    // as prefix.
                    if (isHead) {
                        fldNode = ResourceFieldHelper.BuildFldTreeNode(property, parameter.getMatchedProperty(), parameter.getMatchedClassType(), entityNode, "", parameter.isDynamicText());
                    } else {
                        fldNode = ResourceFieldHelper.BuildFldTreeNode(property, parameter.getMatchedProperty(), parameter.getMatchedClassType(), entityNode, entityType.getExtendName(), parameter.isDynamicText());
                    }

                    // Properties for which the helper returns no node are skipped.
                    if (fldNode != null) {
                        entityFldNodes.add(fldNode);
                    }
                }

                if (entityFldNodes.size() > 0) {
                    nodes.add(entityNode);
                    nodes.addAll(entityFldNodes);
                }
            }
        }

        return nodes;
    }


    private MainEntityType getMainEntityType(String entityname) {
        // Reads the entity key from the given column of the current row. For type B that key is a
        // parameter id, and the reader turns it into the form id of that parameter.
        final int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        String entityKey = (String) this.getModel().getValue(entityname, currentRowIndex);
        String configType = (String)this.getModel().getValue("configtype");
        if(StringUtils.equals("B",configType)){
            ParamPublishObject parameterObject  = readerService.getParameterObject(null, entityKey);
            entityKey = parameterObject.getFormId();
        }
        // A blank key returns null. openConstantView checks for this; billFiledList passes the
        // result straight into BillTreeBuildParameter.
        if (StringUtils.isNotBlank(entityKey)) {
            return MetadataServiceHelper.getDataEntityType(entityKey);
        }
        return null;

    }
    /**
     * 根据键获取键对应实体属性的完整名，如果不存在则返回默认字符串
     */
    public static Map<String, Object> buildPropFullCaption(EntityType mainType, String fullPropName) {
        // Builds a dotted caption for a field key. If the first resolved property sits on the main
        // entity, the caption starts with the head label, followed by one caption per path
        // segment. For example, a head field "billno" gives the head label, then ".", then its
        // display name.
        List<String> captions = new ArrayList<>(10);
        Map<String, Object> resultMap = new HashMap<>(16);
        IDataEntityProperty property = null;
        Map<String, IDataEntityProperty> props = findPropertys(mainType, fullPropName);
        // Takes the property of the first path segment, which is null when findPropertys could not
        // resolve it.
        IDataEntityProperty firstProp = props.entrySet().iterator().next().getValue();
        if (firstProp != null) {
            IDataEntityType parentType;
            // For an entry property the item type is tested, so an entry field never gets the head
            // label.
            if (firstProp instanceof EntryProp) {
                parentType = ((EntryProp) firstProp).getItemType();
            } else {
                parentType = firstProp.getParent();
            }

            if (parentType instanceof MainEntityType) {
                captions.add(ResManager.loadKDString("单据头", "BaseconfigdefEditPlugin_7", "mmc-fmm-formplugin", new Object[0]));
            }
        }

        LocaleString displayCaption;
        for (Map.Entry<String, IDataEntityProperty> item : props.entrySet()) {
            // An unresolved segment uses its raw key as caption, so the caption is never shorter
            // than the resolved path.
            if (item.getValue() == null) {
                captions.add(item.getKey());
                continue;
            } else {
                property = item.getValue();
            }
            // Only DynamicProperty values supply a display name. Other property kinds, or a
            // missing display name, fall back to the key.
            if (property instanceof DynamicProperty) {
                displayCaption = property.getDisplayName();
                captions.add(displayCaption == null ? item.getKey() : displayCaption.toString());
            } else {
                captions.add(item.getKey());
            }
        }
        // The result holds the joined caption and the last resolved property, which is null when
        // no segment resolved.
        resultMap.put("fieldCaption", StringUtils.join(captions.toArray(), "."));
        resultMap.put("fieldproperty", property);
        return resultMap;
    }
    public static Map<String, IDataEntityProperty> findPropertys(EntityType mainType, String fullPropName) {
        // Splits a dotted field key into an ordered map from segment to property. It follows at
        // most a head or entry property, then a field of that entry, then a basedata property,
        // then one nested basedata property. The type's own name or "billhead" maps to the primary
        // key.
        Map<String, IDataEntityProperty> props = new LinkedHashMap<>(10);
        if (!mainType.getName().equalsIgnoreCase(fullPropName) && !"billhead".equalsIgnoreCase(fullPropName)) {
            IDataEntityProperty prop = null;
            String[] keys = fullPropName.split("\\.");
            String key1 = null;
            int index = 0;

            boolean flag = false;
            for (int i = 0; i < keys.length; ++i) {
                // The first segment that differs from the type's extend name becomes key1. For
                // example, "entry.qty", where "entry" is not the extend name, gives key1 "entry"
                // and index 0.
                if (!flag && !keys[i].equals(mainType.getExtendName())) {
                    key1 = keys[i];
                    index = i;
                    flag = true;
                }
            }

            int nextKeyIndex = index + 1;
            String key2;
            // A single segment is looked up directly and recorded even when it is not found, with
            // a null value.
            if (keys.length == 1) {
                prop = mainType.findProperty(key1);
                if (prop != null) {
                    props.put(key1, prop);
                } else {
                    props.put(key1, null);
                }
            } else if (keys.length > 1) {
                prop = mainType.findProperty(key1);
                if (prop == null) {
                    // If the first segment is unknown, the whole key is recorded with null, and
                    // buildPropFullCaption then shows it unchanged.
                    props.put(fullPropName, null);
                } else {
                    //处理基础属性取名称字段如sal_customersuppiler.sal_customer.number
                    props.put(key1, prop);
                    key2 = keys[nextKeyIndex];
                    // For an entry, the next segment is tried as a plain name and then as
                    // "entry.field". The index then moves past it whether or not it was found.
                    if (prop instanceof EntryProp) {
                        prop = mainType.findProperty(key2);
                        if (prop == null) {
                            prop = mainType.findProperty(key1 + "." + key2);
                        }

                        ++nextKeyIndex;
                        if (prop != null) {
                            props.put(key2, prop);
                        }
                    }

                    // If the current property is basedata and segments remain, the next one is
                    // looked up on the basedata's own type. A name equal to that type's key
                    // resolves to its primary key.
                    if (prop instanceof BasedataProp && keys.length > nextKeyIndex) {
                        key2 = keys[nextKeyIndex];
                        ++nextKeyIndex;
                        BasedataProp bdProp1 = (BasedataProp)prop;
                        MainEntityType baseEntityType1 = (MainEntityType)bdProp1.getComplexType();
                        IDataEntityProperty primaryKey;
                        if (baseEntityType1.getPrimaryKey().getName().equals(key2)) {
                            primaryKey = baseEntityType1.getPrimaryKey();
                        } else {
                            primaryKey = baseEntityType1.findProperty(key2);
                        }

                        if (primaryKey != null) {
                            props.put(key2, primaryKey);
                        }

                        // One more nested basedata level is followed in the same way. Segments
                        // beyond that are not resolved.
                        if (primaryKey instanceof BasedataProp && keys.length > nextKeyIndex) {
                            String key3 = keys[nextKeyIndex];
                            ++nextKeyIndex;
                            BasedataProp bdProp2 = (BasedataProp)primaryKey;
                            MainEntityType baseEntityType2 = (MainEntityType)bdProp2.getComplexType();
                            IDataEntityProperty primaryKey1;
                            if (baseEntityType2.getPrimaryKey().getName().equals(key3)) {
                                primaryKey1 = baseEntityType2.getPrimaryKey();
                            } else {
                                primaryKey1 = baseEntityType2.findProperty(key3);
                            }

                            if (primaryKey1 != null) {
                                props.put(key3, primaryKey1);
                            }
                        }
                    }
                }
            }

            return props;
        } else {
            // The type's own name or "billhead" stands for the whole record, so it maps to the
            // primary key.
            props.put(fullPropName, mainType.getPrimaryKey());
            return props;
        }
    }
    /**
     * 打开常量设置视图，用来设定字段所对应的值
     * @param targetPropName 字段名称
     */
    private void openConstantView(String targetPropName) {
        // With no field chosen there is nothing to pick a value for.
        if (StringUtils.isEmpty(targetPropName)) {
            return;
        }

        // The config object's type must resolve, or the field cannot be looked up.
        MainEntityType destMainType = getMainEntityType("configobjstr");
        if (destMainType == null) {
            return;
        }

        // Only the last segment is used, so "entry.material" becomes "material", which is then
        // looked up by name on the whole type.
        if (targetPropName.contains(".")) {
            String[] field = targetPropName.split("[.]");
            targetPropName = field[field.length - 1];
        }

        IDataEntityProperty targetProperty = destMainType.findProperty(targetPropName);
        // Basedata fields open that basedata's F7 list. A blank base entity id or a base entity
        // without a designed list form shows a tip instead.
        if (targetProperty instanceof BasedataProp) {
            BasedataProp prop = (BasedataProp)targetProperty;
            ListShowParameter para=null;
            if (prop != null) {
                String baseEntityId = prop.getBaseEntityId();
                if(StringUtils.isBlank(baseEntityId)) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择多类别基础资料类型。","BaseconfigdefEditPlugin_2", "mmc-fmm-formplugin", new Object[0]));
                    return;
                }else if(FormMetadataCache.getListFormConfig(baseEntityId) == null){
                    getView().showTipNotification(ResManager.loadKDString("当前基础资料未设计F7列表。","BaseconfigdefEditPlugin_3", "mmc-fmm-formplugin", new Object[0]));
                    return;
                }
                // The createorg field allows several rows to be picked. Other single basedata
                // fields allow one.
                if(StringUtils.equals(targetPropName,CREATEORG)){
                    para = this.createShowListForm(baseEntityId, true);
                }else{
                    para = this.createShowListForm(baseEntityId, false);
                }
            }
            if(para==null){
                return;
            }
            para.setCloseCallBack(new CloseCallBack(this, CALLBACK_DEFAULBASETVALUE));
            this.getView().showForm(para);
        } else if (targetProperty instanceof MulBasedataProp) {
            MulBasedataProp prop = (MulBasedataProp)targetProperty;
            ListShowParameter para=null;
            if (prop != null) {
                String baseEntityId = prop.getBaseEntityId();
                if(StringUtils.isBlank(baseEntityId)) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择多类别基础资料类型。","BaseconfigdefEditPlugin_2", "mmc-fmm-formplugin", new Object[0]));
                    return;
                }else if(FormMetadataCache.getListFormConfig(baseEntityId) == null
                        ){
                    getView().showTipNotification(ResManager.loadKDString("当前基础资料未设计F7列表。","BaseconfigdefEditPlugin_3", "mmc-fmm-formplugin", new Object[0]));
                    return;
                }
                para = this.createShowListForm(baseEntityId, true);
            }
            if(para==null){
                return;
            }
            para.setCloseCallBack(new CloseCallBack(this, CALLBACK_DEFAULBASETVALUE));
            this.getView().showForm(para);
        } else if (targetProperty instanceof ComboProp) {
            // Combo fields show their own items and boolean fields show a yes/no pair, both in the
            // same constant view. Results return under defaultcmbcallback. Fields of any other
            // type open nothing.
            this.showComboForm((ComboProp)targetProperty, CALLBACK_DEFAULCOMBTVALUE);
        } else if (targetProperty instanceof BooleanProp) {
            this.showBooleanForm(CALLBACK_DEFAULCOMBTVALUE);
        }
    }

    /**
     * 组合数据实体，用于序列化字段下拉方案
     */
    public static class ComboToJsonSerializer {
        /**
         * Items to serialize. The annotation on the getter tells the serializer the element type
         * of the list.
         */
        private List<ValueMapItem> items = new ArrayList<>(10);

        public ComboToJsonSerializer() {
        }

        @CollectionPropertyAttribute(
                collectionItemPropertyType = ValueMapItem.class
        )
        public List<ValueMapItem> getItems() {
            return this.items;
        }

        public void setItems(List<ValueMapItem> items) {
            this.items = items;
        }
    }

    private void showComboForm(ComboProp comboProp, String sourceCtrlKey) {
        // Opens the constant view modally with the field's combo items, serialized, under the
        // comboProp parameter. The given key becomes the callback action id.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("msplan_constantview");
        showParameter.getCustomParams().put("comboProp", this.getComboItems(comboProp));
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    private void showBooleanForm(String sourceCtrlKey) {
        // Uses the same view and parameter name as showComboForm, so the view handles a boolean as
        // a two-item combo.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("msplan_constantview");
        showParameter.getCustomParams().put("comboProp", this.getBooleanItems());
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    private Object getComboItems(ComboProp comboProp) {
        // The field's own combo items are passed through the same serialization as the boolean
        // pair.
        List<ValueMapItem> items = comboProp.getComboItems();
        return this.getItems(items);
    }

    private Object getBooleanItems() {
        // A boolean is offered as the items "0" (no) and "1" (yes), with empty first arguments and
        // localized captions.
        List<ValueMapItem> items = new ArrayList<>(2);
        ValueMapItem noItem = new ValueMapItem("", "0", new LocaleString(ResManager.loadKDString("否", "BaseconfigdefEditPlugin_5", "mmc-fmm-formplugin", new Object[0])));
        ValueMapItem yesItem = new ValueMapItem("", "1", new LocaleString(ResManager.loadKDString("是", "BaseconfigdefEditPlugin_6", "mmc-fmm-formplugin", new Object[0])));
        items.add(noItem);
        items.add(yesItem);
        return this.getItems(items);
    }

    private Object getItems(List<ValueMapItem> items) {
        // Serializes the items with a list binder registered for the combo JSON type. The "Items"
        // entry of the resulting map is returned, or the raw list if that entry is absent.
        BaseconfigdefEditPlugin.ComboToJsonSerializer comboJson = new BaseconfigdefEditPlugin.ComboToJsonSerializer();
        comboJson.setItems(items);
        List<IDataEntityType> dts = new ArrayList<>(10);
        dts.add(OrmUtils.getDataEntityType(ComboItemsEditPlugin.ComboJsonSerializer.class));
        DcJsonSerializer serializer = new DcJsonSerializer(new ListDcxmlBinder(false, dts));
        Map<String, Object> mapCombo = serializer.serializeToMap(comboJson, null);
        return mapCombo.get("Items") != null ? mapCombo.get("Items") : items;
    }
    private void receiveConstantData(ListSelectedRowCollection returnData) {
        // An empty selection changes nothing.
        if (returnData == null || returnData.size() < 1) {
            return;
        }
        // Names and ids are joined with ';' in selection order. For example, rows (A, 101) and (B,
        // 205) give "A;B" for display and "101;205" for defaultvaluetxt_tag, which setSelectedRows
        // later reads back to preselect them.
        List<String> defaultNames = returnData.stream().map(k -> k.getName()).collect(Collectors.toList());
        List<String> defaultIds = returnData.stream().map(k -> k.getPrimaryKeyValue().toString()).collect(Collectors.toList());
        CRFormula formula = new CRFormula();
        formula.setExprTran(StringUtils.join(defaultNames.toArray(), ";"));
        formula.setExpression(StringUtils.join(defaultIds.toArray(), ";"));

        int row = this.getModel().getEntryCurrentRowIndex("entryentity");
        this.getModel().setValue("defaultvalue",formula.getExprTran(), row);
        this.getModel().setValue("defaultvaluetxt",formula.getExprTran(), row);
        this.getModel().setValue("defaultvaluetxt_tag",formula.getExpression(), row);
    }

}
