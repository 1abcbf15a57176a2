/*
 * Builds and runs a manufacturing BOM tree form. It builds a tree of a BOM and its child BOMs from
 * the bomId and businessOrgId form parameters, colours each node by its BOM's state, and opens the
 * BOM of a clicked node in an embedded child page. Nearly all state passes between events through
 * the page cache: the serialized root tree, per-node flags such as "<nodeId>_hasChild" and entry
 * sequence numbers, the clicked BOM's id, and the ids gathered for allocation. Toolbar items run
 * save, submit, audit and similar operations either on the child page or on every BOM in the tree.
 * Allocation operations are checked in beforeDoOperation, and afterDoOperation then opens the
 * matching form. Two per-user toggles, include lower levels and show only main products, are
 * loaded from and saved to a user settings record, and they shape how the tree is built and
 * expanded.
 */
package kd.mmc.fmm.formplugin.mftbom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.helper.auxpty.AuxptyHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.extplugin.PluginProxy;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.bdctrl.validator.BaseDataAssignQueryPreValidator;
import kd.bos.form.plugin.bdctrl.validator.BaseDataCancelAssignPreValidator;
import kd.bos.form.plugin.bdctrl.validator.TreeBaseDataCancelAssignPreValidator;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.fmm.common.enums.MaterialAttrEnum;
import kd.mmc.fmm.common.util.MMCUtils;
import kd.mmc.fmm.formplugin.mftbom.ext.IMftBomTreeBizExt;
import kd.mmc.fmm.formplugin.mftbom.ext.MftBomTreeBizExtPlugin;

/**
 * 说明: 生产物料清单表单插件
 */
public class MFTBOMTreeListNewPlugin extends AbstractFormPlugin implements SearchEnterListener, TreeNodeClickListener,
		FilterContainerInitListener, AfterSearchClickListener, HyperLinkClickListener, ListRowClickListener,
		AfterBindDataListener {
	/**最大树层级*/
	private static final int MAX_LEVEL = 50;

	private static final String KEY_ENTITY = "billlistap";

	private static final String KEY_ENTRY = "billlistapentry";

	private static final String KEY_TREEVIEW = "treeview";

	private static final String KEY_BAR = "toolbarap";

	private static final String KEY_EDIT = "btnedit";

	private static final String KEY_OPEN = "btnopen";

	private static final String KEY_COLLAPSE = "btncollapse";

	private static final String KEY_ID = "id";

	private static final String KEY_MATERIAL = "material";

	private static final String KEY_MATERIAL_NUMBER = "masterid.number";

	private static final String KEY_MATERIAL_NNAME = "masterid.name";

	private static final String KEY_MATERIAL_ATTR = "materialattr";

	private static final String KEY_VERSION = "version";

	private static final String KEY_AUXPRO = "auxproperty";

	private static final String KEY_CONFIGCODE = "configuredcode";

	private static final String KEY_CREATEORG = "createorg";

	private static final String KEY_REPLACENO = "replaceno";

	private static final String KEY_TYPE = "type";

	private static final String KEY_BOMENTRY = "entry";

	private static final String KEY_ENTYRMATERIAL = "entrymaterial";

	private static final String KEY_ENTYRVERSION = "entryversion";

	private static final String KEY_ENTRYAUXPRO = "entryauxproperty";

	private static final String KEY_ENTRYCONFIGCODE = "entryconfiguredcode";

	private static final String KEY_SEARCH = "searchap";
	//是否包含下级
	private static final String ISCONTAINLOWER = "iscontainlower";

	/**
	 * Model field for the show-only-main-products toggle; when it is true, loadChildNode skips
	 * entries whose material is not flagged ismainproduct.
	 */
	private static final String ISCONTAINLOWER1 = "iscontainlower1";

	private static final String BOM_NUMBER = "pdm_mftbom";

	private static final String CONTROL_FORMID = "pdm_tree_bomcontrol";

	/**
	 * Page cache key for the JSON map of field keys to visibility returned by the control settings
	 * form; when it is blank, node names fall back to number[name].
	 */
	private static final String CACHEKEY_CONTROL = "control";

	/**
	 * Page cache key holding the whole tree as JSON; setRoot writes it after each build, and
	 * clicks, search and batch operations read it back.
	 */
	private static final String CACHEKEY_ROOT = "root";

	private static final String CACHEKEY_NODEQFILTER = "nodefilter";

	private static final String CACHEKEY_QUERYQFILTER = "queryfilter";

	private static final String CACHEKEY_OLDSEARCHETEXT = "old_searchtext";

	private static final String CACHEKEY_SEARCHINDEX = "search_index";

	private static final String CACHEKEY_SEARCHNODES = "search_nodes";

	/**
	 * Counter appended to node ids so that the same material or BOM can appear at several places
	 * in the tree under distinct ids; getRealId strips it off again.
	 */
	private int count = 0;

	private static final String TBL_ASSIGN = "tblassign";

	private static final String BOM_ASSIGN = "fmm_bom_assign_new";

	private static final String EntityNumber = "pdm_mftbom";

	private static final String BTN_BD_UN_ASSIGN = "btn_bd_unassign";
	//分配查询_按数据
	private static final String TBLASSIGN_SEARCH = "tblassign_search";
	//反分配查询_按数据
	private static final String TBLUNASSIGN_SEARCH = "tblunassign_search";
	//分配查询_按组织
	private static final String TBLASSIGN_SEARCHORG = "tblassign_searchorg";
	//记住按钮的标识
	private static final String BTN_REMENBER = "fmm_userbtnset";
	/**
	 * Control strategy reported by the last validator run in checkAssignDatas during
	 * beforeDoOperation; afterDoOperation and showAssignQueryForm read it later, so it only holds
	 * a value once such a check has run.
	 */
	private String assignQueryCtrlStrategy;
	private final String algoKey = this.getClass().getName();
	/**
	 * Operation keys that btnOperate allows only when the use organisation equals the create
	 * organisation of the BOM shown in the child page.
	 */
	private static final String[] rights = new String[]{"unsubmit", "unaudit", "disable", "enable", "submit", "audit"};

	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		// Clicks on the edit, expand and collapse buttons reach click(EventObject), and toolbar
		// items reach itemClick.
		addClickListeners(KEY_EDIT, KEY_OPEN, KEY_COLLAPSE);
		super.registerListener(eventObject);
		addItemClickListeners(KEY_BAR);
		// Node clicks drive treeNodeClick, and Enter in the search box drives search, which steps
		// through the matching nodes.
		TreeView treeView = this.getControl(KEY_TREEVIEW);
		treeView.addTreeNodeClickListener(this);
		Search search = this.getControl(KEY_SEARCH);
		search.addEnterListener(this);
		addItemClickListeners(KEY_BAR);
	}

	/**
	 * 是否包含下级
	 * @param e
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Any model property change rebuilds the tree from scratch; initTree reads both toggles
		// from the model, so the new tree already reflects the changed value.
		super.propertyChanged( e );
		TreeView treeView = this.getControl(KEY_TREEVIEW);
		treeView.deleteAllNodes();
		// 重新加载树形界面
		initTree();
		//获取当前操作用户ID
		Long userId= RequestContext.get().getCurrUserId();
		Boolean isContainLow = (Boolean) getModel().getValue(ISCONTAINLOWER) ;
		//是否只显示可供货
		Boolean isMainPro = (Boolean) getModel().getValue(ISCONTAINLOWER1);
		// Both toggles are then saved to the current user's settings record, so beforeBindData
		// restores them the next time the form opens; the record is expected to exist because
		// beforeBindData creates it.
		QFilter qFilter = new QFilter( "userid", "=",userId);
		DynamicObject userBtnSet = BusinessDataServiceHelper.loadSingle( BTN_REMENBER, "iscontlow,ismainpro", qFilter.toArray() );
		userBtnSet.set( "ismainpro", isMainPro );
		userBtnSet.set( "iscontlow", isContainLow );
		SaveServiceHelper.update( userBtnSet );

	}

	/**
	 * 插件初始化树形界面
	 * @param eventObject
	 */
	@Override
	public void beforeBindData(EventObject eventObject) {
		super.beforeBindData(eventObject);
		// isFirst lets initTree expand the whole tree once, on the first build when include lower
		// levels is on; initTree sets it to false afterwards.
		getView().getPageCache().put("isFirst", "true");
		//获取当前用户id
		Long userId = RequestContext.get().getCurrUserId();
		//查询数据库
		DynamicObject userBtnSet = QueryServiceHelper.queryOne( BTN_REMENBER, "userid,ismainpro,iscontlow", new QFilter[]{
				new QFilter("userid", "=", userId) } );
		//根据是否存在对应数据来进行相应操作
		if (userBtnSet == null){
			// On the user's first visit, a settings record is saved with show only main products
			// off and include lower levels on; the model is not set here, so it keeps its own
			// defaults for this opening.
			DynamicObject newUserBtnSet= BusinessDataServiceHelper.newDynamicObject( BTN_REMENBER );
			newUserBtnSet.set( "userid",userId );
			newUserBtnSet.set( "ismainpro",false );
			newUserBtnSet.set( "iscontlow",true );
			SaveServiceHelper.save( new DynamicObject[]{newUserBtnSet} );
		}else {
			Boolean ismainproduct = userBtnSet.getBoolean( "ismainpro" );
			Boolean iscontainlower = userBtnSet.getBoolean( "iscontlow" );
			//设置是否只显示可供货
			getModel().setValue(ISCONTAINLOWER1,ismainproduct );
			//设置是否包含下级
			getModel().setValue( ISCONTAINLOWER,iscontainlower );

		}
		initTree();

		// initTree stores String.valueOf(bomId), which is the text "null" when no bomId parameter
		// was passed, so both that literal and a real null are rejected before the root BOM is
		// shown.
		String parentBomId = getView().getPageCache().get("parentBomId");

		if (!"null".equalsIgnoreCase(parentBomId) && parentBomId != null) {
			// Marks the node as having children, so showChildPage opens the root BOM by its
			// primary key rather than as an empty bill.
			getPageCache().put("nowNodeHasChild", "true");
			showChildPage(parentBomId, null);
			return;
		}
	}

	/**
	 * 树形结构的初始化
	 */
	@SuppressWarnings({"unchecked"})
	private void initTree() {
		// Builds the tree for the bomId form parameter. It loads the root BOM limited to BOMs
		// usable by businessOrgId, attaches child nodes recursively through loadChildNode,
		// recolours every node from one batch query, then adds the root to the tree view and
		// caches it. Callers delete the existing nodes first.
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object bomId = formShowParameter.getCustomParam("bomId");
		String businessOrg = (String) formShowParameter.getCustomParam("businessOrgId");
		// nowUseOrg and parentBomId are cached before the early returns below, so btnOperate and
		// beforeBindData can read them even when no tree is built; businessOrgId must be a numeric
		// string, or Long.valueOf throws.
		getPageCache().put("nowUseOrg", businessOrg);
		getView().getPageCache().put("parentBomId", String.valueOf(bomId));
		QFilter qFilterUseOrg = BaseDataServiceHelper.getBaseDataFilter(BOM_NUMBER, Long.valueOf(businessOrg));

		if (bomId == null) {
			return;
		}

		TreeView treeView = this.getControl(KEY_TREEVIEW);
		treeView.setMulti(false);
		QFilter qFilter = new QFilter(KEY_ID, "=", bomId);
		DynamicObject bom = BusinessDataServiceHelper.loadSingle(BOM_NUMBER, getSelectFields(), new QFilter[]{qFilter,qFilterUseOrg});
		if (bom == null) {
			return;
		}
		DynamicObject material = bom.getDynamicObject(KEY_MATERIAL);
		if (material == null) {
			return;
		}

		//增加扩展字段的查询
		PluginProxy<IMftBomTreeBizExt> extPlugin = genExtPluginxy();

		String rootNodeName = getNodeName(material);
		// The root node id is the bare BOM id with no suffix, while child ids take the form
		// id_counter; getRealId handles both.
		TreeNode rootNode = new TreeNode("", bomId.toString(), rootNodeName);
		// Starts the recursion with an empty path string; loadChildNode appends each BOM id to it
		// for its loop check.
		List<TreeNode> childListNode = loadChildNode(bom, rootNode.getId(), "", qFilterUseOrg, extPlugin);
		if (childListNode != null) {
			rootNode.setChildren(childListNode);
		}

		//变色逻辑
		List<TreeNode> allTreeNode = new ArrayList<TreeNode>();
		// Flattens the tree down to MAX_LEVEL levels so that every node can be recoloured in one
		// pass.
		rootNode.iterate(MAX_LEVEL, k -> allTreeNode.add(k));

		//树上节点对应的BOMID
		Set<Long> bomIds = new HashSet<>( 16 );
		// Several nodes can share one BOM id when the same sub-BOM is used more than once, so each
		// id maps to a list of nodes.
		Map<Long, List<TreeNode>> bomIdNodeMap = new HashMap<>( 16 );
		//获取所有树节点BOMID
		for (TreeNode t : allTreeNode) {
			String id = t.getId();
			Long realId = getRealId( id );
			bomIds.add( realId );
			List<TreeNode> list = bomIdNodeMap.get( realId );
			if (list == null) {
				list = new ArrayList<>( 16 );
			}
			list.add( t );
			bomIdNodeMap.put( realId, list );
		}
		//批量获取物料清单
		DataSet dataSet = QueryServiceHelper.queryDataSet( this.getClass().getName(), BOM_NUMBER, getBomSelectProperties( extPlugin ),
			new QFilter[]{new QFilter( "id", "in", bomIds )}, null );
		//遍历所有数据进行设置颜色
		for (Row row : dataSet) {
			Long id = row.getLong( "id" );
			String enable = row.getString( "enable" );
			String status = row.getString( "status" );
			boolean isMainProduct = row.getBoolean( "ismainproduct" );
			List<TreeNode> tList = bomIdNodeMap.get( id );

			if (tList == null || tList.isEmpty()) {
				continue;
			}
			for (TreeNode t : tList) {
				// 获取节点下是否存在BOM映射数据
				String hasChildCacheStr = getPageCache().get( t.getId() + "_hasChild" );
				// When the extension returns true it has already set the colour itself, and the
				// default rules below are skipped.
				boolean setResultExt = setNodeColorExt(t, row, hasChildCacheStr, extPlugin);
				if(setResultExt){
					continue;
				}
				// The default colour rules apply in order: no children or no cached flag gives
				// red; disabled (enable "0") gives red; not audited (status other than "C") gives
				// orange; otherwise green. For example, an audited, enabled BOM with loaded
				// children turns green.
				if(null == t.getChildren() || hasChildCacheStr == null){
					//无下级BOM的节点标红
					t.setColor( "#FB2323" );
					continue;
				}
				if ("0".equals( enable )) {
					//红色1
					t.setColor( "#FB2323" );
					continue;
				} else if (!"C".equalsIgnoreCase( status )) {
					//橙色2
					t.setColor( "#FF991C" );
					continue;
				} else if ((t.getChildren() != null && hasChildCacheStr != null) || !isMainProduct) {
					//绿色4
					t.setColor( "#1BA854" );
					continue;
				} else {
					//红色3
					t.setColor( "#FB2323" );
				}
			}
		}
		// Closing the dataset releases the query result.
		dataSet.close();

		//获得当前界面状态
		String isFirst = getView().getPageCache().get("isFirst");
		//首次加载且包含下级时将树全部展开
		if ("true".equalsIgnoreCase(isFirst)){
			// On the first build with include lower levels on, every node is expanded through
			// getAllNodeIdAndExpand; the root is cached first so that later events can find it.
			Boolean iscontainall = (Boolean) getModel().getValue(ISCONTAINLOWER);
			if (iscontainall){
				// 展开根结点
				rootNode.setIsOpened(true);
				// 显示根节点
				treeView.setRootVisible(true);
				//缓存根节点
				setRoot(rootNode);
				getAllNodeIdAndExpand(rootNode);
			}
			// Cleared so that only the first build performs the full expansion.
			getView().getPageCache().put("isFirst","false");
		}
		// 展开根结点
		rootNode.setIsOpened(true);
		// 显示根节点
		treeView.setRootVisible(true);
		// 添加根节点
		treeView.addNode(rootNode);
		//缓存根节点
		setRoot(rootNode);

	}

	/**
	 * 新增一个插件点，允许扩展在bom子节点布局规则
	 * @param childNode 树节点
	 * @param bom BOM对象
	 * @param entryObj 明细对象
	 * @param extPlugin
	 * @return
	 */
	private boolean addBomEntryNodeExt(TreeNode childNode, DynamicObject bom, DynamicObject entryObj, PluginProxy<IMftBomTreeBizExt> extPlugin) {
		// Without an extension, or when it returns nothing, the entry node is kept. Only the first
		// result of the extension call is used, and false keeps the node out of its parent's child
		// list.
		if(null != extPlugin){
			List<Boolean> result = extPlugin.callReplace(iMftBomTreeBizExt ->
					iMftBomTreeBizExt.addBomEntryNodeExt(childNode,bom,entryObj)
			);
			if (result != null && !result.isEmpty()){
				return result.get(0);
			}
		}
		return true;
	}

	/**
	 * 获取bom单据上要查询的字段集合
	 * @param extPlugin
	 * @return
	 */
	private String getBomSelectProperties(PluginProxy<IMftBomTreeBizExt> extPlugin) {
		// Default columns for the colour pass in initTree; ismainproduct is aliased so the row can
		// be read by that name.
		String defSelectProperties = "id,enable,status,material.ismainproduct ismainproduct";
		if(null != extPlugin){
			List<String> result = extPlugin.callReplace(iMftBomTreeBizExt ->
					iMftBomTreeBizExt.getBomSelectPropertiesExt()
			);
			if (result != null && !result.isEmpty()){
				String extField = result.get(0);
				// The extension text is appended as is, so it must start with its own comma; for
				// example ",fieldx" yields "...ismainproduct ismainproduct,fieldx".
				if(null != extField && !"".equals(extField)){
					defSelectProperties = defSelectProperties + extField;
				}
			}
		}
		return defSelectProperties;
	}


	/**
	 * 新增一个插件点，允许扩展修改bom子节点颜色的时机
	 * @param childNode 树节点
	 * @param row bom数据对象
	 * @param hasChildCacheStr
	 * @param extPlugin
	 * @return
	 */
	private boolean setNodeColorExt(TreeNode childNode, Row row, String hasChildCacheStr, PluginProxy<IMftBomTreeBizExt> extPlugin){
		// Returns the extension's first result, or false when there is no result, which lets
		// initTree apply its default colours.
		if(null != extPlugin){
			List<Boolean> result = extPlugin.callReplace(iMftBomTreeBizExt ->
					iMftBomTreeBizExt.setNodeColorByBomExt(childNode, row, hasChildCacheStr)
			);
			if (result != null && !result.isEmpty()){
				return result.get(0);
			}
		}
		return false;
	}

	/**
	 * 创建扩展插件
	 *
	 * @return
	 */
	private PluginProxy<IMftBomTreeBizExt> genExtPluginxy() {
		// Wraps MftBomTreeBizExtPlugin as the default implementation behind the FMM_BOM_TREE_EXT
		// extension point; initTree creates one proxy per build and passes it down the whole
		// recursion.
		IMftBomTreeBizExt extPluginClass = new MftBomTreeBizExtPlugin();
		return PluginProxy.create(extPluginClass, IMftBomTreeBizExt.class,
			"FMM_BOM_TREE_EXT", null);
	}

	/**
	 * 递归获取对应的物料清单
	 *
	 * @param bom
	 * @param parentId
	 * @param bomIdStr
	 * @return
	 */
	private List<TreeNode> loadChildNode(DynamicObject bom, String parentId, String bomIdStr, QFilter qFilterUseOrg, PluginProxy<IMftBomTreeBizExt> extPlugin) {
		// 递归调用
		List<TreeNode> childNodes = null;

		// Returns null rather than an empty list when the BOM, its material or its entries are
		// missing, so the caller's node stays a leaf. Otherwise it returns one node per kept entry
		// in seq order, each with its child BOM subtree attached when a BOM matches.
		if (bom == null) {
			return null;
		}
		DynamicObject material = bom.getDynamicObject(KEY_MATERIAL);
		if (material == null) {
			return null;
		}
		DynamicObjectCollection entryColls = bom.getDynamicObjectCollection(KEY_BOMENTRY);
		if (entryColls.isEmpty()) {
			return null;
		}
		// 保存BOM映射数据
		getPageCache().put(parentId + "_hasChild", "true");
		// Child BOMs must have the same BOM type as this one. When this BOM has a replacement
		// number, children with replaceno 0 or the same replacement are accepted.
		Long typeId = (Long) bom.getDynamicObject(KEY_TYPE).getPkValue();
		DynamicObject replaceNo = bom.getDynamicObject(KEY_REPLACENO);
		Long replaceId = replaceNo == null ? 0 : replaceNo.getLong(KEY_ID);

		QFilter qFilterReplace = null;
		if (!StringUtils.equals("0", replaceId.toString())) {
			qFilterReplace = new QFilter("replaceno", "=", 0L).or(KEY_REPLACENO, "=", replaceId);
		}

		// replaceno 为当前默认替代，或者0, bomType
		QFilter typeQfilter = new QFilter(KEY_TYPE, "=", typeId);
		Set<Object> materialSet = new HashSet<>(entryColls.size());
		Set<Object> versionSet = new HashSet<>(entryColls.size());
		Set<Object> auxpSet = new HashSet<>(entryColls.size());
		Set<Object> configCodeSet = new HashSet<>(entryColls.size());
		Map<String, List<TreeNode>> dataMap = new HashMap<>();
		//是否只显示可供货
		boolean isShowMainProduct = (boolean) getModel().getValue(ISCONTAINLOWER1);
		HashMap<String, String> isMainProductMap = new HashMap<>();
		//按分录序号排序
		entryColls.sort(Comparator.comparingInt(o2 -> o2.getInt("seq")));
		List<String> sortStrList = new ArrayList<>( entryColls.size() );
		for (DynamicObject entryObj : entryColls) {
			DynamicObject entryMaterial = entryObj.getDynamicObject(KEY_ENTYRMATERIAL);
			// The material is added to materialSet before the main-product filter below, so
			// skipped entries still widen the child BOM query by material.
			materialSet.add(entryMaterial.getPkValue());

			//判断是否是主产品，要在下面的if条件之前两个判断
			String ismainproduct = String.valueOf(entryMaterial.getBoolean("ismainproduct"));
			String pkValue = String.valueOf(entryMaterial.getPkValue());
			// Stores "true" or "false" for each entry material id; after the loop the map goes
			// into the page cache, where treeNodeClick looks up a clicked node's flag by its
			// numeric id prefix.
			isMainProductMap.put(pkValue, ismainproduct);

			// Because the ifs are nested, an entry is skipped only when the
			// show-only-main-products toggle is on and its material is not flagged ismainproduct.
			if(isShowMainProduct)
				//如果是只显示可供货的话，并且为不是可供货移除掉
			if( !entryMaterial.getBoolean("ismainproduct") )
				continue;
			// 明细物料版本
			DynamicObject entryVersion = entryObj.getDynamicObject(KEY_ENTYRVERSION);
			// A missing version, auxiliary property or configured code becomes 0L, so it matches
			// BOMs whose field is also empty; those BOMs are given the same 0L below.
			Object entryVersionId = entryVersion == null ? 0L : entryVersion.getPkValue();
			versionSet.add(entryVersionId);

			DynamicObject entryAuxpro = entryObj.getDynamicObject(KEY_ENTRYAUXPRO);
			Object entryAuxproId = entryAuxpro == null ? 0L : entryAuxpro.getPkValue();
			auxpSet.add(entryAuxproId);

			DynamicObject entryConfigcode = entryObj.getDynamicObject(KEY_ENTRYCONFIGCODE);
			Object configcodeId = entryConfigcode == null ? 0L : entryConfigcode.getPkValue();
			configCodeSet.add(configcodeId);

			// The key joins the four ids without separators: material 101 with empty version,
			// auxiliary property and configured code gives "101000". The same string is built from
			// each child BOM so that entries and BOMs can be matched.
			String key = entryMaterial.getPkValue() + String.valueOf(entryVersionId)
				+ String.valueOf(entryAuxproId) + String.valueOf(configcodeId);
			List<TreeNode> nodeSet = dataMap.get(key);
			if (nodeSet == null) {
				nodeSet = new ArrayList<>(16);
			}
			// Duplicate keys are kept, one per entry, so two entries for the same material each
			// pull their own node from the list later.
			sortStrList.add( key );

			String mapStr = getPageCache().get(CACHEKEY_CONTROL);
			//第一行
			String childNodeName = "";
			//第二行
			String childAuxptyName = "";
			// With no control settings cached, the name is number[name] and no auxiliary line is
			// added. Otherwise the visible fields form the name, and the visible auxiliary
			// property names are appended in brackets.
			if (StringUtils.isBlank(mapStr)) {
				childNodeName = getNodeName(entryMaterial);
			} else {
				childNodeName = getNodeName(entryMaterial);
				//第二行的值，但是值是辅助属性的值
				childAuxptyName = getAuxptyName(entryAuxproId);
			}
			String finalChildNodeName = childNodeName + childAuxptyName;
			int seq = entryObj.getInt( "seq" );
			// The temporary id is the material id plus the counter. If a matching child BOM is
			// found below, it is replaced by the BOM id plus a new counter value; if not, it
			// stays, and getRealId then returns a material id.
			TreeNode childNode = new TreeNode(parentId, entryMaterial.getString(KEY_ID) + "_" + count++, finalChildNodeName);
			// 缓存节点对应的分录序号
			getPageCache().put( childNode.getId(), String.valueOf( seq ) );
			nodeSet.add(childNode);
			dataMap.put(key, nodeSet);

			if (childNodes == null) {
				childNodes = new ArrayList<>(16);
			}
			//变色问题 红色3
			if (entryMaterial.getBoolean("ismainproduct")) {
				childNode.setColor("#FB2323");
			}

			//扩展插件修改当前树节点逻辑
			if(addBomEntryNodeExt(childNode, bom, entryObj, extPlugin)){
				childNodes.add(childNode);
			}
		}

		// 防止死循环
		if (bomIdStr != null && isRepeatBom(bom, bomIdStr)) {
			// 死循环给出提示，并直接停止
			getView().showErrorNotification(String.format(ResManager.loadKDString("BOM在“%s”处出现死循环。", "MFTBOMTreeListNewPlugin_27", "mmc-fmm-formplugin",  new Object[0]), bom.getString("number")));
			return childNodes;
		}
		// The current id is appended only after the check, so the path passed to the children
		// includes this BOM.
		bomIdStr = bomIdStr + bom.getPkValue().toString();
		// Caches the main-product flags collected above, keyed by material id.
		getView().getPageCache().put(isMainProductMap);
		// 拼过滤条件，取出下级所有BOM
		QFilter fiveQfillter = new QFilter(KEY_MATERIAL, "in", materialSet)
			.and(new QFilter(KEY_VERSION, "in", versionSet))
			.and(new QFilter(KEY_AUXPRO, "in", auxpSet))
			.and(new QFilter(KEY_CONFIGCODE, "in", configCodeSet));

		QFilter[] qFilter = null;
		if (qFilterReplace != null) {
			qFilter = new QFilter[]{qFilterUseOrg,qFilterReplace, typeQfilter, fiveQfillter};
		} else {
			qFilter = new QFilter[]{qFilterUseOrg,typeQfilter, fiveQfillter};
		}
		DynamicObject[] nextBoms = BusinessDataServiceHelper.load(BOM_NUMBER, getSelectFields(), qFilter);
		// With no child BOMs found, the entry nodes stay leaves whose ids carry material id
		// prefixes.
		if (nextBoms.length == 0) {
			return childNodes;
		}
		// 抽取其用于后续逻辑
		Map<String, DynamicObject> nextBomMap = new HashMap<>(16);
		// When several BOMs share one key, a later one in the result overwrites an earlier one in
		// nextBomMap.
		for (DynamicObject nextBom : nextBoms) {
			DynamicObject nextMaterial = nextBom.getDynamicObject(KEY_MATERIAL);
			DynamicObject nextVersion = nextBom.getDynamicObject(KEY_VERSION);
			DynamicObject entryAuxpro = nextBom.getDynamicObject(KEY_AUXPRO);
			DynamicObject configcode = nextBom.getDynamicObject(KEY_CONFIGCODE);
			Object versionId = nextVersion == null ? 0L : nextVersion.getPkValue();
			Object auxproId = entryAuxpro == null ? 0L : entryAuxpro.getPkValue();
			Object configcodeId = configcode == null ? 0L : configcode.getPkValue();
			String key = nextMaterial.getPkValue() + String.valueOf(versionId) + String.valueOf(auxproId)
				+ String.valueOf(configcodeId);
			nextBomMap.put(key, nextBom);
		}
		// string - bom ( bom为根节点下一级所有BOM)
		//按分录顺序挂接子级
		for (String keyStr : sortStrList) {
			DynamicObject nextBom = nextBomMap.get( keyStr );
			if(null == nextBom){
				// 没找到对应子级
				continue;
			}

			DynamicObject nextMaterial = nextBom.getDynamicObject(KEY_MATERIAL);
			DynamicObject nextVersion = nextBom.getDynamicObject(KEY_VERSION);
			DynamicObject entryAuxpro = nextBom.getDynamicObject(KEY_AUXPRO);
			DynamicObject configcode = nextBom.getDynamicObject(KEY_CONFIGCODE);
			Object versionId = nextVersion == null ? 0L : nextVersion.getPkValue();
			Object auxproId = entryAuxpro == null ? 0L : entryAuxpro.getPkValue();
			Object configcodeId = configcode == null ? 0L : configcode.getPkValue();
			String key = nextMaterial.getPkValue() + String.valueOf(versionId) + String.valueOf(auxproId)
				+ String.valueOf(configcodeId);
			if (!dataMap.containsKey(key)) {
				continue;
			}
			List<TreeNode> nodeSet = dataMap.get(key);
			// Only the first remaining node is taken and removed, so each entry node receives at
			// most one child BOM.
			Iterator<TreeNode> iterator = nodeSet.iterator();
			if (iterator.hasNext()) {
				TreeNode childNode = iterator.next();
				int seq = -1;
				Object keyUse = getPageCache().get( childNode.getId() );
				if (keyUse != null) {
					 seq = Integer.parseInt(getPageCache().get( childNode.getId() ));
				}
				iterator.remove();
				dataMap.put(key,nodeSet);
				// Switching the id to BOM id_counter makes getRealId return the child BOM id for
				// this node from now on; the counter keeps ids distinct when one BOM sits under
				// several parents.
				childNode.setId(nextBom.getString(KEY_ID) + "_" + count++);
				if (seq != -1){
					getPageCache().put(childNode.getId(), String.valueOf(seq));
				}
				// The recursion receives the new node id as parentId, so its _hasChild flag and
				// its children's parentid use the new id.
				childNode.setChildren(loadChildNode(nextBom, childNode.getId(), bomIdStr, qFilterUseOrg, extPlugin));
			}
		}

		return childNodes;
	}

	/**
	 * 判断是否是bom是否递归死循环了
	 *
	 * @param bom
	 * @param longnumber
	 * @return
	 */
	private boolean isRepeatBom(DynamicObject bom, String longnumber) {
		// Compares the first and last positions of this BOM's id in the path string. With path
		// "1020" and id "10", both positions are 0, so there is no loop; with path "10210" and id
		// "10" they are 0 and 3, so a loop is reported.
		boolean retFlag = false;
		String lastBomId = bom.getPkValue().toString();
		int lastEntryIndex = longnumber.lastIndexOf(lastBomId);
		if (longnumber.indexOf(lastBomId) < lastEntryIndex) {
			retFlag = true;
		}
		return retFlag;
	}

	/**
	 * 获取节点名称
	 *
	 * @param material
	 * @return
	 */
	private String getNodeName(DynamicObject material) {
		// Builds the first display line of a node. Without cached control settings it is
		// number[name]. Otherwise it uses every visible field except auxproperty, read from the
		// material in map order, with the first value bare and later ones bracketed: values A, B,
		// C give "A[B][C]".
		StringBuilder nodeName = new StringBuilder();
		String mapStr = getPageCache().get(CACHEKEY_CONTROL);
		if (StringUtils.isBlank(mapStr)) {
			nodeName.append(material.getString(KEY_MATERIAL_NUMBER)).append("[")
				.append(material.getString(KEY_MATERIAL_NNAME)).append("]");
		} else {
			Map<String, Boolean> controlMap = (Map<String, Boolean>) SerializationUtils.fromJsonString(mapStr, Map.class);
			int index = 0;
			for (Map.Entry<String, Boolean> entry : controlMap.entrySet()) {
				String key = entry.getKey();
				Boolean isVisible = entry.getValue();
				if (!isVisible) {
					continue;
				}
				if (KEY_AUXPRO.equals(key)) {
					continue;
				}
				Object value = material.get(key);
				// 物料属性枚举需要另行处理
				if (StringUtils.equals(KEY_MATERIAL_ATTR, key)) {
					// materialattr holds an enum code, which is shown by its name through
					// MaterialAttrEnum.
					value = MaterialAttrEnum.getName(value.toString());
				}
				if (index++ == 0) {
					nodeName.append(value);
				} else {
					nodeName.append('[').append(value).append(']');
				}
			}
		}
		return nodeName.toString();
	}

	/**
	 * 获取第二行的值，但是值是辅助属性的值
	 *
	 * @param entryAuxproId
	 * @return
	 */
	private String getAuxptyName(Object entryAuxproId) {
		// Only called when control settings are cached. When auxproperty is visible, each
		// auxiliary property name of the entry's auxiliary property id is appended in brackets;
		// otherwise the result is empty. The id is cast to Long and is 0L when the entry has none.
		StringBuilder nodeName = new StringBuilder();
		String mapStr = getPageCache().get(CACHEKEY_CONTROL);
		Map<String, Boolean> controlMap = (Map<String, Boolean>) SerializationUtils.fromJsonString(mapStr, Map.class);
		for (Map.Entry<String, Boolean> entry : controlMap.entrySet()) {
			String key = entry.getKey();
			Boolean isVisible = entry.getValue();
			if (!isVisible) {
				continue;
			}
			if (KEY_AUXPRO.equals(key)) {
				List<String> auxptyName = AuxptyHelper.getAuxptyNameList((Long) entryAuxproId);
				for (int i = 0; i < auxptyName.size(); i++) {
					nodeName = nodeName.append("[").append(auxptyName.get(i)).append("]");
				}
			}
		}
		return nodeName.toString();
	}

	/**
	 * 获取需要查询的字段
	 *
	 * @return
	 */
	private String getSelectFields() {
		// Loads every field of the BOM header and its entry collection, so loadChildNode can read
		// entries, material, type and replaceno from a single load.
		return MMCUtils.getAllFields(BOM_NUMBER, KEY_BOMENTRY);
	}

	/**
	 * 树节点点击事件
	 *
	 * @param evt
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		TreeNodeClickListener.super.treeNodeClick(evt);
		// Works on the cached tree rather than the control: the clicked node is looked up by id in
		// the deserialized root.
		String currNodeId = evt.getNodeId().toString();
		TreeNode root = getRoot();
		if (root == null) {
			return;
		}

		TreeNode currNode = root.getTreeNode(currNodeId, MAX_LEVEL);
		// With include lower levels on, the whole branch below the clicked node is expanded;
		// otherwise only the node itself is expanded, and only when it has children.
		boolean iscontainAll = (Boolean) getModel().getValue(ISCONTAINLOWER);
		if(iscontainAll){
			getAllNodeIdAndExpand(currNode);
		}else {
			if (null != currNode && currNode.getChildren() != null) {
				TreeView treeView = (TreeView) evt.getSource();
				treeView.expand(currNodeId);
			}
			getRealId(currNodeId);
		}

		assert currNode != null;
		// The parent id, child flag and entry seq are cached for showChildPage. A node without
		// loaded children may still be a BOM whose entries matched no child BOM, so the _hasChild
		// flag is checked as well.
		getPageCache().put("nowNodeParentId", currNode.getParentid());
		if (currNode.getChildren() == null) {
			getPageCache().put("nowNodeHasChild", "false");
			if (getPageCache().get(currNodeId) != null) {

				// seq is cached only for entry nodes; the root has no seq entry of its own.
				int seq = Integer.parseInt(getPageCache().get(currNodeId));
				getPageCache().put("seq", String.valueOf(seq));
			}
			if (getPageCache().get(currNode.getId() + "_hasChild") != null){
				getPageCache().put("nowNodeHasChild", "true");
			}
		} else {
			getPageCache().put("nowNodeHasChild", "true");
		}

		Long nodeBomId = getRealId( currNodeId );
		Map<String, String> assignBomIds = new HashMap<>();
		int i = 0;

		// For a node that is a BOM with entries, this first checks that the BOM still exists. It
		// then caches its create org, id and number for projectChange and allocation, stores its
		// id and every descendant BOM id as assign0..assignN-1, and puts the count in nowBomSize;
		// beforeDoOperation and afterDoOperation read these back.
		if((getPageCache().get(currNode.getId() + "_hasChild") != null)){

			QFilter qFilter = new QFilter("id", "=", nodeBomId);
			DynamicObject result = QueryServiceHelper.queryOne(BOM_NUMBER, "createorg.id,number", qFilter.toArray());
			if (result == null) {
				getView().showTipNotification(
					ResManager.loadKDString( "当前BOM：%s已被删除。", "MFTBOMTreeListNewPlugin_28", "mmc-fmm-formplugin", new Object[]{currNode.getText()} ));
				return;
			}
			IPageCache pageCache = this.getView().getService(IPageCache.class);
			pageCache.put("nowBomCreateOrg", result.getString("createorg.id"));
			pageCache.put("bomId", nodeBomId.toString());
			pageCache.put("bomNumber", (String) result.get("number"));
			// For a root with two child BOMs that have entries and one plain material leaf,
			// assign0 to assign2 hold the three BOM ids and nowBomSize is "3"; the order follows
			// set iteration.
			Set<Long> allBomId = getAllBomId(currNode);
			for (Long bomid : allBomId) {
				assignBomIds.put("assign" + i, bomid.toString());
				i++;
			}
			pageCache.put("nowBomSize", String.valueOf(i));
			pageCache.put(assignBomIds);
		}

		// allNodeId is the numeric prefix of the node id: a BOM id for BOM nodes, and a material
		// id for leaves that matched no BOM.
		String allNodeId = String.valueOf(getRealId(currNodeId));
		getPageCache().put("currNodeId",currNodeId);
		getPageCache().put("allNodeId",allNodeId);
		//验证点击的值是否可供货
		String isMainProduct = getView().getPageCache().get(allNodeId);
		// Only a cached "false" disables the associate operation button; when the flag is missing,
		// as it is for BOM ids, the button is enabled.
		if ("false".equals(isMainProduct)){
			String tip = ResManager.loadKDString("当前选中节点非“可主产品”物料，无需BOM。", "MFTBOMTreeListNewPlugin_16",
				"mmc-fmm-formplugin", new Object[0]);
			//给出错误提示
			getView().showTipNotification(tip);
			//设置关联操作按钮置灰
			getView().setEnable(false,"associate_operate1");
		}else {
			getView().setEnable(true,"associate_operate1");
		}
		showChildPage(allNodeId, isMainProduct);
	}

	/**
	 * Opens the BOM bill in edit status inside the flexchild container, passing the use org, the
	 * node context and this form's new and modify flags. It expects nowNodeHasChild in the page
	 * cache. When the BOM exists and that flag is "true", the bill opens on that BOM; otherwise it
	 * opens without a primary key, is marked with dynamicObject, and the main-product flag is
	 * cached. childPageId is stored so toolbar operations can reach the child view.
	 */
	public void showChildPage(String childPageId, String isMainProduct) {
		if (childPageId == null) {
			return;
		}
		long allNodeId = Long.parseLong(childPageId);

		DynamicObject bom = QueryServiceHelper.queryOne(BOM_NUMBER, KEY_ID, new QFilter[]{new QFilter(KEY_ID, "=", allNodeId)});
		BillShowParameter formShowParameter = new BillShowParameter();
		formShowParameter.setFormId(EntityNumber);
		formShowParameter.setStatus(OperationStatus.EDIT);
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		formShowParameter.getOpenStyle().setTargetKey("flexchild");
		//是否是主产品
		formShowParameter.setCustomParam("isMainProduct", isMainProduct);
		//使用组织
		formShowParameter.setCustomParam("newCreateOrg", this.getView().getFormShowParameter().getCustomParam("businessOrgId"));
		//点击节点的父节点
		formShowParameter.setCustomParam("nowNodeParentId", getPageCache().get("nowNodeParentId"));
		//点击子节点ID
		formShowParameter.setCustomParam("allNodeId", allNodeId);
		formShowParameter.setCustomParam("seq", getPageCache().get("seq"));
		//传递新增、修改标识
		formShowParameter.setCustomParam("hasNew", this.getView().getFormShowParameter().getCustomParam("hasNew"));
		formShowParameter.setCustomParam("hasModify", this.getView().getFormShowParameter().getCustomParam("hasModify"));

		if (bom != null && getPageCache().get("nowNodeHasChild").equals("true")){
			getPageCache().put( "hasBom","true" );
			formShowParameter.setPkId(allNodeId);
		}else {
			formShowParameter.setCustomParam( "dynamicObject", "dynamicObjectNull" );
			getPageCache().put( "isMainProductSave",isMainProduct );
			getPageCache().put( "hasBom","false" );
		}
		this.getView().showForm(formShowParameter);
		getPageCache().put("childPageId", formShowParameter.getPageId());
	}

	/**
	 * Stores the filters under cacheKey as a JSON array of their serialized strings;
	 * getCacheQFilters reverses this and returns an empty list when nothing is cached.
	 */
	private void cacheQFilters(List<QFilter> filters, String cacheKey) {
		String[] strArr = new String[filters.size()];
		for (int i = 0; i < filters.size(); i++) {
			strArr[i] = filters.get(i).toSerializedString();
		}
		getPageCache().put(cacheKey, SerializationUtils.toJsonString(strArr));
	}

	private List<QFilter> getCacheQFilters(String cacheKey) {
		List<QFilter> filters = new ArrayList<>(15);
		String str = getPageCache().get(cacheKey);
		if (StringUtils.isBlank(str)) {
			return filters;
		}
		List<String> strList = (List<String>) SerializationUtils.fromJsonString(str, List.class);
		for (String filterStr : strList) {
			filters.add(QFilter.fromSerializedString(filterStr));
		}
		return filters;
	}

	/**
	 * Expands the node and, recursively, every descendant that has children, collecting the
	 * numeric id of each visited node; a null node or one without children is not expanded.
	 */
	private Set<Long> getAllNodeIdAndExpand(TreeNode root) {
		Set<Long> idSet = new HashSet<>();
		if (root == null) {
			return idSet;
		}

		idSet.add(getRealId(root.getId()));

		List<TreeNode> children = root.getChildren();
		if (children == null) {
			return idSet;
		}
		//获取控件
		TreeView treeView = this.getControl(KEY_TREEVIEW);
		treeView.expand(root.getId());

		for (TreeNode treeNode : children) {
			String nodeId = treeNode.getId();
			idSet.add(getRealId(nodeId));
			if (treeNode.getChildren() != null ) {
				idSet.addAll(getAllNodeIdAndExpand(treeNode));
			}
		}
		return idSet;
	}

	/**
	 * Returns the part before the first underscore as a Long, or the whole id when there is no
	 * underscore: "12345_7" gives 12345 and a root id "678" gives 678. Throws
	 * NumberFormatException for ids that are not numeric.
	 */
	private Long getRealId(String nodeId) {
		Long realId;
		if (nodeId.indexOf('_') != -1) {
			String[] split = StringUtils.split(nodeId, "_");
			realId = Long.parseLong(split[0]);
		} else {
			realId = Long.parseLong(nodeId);
		}
		return realId;
	}

	private void setRoot(TreeNode treeNode) {
		// The full tree, including children, is serialized on every build; getRoot returns null
		// until that has happened.
		String str = SerializationUtils.toJsonString(treeNode);
		getPageCache().put(CACHEKEY_ROOT, str);
	}

	private TreeNode getRoot() {
		String str = getPageCache().get(CACHEKEY_ROOT);
		if (StringUtils.isBlank(str)) {
			return null;
		}
		return SerializationUtils.fromJsonString(str, TreeNode.class);
	}

	/**
	 * 按钮点击事件，以及更多按钮点击事件
	 * @param evt
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Handles the edit, expand and collapse buttons registered in registerListener.
		Object source = evt.getSource();

		if (source instanceof Vector) {
			Vector vector = (Vector) source;
			switch (vector.getKey()) {
				case KEY_EDIT:
					openControlBill();
					break;
				case KEY_OPEN:
					openTree();
					break;
				case KEY_COLLAPSE:
					collapseTree();
					break;
			}
		}
	}

	private void openTree() {
		// Expands the focused node, or the root when nothing has focus; when neither exists, null
		// is passed on.
		TreeView treeView = this.getControl(KEY_TREEVIEW);
		TreeView.TreeState treeState = treeView.getTreeState();
		String focusNodeId = treeState.getFocusNodeId();
		if (StringUtils.isBlank(focusNodeId)) {
			TreeNode root = getRoot();
			if (root == null) {
				focusNodeId = null;
			} else {
				focusNodeId = root.getId();
			}
		}
		treeView.expand(focusNodeId);
	}

	private void collapseTree() {
		// Chooses the node the same way openTree does, but collapses it.
		TreeView treeView = this.getControl(KEY_TREEVIEW);
		TreeView.TreeState treeState = treeView.getTreeState();
		String focusNodeId = treeState.getFocusNodeId();
		if (StringUtils.isBlank(focusNodeId)) {
			TreeNode root = getRoot();
			if (root == null) {
				focusNodeId = null;
			} else {
				focusNodeId = root.getId();
			}
		}
		treeView.collapse(focusNodeId);
	}

	/**
	 * 管控设置按钮
	 */
	private void openControlBill() {
		// The modal settings form receives the current control map and returns a new one through
		// closedCallBack under the KEY_EDIT action.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(CONTROL_FORMID);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, KEY_EDIT));
		String mapStr = getPageCache().get(CACHEKEY_CONTROL);
		formShowParameter.setCustomParam(CACHEKEY_CONTROL, mapStr);
		this.getView().showForm(formShowParameter);
	}

	/**
	 * 管控设置单据关闭回调事件
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		String actionId = event.getActionId();
		if (StringUtils.equals(KEY_EDIT, actionId)) {
			Object returnData = event.getReturnData();
			// Only a Map result is applied; any other return leaves the settings and the tree as
			// they are. The tree is rebuilt because node names are computed only while it is being
			// built.
			if (returnData instanceof Map) {
				Map<String, Boolean> returnMap = (Map<String, Boolean>) returnData;
				String mapStr = SerializationUtils.toJsonString(returnMap);
				getPageCache().put(CACHEKEY_CONTROL, mapStr);
				TreeView treeView = this.getControl(KEY_TREEVIEW);
				treeView.deleteAllNodes();
				initTree();
			}
		}
	}

	/**
	 * 缓存创建组织
	 *
	 * @param e
	 */
	@Override
	public void afterBindData(EventObject e){
		super.afterBindData( e );
		// Caches the businessOrgId parameter as createOrg.
		this.getPageCache().put("createOrg", (String) this.getView().getFormShowParameter().getCustomParam("businessOrgId"));
	}

	@Override
	public void afterBindData(AfterBindDataEvent afterBindDataEvent) {
		// Copies createOrg from the parent view's page cache when one is available. It then adds
		// an id filter for the bomId parameter to the filter container's query filters and appends
		// them all to the bill list's client filters. The event source is expected to be a
		// FilterContainer.
		PageCache pageCache = (PageCache) this.getView().getParentView().getService(IPageCache.class);

		if (pageCache != null) {
			getPageCache().put("createOrg", pageCache.get("createOrg"));
		}

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object bomId = formShowParameter.getCustomParam("bomId");

		BillList billList = this.getControl(KEY_ENTITY);
		List<QFilter> needFilters = billList.getClientQueryFilterParameter().getQFilters();

		FilterContainer filterContainer = (FilterContainer) afterBindDataEvent.getSource();
		List<QFilter> filters = filterContainer.getContext().getClientQueryFilterParameter().getQFilters();
		if (bomId != null) {
			filters.add(new QFilter(KEY_ID, "=", bomId));
		}
		needFilters.addAll(filters);
	}

	/**
	 * 列表行点击事件，按选中行过滤分录列表
	 * @param evt
	 */
	@Override
	public void listRowClick(ListRowClickEvent evt) {
		BillList entryList = this.getControl(KEY_ENTRY);
		ListSelectedRowCollection selectedRowColls = evt.getListSelectedRowCollection();
		// Shows the entries of the first selected row only; an empty selection leaves the entry
		// list unchanged.
		if (!selectedRowColls.isEmpty()) {
			QFilter filter = new QFilter(KEY_ID, "=", selectedRowColls.getPrimaryKeyValues()[0]);
			entryList.setFilterParameter(new FilterParameter(filter, null));
			entryList.refresh();
		}
	}

	/**
	 * 链接的单击事件
	 * @param event
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		String fieldName = event.getFieldName();
		// Only the number column opens the BOM, in edit status in a new main tab.
		if (StringUtils.equals("number", fieldName)) {
			BillList billList = (BillList) event.getSource();
			ListSelectedRow currSelectRow = billList.getCurrentSelectedRowInfo();
			openBomBill(currSelectRow.getPrimaryKeyValue(), OperationStatus.EDIT, null);
		}
	}

	/**
	 * 搜索点击事件
	 *
	 * @param searchClickEvent
	 */
	@Override
	public void click(SearchClickEvent searchClickEvent) {
		BillList billList = this.getControl(KEY_ENTITY);
		billList.clearSelection();
		List<QFilter> needFilters = billList.getQueryFilterParameter().getQFilters();
		List<QFilter> fastQFilters = searchClickEvent.getFastQFilters();
		needFilters.addAll(fastQFilters);
		List<QFilter> searchFilters = searchClickEvent.getFilterParameter().getQFilters();
		needFilters.addAll(searchFilters);
		// The fast and advanced filters are cached before the node filters are added, so the
		// cached query filters never contain node filters.
		cacheQFilters(needFilters, CACHEKEY_QUERYQFILTER);
		List<QFilter> cacheQFilters = getCacheQFilters(CACHEKEY_NODEQFILTER);
		needFilters.addAll(cacheQFilters);
		billList.refresh();
	}

	/**
	 * 快速过滤栏初始化事件，移除使用组织过滤列
	 * @param filterContainerInitEvent
	 */
	@Override
	public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {
		//去掉使用组织查询过滤器
		FilterColumn useOrgFilter = filterContainerInitEvent.getFilterColumn("useorg.id");
		List<FilterColumn> filterColumns = filterContainerInitEvent.getCommonFilterColumns();
		filterColumns.remove(useOrgFilter);
	}

	/**
	 * 工具栏按钮点击事件
	 * @param evt
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		final String itemKey = evt.getItemKey();
		// Single-BOM operations go through btnOperate on the child page, while the submit-all and
		// audit-all keys run over every BOM in the cached tree.
		switch (itemKey) {
			case "savebtn":
				save();
				break;
			case "tblsubmit":
				submit();
				break;
			case "tblunsubmit":
				unsubmit();
				break;
			case "tblaudit":
				audit();
				break;
			case "tblunaudit":
				unaudit();
				break;
			case "tbldisable":
				disable();
				break;
			case "tblenable":
				enable();
				break;
			case "tblsubmitall":
				submitAll();
				break;
			case "tblauditall":
				auditAll();
				break;
			//点击工程变更的时候产生的操作
			case "tblprojectchange":
				projectChange();
				break;
			case "tblrefresh":
				refresh();
				break;
			default:;
		}
	}

	/**
	 * Runs an operation on the BOM shown in the child page, and needs childPageId from an earlier
	 * load or node click. For keys in rights, the use org must equal the create org of the child's
	 * data, and faild fills the refusal message. Only a successful save rebuilds the tree and
	 * refreshes the child view here.
	 */
	public void btnOperate(String operationKey, String faild) {
		String childPageId = getPageCache().get("childPageId");

		if (childPageId == null) {
			String tip = ResManager.loadKDString("请选择节点再进行操作。", "MFTBOMTreeListNewPlugin_29",
				"mmc-fmm-formplugin", new Object[0]);
			//给出错误提示
			getView().showTipNotification(tip);
			return;
		}


		//获取子页面数据
		DynamicObject dataEntity = this.getView().getView(childPageId).getModel().getDataEntity(true);

		//点击更多选择上面关于该BOM的操作需要满足是同一个组织下面的BOM才可以执行
		if(Arrays.asList(rights).contains(operationKey)){
			if( !getPageCache().get("nowUseOrg").equals(dataEntity.getString("createorg.id"))){
				getView().showTipNotification(ResManager.loadKDString( "当前组织不是基础数据的创建组织%s。",
					"MFTBOMTreeListNewPlugin_17", "mmc-fmm-formplugin", new Object[]{faild} ));
				return;
			}
		}

		// invokeOperation runs inside the child view, so the child's own validations and messages
		// apply.
		OperationResult submitResult = this.getView().getView(childPageId)
			.invokeOperation(operationKey, OperateOption.create());

		if (submitResult.isSuccess()) {
			if ("save".equalsIgnoreCase(operationKey)){
				//删除左侧树形界面所有节点, 重新加载树形界面, 刷新树形节点
				TreeView treeView = this.getControl(KEY_TREEVIEW);
				treeView.deleteAllNodes();
				initTree();
				//更新子视图界面基本信息
				updateChildViewBaseInfo();
			}
		}
	}

	/**
	 * 更新子界面BOM对象信息
	 */
	public void updateChildViewBaseInfo(){
		// Does nothing when the child view is gone; otherwise it refreshes the child view and
		// sends the update to the client.
		String childPageId = getPageCache().get("childPageId");
		IFormView childView = this.getView().getView(childPageId);
		if (childView == null) {
			return;
		}
		childView.updateView();
		this.getView().sendFormAction(childView);
	}

	public void submitAll() {
		// The message is shown only when the batch operation succeeds.
		String operateName = ResManager.loadKDString("全部提交成功", "MFTBOMTreeListNewPlugin_30",
			"mmc-fmm-formplugin", new Object[0]);
		operateAll("submit", operateName);
	}

	public void auditAll() {
		String operateName = ResManager.loadKDString("全部审核成功", "MFTBOMTreeListNewPlugin_31",
			"mmc-fmm-formplugin", new Object[0]);
		operateAll("audit", operateName);
	}

	/**
	 * 保存自己制定的逻辑
	 */
	public void save() {
		String faild = ResManager.loadKDString("保存失败", "MFTBOMTreeListNewPlugin_18",
			"mmc-fmm-formplugin", new Object[0]);
		// btnOperate already rebuilds the tree after a successful save; the child view is
		// refreshed afterwards in every case.
		btnOperate("save",faild);
		updateChildViewBaseInfo();
	}

	public void submit() {
		String faild = ResManager.loadKDString("提交失败", "MFTBOMTreeListNewPlugin_19",
			"mmc-fmm-formplugin", new Object[0]);
		btnOperate("submit", faild);
		updateChildViewBaseInfo();
	}

	public void unsubmit() {
		String faild = ResManager.loadKDString("撤销失败", "MFTBOMTreeListNewPlugin_20",
			"mmc-fmm-formplugin", new Object[0]);
		btnOperate("unsubmit", faild);
		updateChildViewBaseInfo();
	}

	public void audit() {
		String faild = ResManager.loadKDString("审核失败", "MFTBOMTreeListNewPlugin_21",
			"mmc-fmm-formplugin", new Object[0]);
		btnOperate("audit",faild);
		updateChildViewBaseInfo();
	}

	public void unaudit() {
		String faild = ResManager.loadKDString("反审核失败", "MFTBOMTreeListNewPlugin_22",
			"mmc-fmm-formplugin", new Object[0]);
		btnOperate("unaudit",faild);
		updateChildViewBaseInfo();
	}

	public void disable() {
		String faild = ResManager.loadKDString("禁用失败", "MFTBOMTreeListNewPlugin_23",
			"mmc-fmm-formplugin", new Object[0]);
		btnOperate("disable", faild);
		updateChildViewBaseInfo();
	}

	public void enable() {
		String faild = ResManager.loadKDString("启用失败", "MFTBOMTreeListNewPlugin_24",
			"mmc-fmm-formplugin", new Object[0]);
		btnOperate("enable", faild);
		updateChildViewBaseInfo();
	}

	public void refresh() {
		// Reopens the root BOM in the child page, clears the clicked node id and rebuilds the
		// tree; showChildPage uses whatever nowNodeHasChild value was cached last.
		TreeNode root = getRoot();
		if (root != null) {
			showChildPage(String.valueOf(root.getId()), null);
			getPageCache().put("currNodeId", null);
		}
		refreshTreeNode();
	}

	private void openBomBill(Object pkId, OperationStatus operationStatus, Map<String, Object> customParam) {
		// Opens a BOM bill in a new main tab with the given status and any extra parameters.
		BillShowParameter billShowParameter = new BillShowParameter();
		billShowParameter.setFormId(BOM_NUMBER);
		billShowParameter.setPkId(pkId);
		if (customParam != null) {
			billShowParameter.getCustomParams().putAll(customParam);
		}
		billShowParameter.setStatus(operationStatus);
		billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(billShowParameter);
	}

	/**
	 * 查询查找某节点的方法
	 *
	 * @param evt
	 */
	@Override
	public void search(SearchEnterEvent evt) {
		// Enter steps through every node whose text matches. The first search for a text caches
		// the match list with index 0, and each repeated search focuses the next match. With three
		// matches, four presses focus matches one to three and then report completion, resetting
		// the index so the fifth press returns to the first.
		String text = evt.getText();
		TreeNode root = getRoot();
		if (root == null) {
			return;
		}

		// This quick lookup rules out texts with no match at all before any cache is touched.
		TreeNode resultNode = root.getTreeNodeByText(text, MAX_LEVEL);
		if (resultNode == null) {
			getView().showTipNotification(ResManager.loadKDString( "已完成搜索,没有找到搜索项。", "MFTBOMTreeListNewPlugin_32", "mmc-fmm-formplugin", new Object[0] ));
			return;
		}

		IPageCache pageCache = getPageCache();
		String oldSearchText = pageCache.get(CACHEKEY_OLDSEARCHETEXT);
		List<TreeNode> treeNodes;

		if (StringUtils.isNotBlank(oldSearchText) && StringUtils.equals(text, oldSearchText)) {
			String cacheNodes = pageCache.get(CACHEKEY_SEARCHNODES);
			treeNodes = SerializationUtils.fromJsonStringToList(cacheNodes, TreeNode.class);
		} else {
			pageCache.put(CACHEKEY_OLDSEARCHETEXT, text);
			pageCache.put(CACHEKEY_SEARCHINDEX,  String.valueOf(0));
			treeNodes = root.getTreeNodeListByText(new LinkedList<>(), text, MAX_LEVEL);
			pageCache.put(CACHEKEY_SEARCHNODES, SerializationUtils.toJsonString(treeNodes));
		}

		// An empty list is recomputed and cached again with index 0, and the search is reported as
		// not found.
		if (treeNodes.isEmpty()) {
			pageCache.put(CACHEKEY_OLDSEARCHETEXT, text);
			pageCache.put(CACHEKEY_SEARCHINDEX, String.valueOf(0));
			treeNodes = root.getTreeNodeListByText(new LinkedList<>(), text, MAX_LEVEL);
			pageCache.put(CACHEKEY_SEARCHNODES, SerializationUtils.toJsonString(treeNodes));
			getView().showTipNotification(ResManager.loadKDString( "已完成搜索,没有找到搜索项。", "MFTBOMTreeListNewPlugin_32", "mmc-fmm-formplugin", new Object[0] ));
		} else {
			TreeView treeView = this.getControl(KEY_TREEVIEW);
			int searchIndex =  Integer.parseInt(pageCache.get(CACHEKEY_SEARCHINDEX));
			if (searchIndex < treeNodes.size()) {
				// Calling showNode on the parent reveals the branch before the match is focused.
				treeView.showNode(treeNodes.get(searchIndex).getParentid());
				treeView.focusNode(treeNodes.get(searchIndex));
				searchIndex++;
				pageCache.put(CACHEKEY_SEARCHINDEX, String.valueOf(searchIndex));
			} else {
				getView().showTipNotification(ResManager.loadKDString( "已完成搜索。", "MFTBOMTreeListNewPlugin_33", "mmc-fmm-formplugin", new Object[0] ));
				pageCache.put(CACHEKEY_SEARCHINDEX, String.valueOf(0));
			}
		}

	}

	private void projectChange() {
		// Uses the bomId cached by treeNodeClick for the last clicked BOM node, so this refuses
		// until such a node has been clicked.
		IPageCache pageCache = this.getView().getService(IPageCache.class);
		String bomIdStr = pageCache.get("bomId");

		// 判定bom是否为空
		if (bomIdStr == null) {
			getView().showTipNotification(
				ResManager.loadKDString("请在左侧树形界面选择一条BOM进行工程变更。", "MFTBOMTreeListNewPlugin_10", "mmc-fmm-formplugin", new Object[0]));
			return;
		}

		//判断当前的BOM是否是已审核且未禁用以及该物料清单类型是否开启了ECN修改
		Long bomId = Long.parseLong(bomIdStr);
		QFilter qFilter = new QFilter("id", "=", bomId);
		DynamicObject result = QueryServiceHelper.queryOne(BOM_NUMBER, "status,enable,type.isecnupdate", qFilter.toArray());

		if (result == null) {
			getView().showTipNotification(
				ResManager.loadKDString( "当前BOM：%s已被删除。", "MFTBOMTreeListNewPlugin_28", "mmc-fmm-formplugin", new Object[]{pageCache.get("bomNumber")} ));
			return;
		}
		// An engineering change needs an audited BOM (status "C") that is enabled (enable "1") and
		// whose type allows ECN update.
		if (!result.getString("status").equals("C") || !result.getString("enable").equals("1") || !Boolean.parseBoolean(result.getString("type.isecnupdate"))) {
			getView().showTipNotification(
				ResManager.loadKDString("进行工程变更的BOM必须是已审核、未禁用、且其BOM类型已设置ECN修改。", "MFTBOMTreeListNewPlugin_6", "mmc-fmm-formplugin", new Object[0]));
			return;
		}

		BillShowParameter parameter = new BillShowParameter();
		//设置参数
		Map<String, Object> params = new HashMap<String, Object>();
		// The ECO form receives the BOM id under "ids".
		params.put("ids", bomId);
		//设置打开形式
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		//设置打开的页面标识
		parameter.setFormId("pdm_bom_eco");
		//设置参数
		parameter.setCustomParams(params);
		this.getView().showForm(parameter);
	}

	/**
	 * 多个按钮公用的批量提交审核方法
	 *
	 * @param operate
	 * @param operateName
	 */
	private void operateAll(String operate, String operateName) {
		// Collects the root and every descendant node flagged _hasChild, loads those BOMs and runs
		// the operation on all of them in one call. Failures show the operation result, and the
		// child page and tree are refreshed either way.
		TreeNode root = getRoot();
		if (root == null) {
			return;
		}

		Set<Long> allNodeId = getAllBomId(root);

		DynamicObject[] boms = BusinessDataServiceHelper.load(allNodeId.toArray(), MetadataServiceHelper.getDataEntityType(BOM_NUMBER));

		OperationResult submitResult = OperationServiceHelper.executeOperate(operate, BOM_NUMBER, boms, OperateOption.create());
		if (!submitResult.isSuccess()) {
			this.getView().showOperationResult(submitResult);
		} else {
			this.getView().showSuccessNotification(operateName);
		}

		refresh();
	}

	private void refreshTreeNode() {
		TreeView treeView = (TreeView) this.getControl(KEY_TREEVIEW);
		// Existing nodes are cleared first because initTree only adds nodes.
		treeView.deleteAllNodes();
		initTree();
	}

	/**
	 * Returns the node's own id plus, recursively, the ids of children flagged _hasChild; children
	 * without that flag, which are plain materials, are left out together with their subtrees.
	 */
	private Set<Long> getAllBomId(TreeNode rootNode) {
		Set<Long> bomIdSet = new HashSet<>();
		if (rootNode == null) {
			return bomIdSet;
		}
		bomIdSet.add(getRealId(rootNode.getId()));

		List<TreeNode> children = rootNode.getChildren();
		if (children == null) {
			return bomIdSet;
		}

		for (TreeNode treeNode : children) {
			String nodeId = treeNode.getId();
			if (getPageCache().get(treeNode.getId() + "_hasChild") != null) {
				bomIdSet.add(getRealId(nodeId));
				bomIdSet.addAll(getAllBomId(treeNode));
			}
		}
		return bomIdSet;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		super.beforeDoOperation(evt);
		AbstractOperate operate = (AbstractOperate) evt.getSource();
		// Five allocation-related operation keys are validated here and cancelled when a check
		// fails. They need a clicked BOM node first, so that bomId, nowBomSize and the assign
		// entries are cached.
		String operateKey = operate.getOperateKey();
		// 分配校验
		if (TBL_ASSIGN.equals(operateKey) || BTN_BD_UN_ASSIGN.equals(operateKey)
			|| TBLASSIGN_SEARCH.equals(operateKey) || TBLUNASSIGN_SEARCH.equals(operateKey)
			|| TBLASSIGN_SEARCHORG.equals( operateKey )) {
			IPageCache pageCache = this.getView().getService(IPageCache.class);
			List<Long> ids = new ArrayList<>( 10 );
			String bomId = pageCache.get("bomId");
			// 判定bom是否为空
			if (bomId == null) {
				getView().showTipNotification(
					ResManager.loadKDString("请在左侧树形界面选择一条BOM进行操作。", "MFTBOMTreeListNewPlugin_11", "mmc-fmm-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
			int bomSize = Integer.parseInt( pageCache.get( "nowBomSize" ) );
			for (int i = 0 ; i < bomSize;i++){
				ids.add( Long.valueOf( pageCache.get( "assign" + i ) ) );
			}
			// Allocation uses the local checks; cancel-allocation and allocation-by-org use the
			// platform validators; the two query operations only need a control view to exist.
			if (operateKey.equals(TBL_ASSIGN)) {
				evt.setCancel(!checkAssignDatas(ids));
			} else if (BTN_BD_UN_ASSIGN.equals(operateKey)) {
				evt.setCancel(!checkAssignDatas(ids, "assign_cancel"));
			} else if (TBLASSIGN_SEARCH.equals(operateKey)) {
				evt.setCancel(!checkCtrlStrategy());
			} else if (TBLUNASSIGN_SEARCH.equals(operateKey)) {
				evt.setCancel(!checkCtrlStrategy());
			} else if (TBLASSIGN_SEARCHORG.equals(operateKey)) {
				evt.setCancel(!checkAssignDatas(ids, "assign_search"));
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e){
		super.afterDoOperation( e );
		// For the same five keys, opens the follow-up form with the clicked BOM and its descendant
		// BOM ids, using the create org cached at node click as the use org.
		String operateKey = e.getOperateKey();
		if (TBL_ASSIGN.equals(operateKey) || BTN_BD_UN_ASSIGN.equals(operateKey)
			|| TBLASSIGN_SEARCH.equals(operateKey) || TBLUNASSIGN_SEARCH.equals(operateKey)
			|| TBLASSIGN_SEARCHORG.equals( operateKey )) {
			IPageCache pageCache = this.getView().getService(IPageCache.class);
			String createOrg = pageCache.get("nowBomCreateOrg");
			String bomNumber = pageCache.get( "bomNumber" );
			List<Long> pkList = new ArrayList<>(10);
			int bomSize = Integer.parseInt( pageCache.get( "nowBomSize" ) );
			for (int i = 0 ; i < bomSize;i++){
				pkList.add( Long.valueOf( pageCache.get( "assign" + i ) ) );
			}
			if (TBL_ASSIGN.equals(operateKey)) {
				List<String> numbers = new ArrayList<>(10);
				numbers.add( bomNumber );
				FormShowParameter param = new FormShowParameter();
				Map<String, Object> params = new HashMap<>();
				params.put("ids", pkList);
				params.put("numbers", numbers);
				params.put("query", Boolean.FALSE);
				params.put("entityNumber", "pdm_mftbom");
				params.put("useOrgId", Long.valueOf(createOrg));
				param.getOpenStyle().setShowType(ShowType.Modal);
				param.setFormId(BOM_ASSIGN);
				param.setCustomParams(params);
				this.getView().showForm(param);

			} else if (BTN_BD_UN_ASSIGN.equals(operateKey)) {
				// Cancel-allocation opens the organisation tree list limited to control units, and
				// nothing opens when the entity has no control view. With strategy "1", the
				// current org is also passed as rootId.
				DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview("pdm_mftbom");
				if (null == ctrlView) {
					return;
				}
				Long currentOrgId = Long.valueOf(createOrg);
				ListShowParameter parameter = ShowFormHelper.createShowListForm("bos_org", true);
				parameter.setFormId("bos_bd_orgtreelistf7");
				parameter.setCustomParam("orgViewSchemeNumber", ctrlView.getString("number"));
				parameter.setCustomParam("orgFuncId", ctrlView.getString("treetype"));
				parameter.setCustomParam("useOrgId", currentOrgId);
				parameter.setCustomParam("bd_ctrl_strategy", assignQueryCtrlStrategy);
				parameter.setCustomParam("cancel_data", pkList);
				parameter.setCustomParam("entityNumber", "pdm_mftbom");
				if ("1".equals(assignQueryCtrlStrategy)) {
					parameter.setCustomParam("rootId", currentOrgId);
				}
				ListFilterParameter listFilterParameter = parameter.getListFilterParameter();
				if (null == listFilterParameter) {
					listFilterParameter = new ListFilterParameter();
					parameter.setListFilterParameter(listFilterParameter);
				}

				listFilterParameter.setFilter(new QFilter("structure.isctrlunit", "=", Boolean.TRUE));
				this.getView().showForm(parameter);

			} else if (TBLASSIGN_SEARCH.equals(operateKey)) {
				showAssignForm(pkList, "bd_assign_query_new");

			} else if (TBLUNASSIGN_SEARCH.equals(operateKey)) {
				showAssignForm(pkList, "bd_unassign_query");
			} else if (TBLASSIGN_SEARCHORG.equals(operateKey)) {
				showAssignQueryForm(pkList);
			}
		}
	}

	/**
	 * 校验是否可执行分配相关操作
	 *
	 * @param ids
	 * @param type 是分配，消分配还是查询分配，运用到BaseDataAssignQueryPreValidator
	 * @return 如果能执行分配操作，返回为true, 否则为false
	 */
	private boolean checkAssignDatas(List<Long> ids, String type) {
		// Runs the platform pre-validator for the operation type against the BOM create org, then
		// records the control strategy it reports for afterDoOperation. For assign_cancel the tree
		// variant is used when the entity is a tree type; any other type uses the allocation query
		// validator.
		String createOrg = getPageCache().get("nowBomCreateOrg");
		boolean success = true;
		if ("assign_cancel".equals(type)) {

			if (BaseDataCommonService.isTreeType("pdm_mftbom")) {
				Long orgId = Long.valueOf(getPageCache().get("nowBomCreateOrg"));
				TreeBaseDataCancelAssignPreValidator validator = new TreeBaseDataCancelAssignPreValidator(
					getView(),
					"pdm_mftbom",
					orgId, "assign_cancel");
				success = validator.validateDataWithSpecificOpType(getAppId(), Long.valueOf(createOrg), ids);
				assignQueryCtrlStrategy = validator.getAssignQueryCtrlStrategy();
			} else {
				BaseDataCancelAssignPreValidator validator = new BaseDataCancelAssignPreValidator(
					getView(),
					"pdm_mftbom",
					"assign_cancel");
				success = validator.validateDataWithSpecificOpType(getAppId(), Long.valueOf(createOrg), ids);
				assignQueryCtrlStrategy = validator.getAssignQueryCtrlStrategy();
			}
		} else {
			BaseDataAssignQueryPreValidator validator = new BaseDataAssignQueryPreValidator(
				getView(),
				"pdm_mftbom",
				"assign_search");
			success = validator.validateDataWithSpecificOpType(getAppId(), Long.valueOf(createOrg), ids);
			assignQueryCtrlStrategy = validator.getAssignQueryCtrlStrategy();
		}
		return success;
	}

	private boolean checkAssignDatas(List<Long> ids) {
		// Local checks for allocating the clicked BOM and its descendants: each failure shows a
		// message and returns false, and true means every check passed.
		String message = ResManager.loadKDString("分配。", "MFTBOMTreeListNewPlugin_34", "mmc-fmm-formplugin", new Object[0]);
		String createOrg = getPageCache().get("nowBomCreateOrg");
		String selectFields = "id, ctrlstrategy, status, createorg ,enable ,number";
		QFilter qfArr[] = {new QFilter("id", "in", ids)};
		// 根据ID查询BOM信息
		DynamicObjectCollection dyCol = QueryServiceHelper.query("pdm_mftbom", selectFields, qfArr);

		// None of the ids exist any more.
		if (dyCol.size() == 0) {
			return false;
		}
		// The first row's create org and strategy are the reference that every other row is
		// compared with.
		long orgId = dyCol.get(0).getLong("createorg");
		String ctrlstrategy = dyCol.get(0).getString("ctrlstrategy");
		// For strategy "2", the current create org must also equal the reference create org.
		if ("2".equals(ctrlstrategy)) {
			if (!createOrg.equals(orgId + "")) {
				getView().showErrorNotification(
					String.format(
						ResManager.loadKDString("当前组织不是数据的%1$s，不能%2$s",
							"MFTBOMTreeListNewPlugin_35",
							"mmc-fmm-formplugin",
							new Object[0]),
						getCreateOrgName(), message));
				return false;
			}
		}
		// Every BOM must be audited and enabled, must share the reference strategy, and, unless
		// the strategy is "1", must share the reference create org.
		for (int i = 0; i < dyCol.size(); i += 1) {
			if (!"C".equalsIgnoreCase(dyCol.get(i).getString("status"))) {
				getView()
					.showErrorNotification(String.format(
						ResManager.loadKDString("未审核的数据不能%s",
							"MFTBOMTreeListNewPlugin_36",
							"mmc-fmm-formplugin",
							new Object[0]),
						message));
				return false;
			}
			if (!"1".equalsIgnoreCase(dyCol.get(i).getString("enable"))) {
				getView()
					.showErrorNotification(String.format(
						ResManager.loadKDString("编码为%1$s的数据已经禁用，请先启用再%2$s",
							"MFTBOMTreeListNewPlugin_37",
							"mmc-fmm-formplugin",
							new Object[0]),
						dyCol.get(i).getString("number"), message));
				return false;
			}
			if (!"1".equals(ctrlstrategy)) {
				if (orgId != dyCol.get(i).getLong("createorg")) {
					getView()
						.showErrorNotification(String.format(
							ResManager.loadKDString("%1$s相同的数据才能批量%2$s",
								"MFTBOMTreeListNewPlugin_38",
								"mmc-fmm-formplugin",
								new Object[0]),
							getCreateOrgName(), message));
					return false;
				}
			}
			if (!ctrlstrategy.equals(dyCol.get(i).getString("ctrlstrategy"))) {
				getView()
					.showErrorNotification(String.format(ResManager.loadKDString("控制策略相同的数据才能批量%s", "MFTBOMTreeListNewPlugin_39", "mmc-fmm-formplugin",
						new Object[0]), message));
				return false;
			}
		}

		// Only strategies "1" to "4" can be allocated.
		if (!"1".equals(ctrlstrategy) && !"2".equals(ctrlstrategy) && !"3".equals(ctrlstrategy) && !"4".equals(ctrlstrategy)) {
			getView()
				.showErrorNotification(String.format(ResManager.loadKDString("控制策略为分配类型的数据才能%s", "MFTBOMTreeListNewPlugin_40", "mmc-fmm-formplugin",
					new Object[0]), message));
			return false;
		}
		// The permission check must return exactly 1 for the current user on the create org.
		long userId = Long.parseLong(RequestContext.get().getUserId());
		String appid = getAppId();
		boolean hasRight = PermissionServiceHelper
			.checkPermission(userId, "DIM_ORG", Long.parseLong(createOrg), appid, "pdm_mftbom",
				"80513208000000ac")
			== 1;
		if (!hasRight) {
			getView().showErrorNotification(
				ResManager.loadKDString("当前组织下无操作权限，禁止操作。", "MFTBOMTreeListNewPlugin_41", "mmc-fmm-formplugin",
					new Object[0]));
			return false;
		}

		String selectProperties = "isctrlunit,name";
		QFilter orgFilter = new QFilter("org", "=", Long.valueOf(createOrg));
		DynamicObject view = BaseDataServiceHelper.getCtrlview("pdm_mftbom");
		if (view == null) {
			getView()
				.showErrorNotification(ResManager.loadKDString(
					"获取控制策略的管控视图失败，请检查基础数据控制策略配置。", "MFTBOMTreeListNewPlugin_42",
					"mmc-fmm-formplugin", new Object[0]));
			return false;
		}
		// The create org must belong to the control view of the BOM entity.
		QFilter viewFilter = new QFilter("view", "=", view.get("id"));
		QFilter filters[] = {orgFilter, viewFilter};
		DynamicObject useOrg = BusinessDataServiceHelper
			.loadSingle("bos_org_structure", selectProperties, filters);
		if (useOrg == null) {
			getView().showTipNotification(
				ResManager.loadKDString("当前业务组织不在管控视图中。", "MFTBOMTreeListNewPlugin_43",
					"mmc-fmm-formplugin", new Object[0]));
			return false;
		}
		// For strategies "1" and "2", that org must also be a control unit, and the message names
		// the strategy.
		if ("2".equals(ctrlstrategy) || "1".equals(ctrlstrategy)) {
			if (!useOrg.getBoolean("isctrlunit")) {
				String ctrlstrategyName = null;
				if ("2".equals(ctrlstrategy)) {
					ctrlstrategyName = ResManager.loadKDString("按管控单元自由分配。",
						"MFTBOMTreeListNewPlugin_44",
						"mmc-fmm-formplugin",
						new Object[0]);
				} else {
					ctrlstrategyName = ResManager.loadKDString("按管控单元逐级分配。",
						"MFTBOMTreeListNewPlugin_45",
						"mmc-fmm-formplugin",
						new Object[0]);
				}

				getView().showErrorNotification(
					String.format(
						ResManager.loadKDString(
							"使用组织%1$s不是管控单元，不能分配控制策略为%2$s的基础数据。",
							"MFTBOMTreeListNewPlugin_46",
							"mmc-fmm-formplugin",
							new Object[0]),
						useOrg.getString("name"), ctrlstrategyName));
				return false;
			}
		}

		return true;

	}

	/**
	 * 获取应用ID
	 */
	private String getAppId() {
		// Returns null when the form has no app number; when looking the app up by that number
		// throws, the BOM entity's own app id is used instead.
		MainEntityType met = EntityMetadataCache.getDataEntityType(BOM_NUMBER);
		String appNumber = this.getView().getFormShowParameter().getAppId();
		String appid = null;
		if (!StringUtils.isBlank(appNumber)) {
			try {
				appid = AppMetadataCache.getAppInfo(appNumber).getId();
			} catch (Exception e) {
				appid = met.getAppId();
			}
		}
		return appid;
	}

	/**
	 * 获取创建组织
	 */
	private String getCreateOrgName() {
		// Uses the display name of this form's createorg field, or the default label when the form
		// has no such field.
		String entityID = getView().getFormShowParameter().getFormId();
		IDataEntityProperty createorgPro = EntityMetadataCache.getDataEntityType(entityID)
			.getProperties().get("createorg");
		return (null != createorgPro) ? createorgPro.getDisplayName().getLocaleValue()
			: ResManager.loadKDString("创建组织", "MFTBOMTreeListNewPlugin_47",
			"mmc-fmm-formplugin", new Object[0]);
	}

	/**
	 * 控制策略校验
	 *
	 * @return
	 */
	private boolean checkCtrlStrategy() {
		// Only checks that a control view exists for the BOM entity.
		DynamicObject view = BaseDataServiceHelper.getCtrlview(BOM_NUMBER);
		if (view == null) {
			this.getView().showErrorNotification(ResManager.loadKDString( "获取控制策略的管控视图失败， 请在“基础数据管控策略”中先配置新增。", "MFTBOMTreeListNewPlugin_13", "mmc-fmm-formplugin", new Object[0] ));
			return false;
		}
		return true;
	}

	/**
	 * 打开分配查询界面
	 *
	 * @param ids
	 * @param fromId
	 */
	private void showAssignForm(List<Long> ids, String fromId) {
		// Opens the allocation or cancel-allocation query modally for the BOM ids, using the
		// cached create org as the use org.
		Map<String, Object> params = new HashMap<>(16);
		params.put("ids", ids);
		params.put("useOrgId", Long.valueOf(getPageCache().get("nowBomCreateOrg")));
		params.put("entityNumber", "pdm_mftbom");
		CloseCallBack callBack = new CloseCallBack(this, "assignQueryCallBack");
		showForm(fromId, params, callBack, ShowType.Modal);
	}

	private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType) {
		// A null params or callback argument is simply not set on the show parameter.
		FormShowParameter param = new FormShowParameter();
		param.getOpenStyle().setShowType(showType);
		param.setFormId(formId);
		if (params != null) {
			param.setCustomParams(params);
		}

		if (closeCallBack != null) {
			param.setCloseCallBack(closeCallBack);
		}
		this.getView().showForm(param);
	}

	private void showAssignQueryForm(List<Long> ids) {
		// Works like showAssignForm but opens the by-data allocation query and also passes the
		// control strategy recorded by the last check.
		Map<String, Object> params = new HashMap<>( 16 );
		params.put( "ids", ids );
		params.put( "useOrgId", Long.valueOf( getPageCache().get( "nowBomCreateOrg" ) ) );
		params.put( "entityNumber", "pdm_mftbom" );
		params.put( "ctrlstrategy", assignQueryCtrlStrategy );
		CloseCallBack assignQueryCallBack = new CloseCallBack(this, "assignQueryCallBack");
		showForm("bd_assign_query_by_data", params, assignQueryCallBack, ShowType.Modal);
	}

}
