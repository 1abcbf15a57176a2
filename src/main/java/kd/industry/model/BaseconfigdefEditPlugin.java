/*
 * Backs a form whose entry grid holds one row per field of a chosen business object, with the
 * field's caption, dotted key path, type, visible/required/lock flags and a default value.
 * Choosing the header object (configobj) clears the grid and seeds a row for createorg when that
 * object has such a field. Clicking fieldname opens a modal tree of the object's physical fields,
 * minus those already configured; clicking defaultvalue opens a base-data list or a constant
 * picker, chosen by the field's property type. Every picker closes back into closedCallBack, which
 * routes on the action ID and writes to whichever entry row is current at that moment. Static
 * helpers resolve a dotted field path into its properties and a dotted display caption.
 */
package kd.industry.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.property.ComboItemsEditPlugin;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.IBaseModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.industry.model.enums.MetaDataFieldPropEnum;
import kd.mmc.fmm.common.util.ResourceFieldHelper;

/**
 * 必录配置动态表单-插件类.
 * 
 *  kd.industry.model.BaseconfigdefEditPlugin
 */
public class BaseconfigdefEditPlugin extends AbstractFormPlugin {

	/**
	 * Form ID of the modal field-tree picker opened by showBillFieldForm.
	 */
	private final static String formId_SelectField = "fmm_billfieldselect";
	/**
	 * Custom-parameter key under which the serialized field tree JSON is passed to that picker.
	 */
	private final static String custparam_treenodes = "treenodes";
	/**
	 * Field key of the row that propertyChanged seeds, that is locked against edits and that
	 * beforeDoOperation refuses to delete.
	 */
	private final static String createorg = "createorg";// 创建组织字段

	// 返回
	private final static String callback_fieldname = "fieldnamecallback";
	/**
	 * Action ID for base-data list pickers, whose return value is a ListSelectedRowCollection.
	 */
	private final static String callback_defaulbasetvalue = "defaultbsecallback";
	/**
	 * Action ID shared by the combo and boolean pickers, because both return the same CRFormula
	 * JSON that closedCallBack parses.
	 */
	private final static String callback_defaulcombtvalue = "defaultcmbcallback";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without these listeners, neither beforeClick nor click would fire for the two controls.
		this.addClickListeners("fieldname","defaultvalue");
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate source = (FormOperate) e.getSource();
		String operateKey = source.getOperateKey();
		if (StringUtils.equals("deleteentry", operateKey)) {
			// Takes the first selected row whose fieldtag is createorg, and falls back to the
			// current row. For example, if rows 0 and 3 are selected and row 0 is the createorg
			// row, index 0 is checked.
			int currentRowIndex = Arrays.stream(((EntryGrid) this.getControl("entryentity")).getSelectRows())
					.filter(r -> createorg.equals(this.getModel().getValue("fieldtag", r))).findFirst()
					.orElse(this.getModel().getEntryCurrentRowIndex("entryentity"));
			Object fieldTag = this.getModel().getValue("fieldtag", currentRowIndex);
			if (fieldTag != null && StringUtils.equals(fieldTag.toString(), createorg)) {
				this.getView().showTipNotification(ResManager.loadKDString("\u65e0\u6cd5\u5220\u9664\u521b\u5efa\u7ec4\u7ec7\u884c\u914d\u7f6e","BaseconfigdefEditPlugin_4","mmc-fmm-formplugin",new Object[0]));
				// Cancelling stops the whole operation, so none of the selected rows are deleted
				// while the createorg row is among them.
				e.setCancel(true);
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
	}

	@Override
	public void beforeClick(BeforeClickEvent e) {
		super.beforeClick(e);
		IBaseModel model =(IBaseModel)this.getModel();
		int row = this.getModel().getEntryCurrentRowIndex("entryentity");
		Control source = (Control) e.getSource();
		String evtKey = source.getKey();
		switch (evtKey) {
		// Cancelling here keeps click from running billFiledList with no object, where
		// getMainEntityType would return null and buildBillTreeNodes would fail on
		// mainType.getName().
		case "fieldname":
			Object configObj = model.getValue("configobj");
			if (configObj == null) {
				this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u586b\u5199\u8868\u5934\u914d\u7f6e\u5bf9\u8c61","BaseconfigdefEditPlugin_0","mmc-fmm-formplugin",new Object[0]));
				e.setCancel(true);
			}
			break;
		case "defaultvalue":
			// The default-value picker is chosen from the row's field, so a field must be picked
			// first.
			Object value = model.getValue("fieldname", row);
			if (StringUtils.isBlank(value)) {
				this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u586b\u5199\u5b57\u6bb5\u540d\u79f0","BaseconfigdefEditPlugin_1","mmc-fmm-formplugin",new Object[0]));
				e.setCancel(true);
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void click(EventObject e) {
		super.click(e);
		IBaseModel model =(IBaseModel)this.getModel();
		int row = this.getModel().getEntryCurrentRowIndex("entryentity");
		Control c = (Control) e.getSource();
		// The key is lowercased before matching, so the case labels must stay lowercase.
		String key = c.getKey().toLowerCase();
		switch (key) {
		case "fieldname":
			billFiledList();// 选择字段
			break;
		case "defaultvalue":
			// 取字段标识
			String fieldTag = (String) model.getValue("fieldtag", row);
			openConstantView(fieldTag);
			break;
		default:
			break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		switch (key) {
		case "configobj":
			// The rewrite runs in init mode, which is why the grid is refreshed explicitly with
			// updateView once endInit has run.
			this.getModel().beginInit();
			this.getModel().deleteEntryData("entryentity"); // 清空分录行数据
			// 以下是新增一条创建组织分录行
			MainEntityType mainEntityType = this.getMainEntityType("configobj");
			// mainEntityType is null when configobj was cleared, and then no createorg row is
			// seeded.
			IDataEntityProperty createorgProp = mainEntityType == null ? null : mainEntityType.findProperty(createorg);
			if (createorgProp != null) {// 有创建组织字段，新增一行
				int newEntryRow = this.getModel().createNewEntryRow("entryentity");
				// For the single key createorg, the caption is the head label followed by the
				// field's display name, joined with a dot.
				Map<String, Object> fieldMap = buildPropFullCaption(mainEntityType, createorg);
				IDataEntityProperty property = (IDataEntityProperty) fieldMap.get("fieldproperty");
				String fieldType = MetaDataFieldPropEnum.getName(property.getClass());
				this.getModel().setValue("fieldname", fieldMap.get("fieldCaption"), newEntryRow);
				this.getModel().setValue("fieldtag", createorg, newEntryRow);
				this.getModel().setValue("fieldtype", fieldType, newEntryRow);
				this.getModel().setValue("visible", true, newEntryRow);// 默认显示
				this.getModel().setValue("mustinputble", true, newEntryRow);// 默认必录
				this.getModel().setValue("islock", false, newEntryRow);// 默认不锁定
				// Locks these cells only on the seeded row, so createorg stays visible, required
				// and unlocked, while its default value can still be picked.
				this.getView().setEnable(false, newEntryRow, new String[] { "fieldname", "visible", "mustinputble", "islock" });
			} else {
				// Without a createorg field, one blank row is inserted so that the grid is not
				// left empty.
				this.getModel().insertEntryRow("entryentity", 1);
			}
			this.getModel().endInit();
			this.getView().updateView("entryentity", 0);
			break;
		// This also fires when closedCallBack writes fieldname, which resets the row before the
		// new tag and type are set.
		case "fieldname":// 选择字段时清除相关配置
			clearFieldreltext();
			break;
		case "defaultvalue":

			break;
		default:
			break;
		}
	}

	/**
	 * 选择字段框，清除相关配置
	 */
	private void clearFieldreltext() {
		// Resets the current row's flags, default value and description, so the previous field's
		// settings do not carry over to a newly picked field.
		IDataModel model = this.getModel();
		int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
		String fieldname = (String) this.getModel().getValue("fieldname", rowIndex);
		model.beginInit();
		model.setValue("visible", false, rowIndex);
		model.setValue("mustinputble", false, rowIndex);
		model.setValue("islock", false, rowIndex);
		model.setValue("defaultvalue", "", rowIndex);
		model.setValue("defaultvaluetxt", "", rowIndex);
		model.setValue("defaultvaluetxt_tag", "", rowIndex);
		model.setValue("fielddesc", "", rowIndex);
		// An empty fieldname means the selection was cleared, so the tag and type are blanked as
		// well; otherwise they are left for closedCallBack to overwrite.
		if(StringUtils.isEmpty(fieldname)) {// 选择时取消了
			model.setValue("fieldname", "", rowIndex);
			model.setValue("fieldtag", "", rowIndex);
			model.setValue("fieldtype", "", rowIndex);
		}
		// Values were set in init mode, so each changed cell is refreshed one by one below.
		model.endInit();
		this.getView().updateView("visible", rowIndex);
		this.getView().updateView("mustinputble", rowIndex);
		this.getView().updateView("islock", rowIndex);
		this.getView().updateView("defaultvalue", rowIndex);
		this.getView().updateView("defaultvaluetxt", rowIndex);
		this.getView().updateView("fieldname", rowIndex);
		this.getView().updateView("fieldtag", rowIndex);
		this.getView().updateView("fieldtype", rowIndex);
		this.getView().updateView("fielddesc", rowIndex);
	}

	/**
	 * 打开常量选择界面
	 * 
	 * @param fieldTag
	 */
	private void openConstantView(final String fieldTag) {
		if(StringUtils.isEmpty(fieldTag)) return;
		MainEntityType destMainType = this.getMainEntityType("configobj");
		if (destMainType == null)
			return;
		// 模拟层级式字段找到最末端的字段
		String targetPropName = fieldTag;
		if (targetPropName.contains(".")) {
			String[] field = targetPropName.split("[.]");
			targetPropName = field[field.length - 1];
		}
		IDataEntityProperty targetProperty = destMainType.findProperty(targetPropName);
		// Only base data, multi base data, combo and boolean fields open a picker; any other
		// property type does nothing.
		if (targetProperty instanceof BasedataProp) {
			BasedataProp prop = (BasedataProp) targetProperty;
			ListShowParameter para = null;
			if (prop != null) {
				String baseEntityId = prop.getBaseEntityId();
				if (StringUtils.isBlank(baseEntityId)) {
					this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u591a\u7c7b\u522b\u57fa\u7840\u8d44\u6599\u7c7b\u578b\u3002","BaseconfigdefEditPlugin_2","mmc-fmm-formplugin",new Object[0]));
					return;
				}
				if (FormMetadataCache.getListFormConfig(baseEntityId) == null) {
					this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u57fa\u7840\u8d44\u6599\u672a\u8bbe\u8ba1F7\u5217\u8868\u3002","BaseconfigdefEditPlugin_3","mmc-fmm-formplugin",new Object[0]));
					return;
				}
				// The createorg field gets a multi-select list, while any other single base-data
				// field gets a single-select list.
				if (StringUtils.equals(targetPropName, "createorg"))
					para = createShowListForm(baseEntityId, true);
				else
					para = createShowListForm(baseEntityId, false);
			}
			if (para == null)
				return;
			// The list returns its selected rows through this action ID to receiveConstantData.
			para.setCloseCallBack(new CloseCallBack(this, callback_defaulbasetvalue));
			this.getView().showForm(para);
		}else if(targetProperty instanceof MulBasedataProp) {
			MulBasedataProp prop = (MulBasedataProp) targetProperty;
			ListShowParameter para = null;
			if (prop != null) {
				String baseEntityId = prop.getBaseEntityId();
				if (StringUtils.isBlank(baseEntityId)) {
					this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u591a\u7c7b\u522b\u57fa\u7840\u8d44\u6599\u7c7b\u578b\u3002","BaseconfigdefEditPlugin_2","mmc-fmm-formplugin",new Object[0]));
					return;
				}
				if (FormMetadataCache.getListFormConfig(baseEntityId) == null) {
					this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u57fa\u7840\u8d44\u6599\u672a\u8bbe\u8ba1F7\u5217\u8868\u3002","BaseconfigdefEditPlugin_3","mmc-fmm-formplugin",new Object[0]));
					return;
				}
				// Multi base-data fields always open in multi-select mode.
				para = createShowListForm(baseEntityId, true);
			}
			if (para == null)
				return;
			para.setCloseCallBack(new CloseCallBack(this, callback_defaulbasetvalue));
			this.getView().showForm(para);
		} else if (targetProperty instanceof ComboProp) {
			// The combo and boolean pickers share one action ID, since both return a CRFormula
			// JSON string.
			showComboForm((ComboProp) targetProperty, callback_defaulcombtvalue);
		} else if (targetProperty instanceof BooleanProp) {
			showBooleanForm(callback_defaulcombtvalue);
		}
	}
	
	private void setSelectedRows(ListShowParameter para) {
		int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
		// defaultvaluetxt_tag holds the semicolon-joined primary keys written by
		// receiveConstantData. For example, "101;205" preselects rows 101 and 205.
		String ids = (String) this.getModel().getValue("defaultvaluetxt_tag", currentRowIndex);
		if(ids!=null && StringUtils.isNotBlank(ids)) {
			String []split=ids.split(";");
			// Each part must parse as a long, or parseLong throws; collecting to a set drops
			// repeated IDs.
			Set<Long> collect = Arrays.stream(split).map(k->Long.parseLong(k)).collect(Collectors.toSet());
			para.setSelectedRows(collect.toArray());
		}
	}
	
	/**
	 * Creates the list form and preselects the IDs already stored on the current row.
	 */
	protected ListShowParameter createShowListForm(String entityID,Boolean isMultiSelect) {
		ListShowParameter showListForm = ShowFormHelper.createShowListForm(entityID, isMultiSelect);
		setSelectedRows(showListForm);
		return showListForm;
	}

	/**
	 * 显示常量选择界面-枚举，组合类型
	 * 
	 * @param comboProp
	 * @param sourceCtrlKey
	 */
	private void showComboForm(final ComboProp comboProp, final String sourceCtrlKey) {
		// Opens the shared constant-view form as a modal and passes the field's combo items in the
		// serialized form built by getItems.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("msplan_constantview");
		showParameter.getCustomParams().put("comboProp", getComboItems(comboProp));
		showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	/**
	 * 显示常量选择界面-逻辑值
	 * 
	 * @param sourceCtrlKey
	 */
	private void showBooleanForm(final String sourceCtrlKey) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("msplan_constantview");
		// Uses the same constant form as combo fields, but with two fixed items built by
		// getBooleanItems.
		showParameter.getCustomParams().put("comboProp", getBooleanItems());
		showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	/**
	 * Bean that wraps a ValueMapItem list; the annotation on the getter tells the serializer the
	 * element type of the collection.
	 */
	public static class ComboToJsonSerializer {

		private List<ValueMapItem> items = new ArrayList<>(10);

		@CollectionPropertyAttribute(collectionItemPropertyType = ValueMapItem.class)
		public List<ValueMapItem> getItems() {
			return items;
		}

		public void setItems(List<ValueMapItem> items) {
			this.items = items;
		}
	}

	private Object getComboItems(ComboProp comboProp) {
		List<ValueMapItem> items = comboProp.getComboItems();
		return getItems(items);
	}

	private Object getBooleanItems() {
		List<ValueMapItem> items = new ArrayList<>(2);
		// The two boolean items carry the values "0" and "1", each with a localized caption.
		ValueMapItem noItem = new ValueMapItem("", "0",new LocaleString(ResManager.loadKDString("\u5426","BaseconfigdefEditPlugin_5","mmc-fmm-formplugin",new Object[0])));
		ValueMapItem yesItem = new ValueMapItem("", "1", new LocaleString(ResManager.loadKDString("\u662f","BaseconfigdefEditPlugin_6","mmc-fmm-formplugin",new Object[0])));
		items.add(noItem);
		items.add(yesItem);
		return getItems(items);
	}

	/**
	 * Serializes the wrapper into a map and returns its "Items" entry; if the map has no such
	 * entry, the raw item list is returned instead.
	 */
	private Object getItems(List<ValueMapItem> items) {
		ComboToJsonSerializer comboJson = new ComboToJsonSerializer();
		comboJson.setItems(items);
		List<IDataEntityType> dts = new ArrayList<>(10);
		dts.add(OrmUtils.getDataEntityType(ComboItemsEditPlugin.ComboJsonSerializer.class));
		DcJsonSerializer serializer = new DcJsonSerializer(new ListDcxmlBinder(false, dts));
		Map<String, Object> mapCombo = serializer.serializeToMap(comboJson, null);
		if (mapCombo.get("Items") != null)
			return mapCombo.get("Items");
		return items;
	}

	// 获取单据字段列表
	private void billFiledList() {
		int row = this.getModel().getEntryCurrentRowIndex("entryentity");

		MainEntityType srcbillMainType = this.getMainEntityType("configobj");//业务单据
		// Includes the primary key field and only physical fields; in buildFldTreeNodes,
		// "physical" means a property with a non-blank alias.
		BillTreeBuildParameter parameter = new BillTreeBuildParameter(srcbillMainType);
		parameter.setIncludePKField(true);
		parameter.setOnlyPhysicsField(true);
		// The getter returns -1 when the grid has no current row, and then no picker opens.
		if (row > -1) {
			TreeNode srcBillNode = this.buildBillTreeNodes(parameter);
			String nodesJson = SerializationUtils.toJsonString(srcBillNode);
			this.showBillFieldForm(nodesJson, callback_fieldname);
		}
	}

	private void showBillFieldForm(final String nodesJson, final String actionId) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(formId_SelectField);
		showParameter.getCustomParams().put(custparam_treenodes, nodesJson);
		showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	private TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
		MainEntityType mainType = parameter.getMainType();

		// Root node with an empty parent; its ID is the main type's name, which each entity node
		// uses as its parent ID.
		TreeNode billNode = new TreeNode("", mainType.getName(), mainType.getDisplayName().toString());
		billNode.setIsOpened(true);

		List<TreeNode> fldNodes = buildFldTreeNodes(parameter);
		// Drops field nodes whose ID equals a fieldtag already in the grid, so the same field
		// cannot be configured twice.
		Set<String> fieldsSet = getExistsFields();
		if (!fieldsSet.isEmpty()) {// 已存在的字段需要删除
			removeFields(fldNodes, fieldsSet);
		}
		// 构建树节点
		Map<String, TreeNode> nodeMap = new HashMap<String, TreeNode>(16);
		// Indexes every node by ID first, so that parent lookup works whatever order the nodes are
		// in.
		for (TreeNode node : fldNodes) {
			nodeMap.put(node.getId(), node);
		}

		TreeNode parentNode;
		for (TreeNode node : fldNodes) {
			parentNode = nodeMap.get(node.getParentid());

			// Nodes whose parent is not in the list, such as the entity nodes, are attached
			// directly under the root.
			if (parentNode == null) {
				node.setParentid(billNode.getId());
				billNode.addChild(node);
			} else
				parentNode.addChild(node);
		}

		return billNode;
	}

	/**
	 * 获取已配置的字段
	 * 
	 * @return
	 */
	private Set<String> getExistsFields() {
		// Collects the fieldtag of each grid row, including null or empty tags of blank rows,
		// which match no node.
		DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity("entryentity");
		Set<String> fieldsSet = new HashSet<String>(entryEntitys.size());
		for (DynamicObject entryEntity : entryEntitys) {
			fieldsSet.add(entryEntity.getString("fieldtag"));
		}
		return fieldsSet;
	}

	/**
	 * 排除已存在的字段，使其在新节点中不显示
	 */
	private void removeFields(List<TreeNode> fldNodes, Set<String> treeNodeIds) {
		Iterator<TreeNode> treeNodeIterator = fldNodes.iterator();
		while (treeNodeIterator.hasNext()) {
			TreeNode treeNode = treeNodeIterator.next();
			if (treeNodeIds.contains(treeNode.getId()))
				treeNodeIterator.remove();
		}
	}

	/**
	 * 构造字段树列表节点信息
	 * 
	 * @param parameter
	 * @return
	 */
	public static List<TreeNode> buildFldTreeNodes(BillTreeBuildParameter parameter) {
		List<TreeNode> nodes = new ArrayList<TreeNode>(10);
		MainEntityType mainType = parameter.getMainType();

		// 没有设置实体，全部选择
		HashSet<String> selectedEntity = new HashSet<String>(10);
		// An empty selection in the parameter means every entity of the main type is taken.
		selectedEntity.addAll(parameter.getSelectedEntity());

		if (selectedEntity.size() == 0) {
			for (String entityKey : mainType.getAllEntities().keySet()) {
				selectedEntity.add(entityKey);
			}
		}

		for (Map.Entry<String, EntityType> entry : mainType.getAllEntities().entrySet()) {
			EntityType entityType = entry.getValue();
			// 未选中的链接实体跳过
			if (!selectedEntity.contains(entry.getKey()) && entityType instanceof LinkEntryType) {
				continue;
			}

			String entityNodeId = entityType.getName();
			String entityNodeName = "";
			boolean isHead = false;
			// The header entity gets the fixed node ID "billhead" and the head label; other
			// entities use their name and display name.
			if (entityType instanceof MainEntityType) {
				entityNodeName = ResManager.loadKDString("\u5355\u636e\u5934","BaseconfigdefEditPlugin_7","mmc-fmm-formplugin",new Object[0]);
				entityNodeId = "billhead";
				isHead = true;
			} else if (entityType.getDisplayName() != null)
				entityNodeName = entityType.getDisplayName().toString();

			TreeNode entityNode = new TreeNode(mainType.getName(), entityNodeId, entityNodeName);
			entityNode.setIsOpened(true);
			List<TreeNode> entityFldNodes = new ArrayList<TreeNode>(10);
			for (IDataEntityProperty property : entityType.getFields().values()) {
				// With only-physics set, properties with a blank alias are left out.
				if (parameter.isOnlyPhysicsField() && StringUtils.isBlank(property.getAlias())) {
					continue;
				}
				TreeNode fldNode = null;

				// Head fields are built with an empty extend-name prefix, and entry fields with
				// their entity's extend name.
				if (isHead) {
					fldNode = ResourceFieldHelper.BuildFldTreeNode(property, parameter.getMatchedProperty(),
							parameter.getMatchedClassType(), entityNode, "", parameter.isDynamicText());
				} else {
					fldNode = ResourceFieldHelper.BuildFldTreeNode(property, parameter.getMatchedProperty(),
							parameter.getMatchedClassType(), entityNode, entityType.getExtendName(),
							parameter.isDynamicText());
				}

				if (fldNode != null) {
					entityFldNodes.add(fldNode);
				}
			}

			// An entity node is added only if it has at least one field node, and it is always
			// placed before its fields.
			if (entityFldNodes.size() > 0) {
				// 添加实体到树列表中
				nodes.add(entityNode);
				nodes.addAll(entityFldNodes);
			}

		}

		return nodes;
	}

	private MainEntityType getMainEntityType(String entityname) {
		// Resolves metadata from the primary key of the object selected in the given header field;
		// the method returns null when nothing is selected.
		DynamicObject entityObject = (DynamicObject) this.getModel().getValue(entityname);
		MainEntityType dataEntityType = null;
		if (entityObject != null) {
			Object billentityPkValue = entityObject.getPkValue();
			dataEntityType = MetadataServiceHelper.getDataEntityType(billentityPkValue.toString());
			return dataEntityType;
		}
		return null;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		// The row is read when the popup closes, so the result goes to whatever row is current
		// then.
		int row = this.getModel().getEntryCurrentRowIndex("entryentity");
		switch (actionId) {
		case callback_fieldname:
			// A null or blank return means the picker was closed without a choice.
			if (returnData == null || StringUtils.isBlank(returnData))
				return;
			String fieldId = (String) returnData;
			MainEntityType srcbillMainType = this.getMainEntityType("configobj");//业务单据
			Map<String, Object> fieldMap = buildPropFullCaption(srcbillMainType, fieldId);
			// fieldname is written first, so the propertyChanged reset runs before the tag and
			// type below are set.
			this.getModel().setValue("fieldname", fieldMap.get("fieldCaption"), row);
			this.getModel().setValue("fieldtag", fieldId, row);
			IDataEntityProperty property = (IDataEntityProperty) fieldMap.get("fieldproperty");
			// The type name is derived from the class of the last property resolved along the
			// path.
			String fieldType = MetaDataFieldPropEnum.getName(property.getClass());
			this.getModel().setValue("fieldtype", fieldType, row);
			break;
		case callback_defaulbasetvalue:
			// Returns that are not row collections are ignored.
			if (!(returnData instanceof ListSelectedRowCollection)) {
				break;
			}
			if (StringUtils.isBlank(returnData) || ((ListSelectedRowCollection) returnData).size() == 0)
				return;
			receiveConstantData((ListSelectedRowCollection) returnData);
			break;
		case callback_defaulcombtvalue:
			// The CRFormula's description is shown in the grid, and its expression is stored in
			// the tag cell.
			String formulaJson = (String) returnData;
			if (StringUtils.isEmpty(formulaJson)) {
				return;
			}
			CRFormula formula = SerializationUtils.fromJsonString(formulaJson, CRFormula.class);
			this.getModel().setValue("defaultvalue", formula.getExprDesc(), row);
			this.getModel().setValue("defaultvaluetxt", formula.getExprDesc(), row);
			this.getModel().setValue("defaultvaluetxt_tag", formula.getExpression(), row);
			break;
		default:
			break;
		}
	}

	private void receiveConstantData(ListSelectedRowCollection returnData) {
		if (returnData == null || returnData.size() < 1)
			return;
		// Names and IDs keep the same order. For example, rows A(101) and B(205) give "A;B" and
		// "101;205".
		List<String> defaultNames = returnData.stream().map(k -> k.getName()).collect(Collectors.toList());
		List<String> defaultIds = returnData.stream().map(k -> k.getPrimaryKeyValue().toString()).collect(Collectors.toList());
		CRFormula formula = new CRFormula();
		formula.setExprTran(StringUtils.join(defaultNames.toArray(), ";"));
		formula.setExpression(StringUtils.join(defaultIds.toArray(), ";"));
		SerializationUtils.toJsonString(formula);

		int row = this.getModel().getEntryCurrentRowIndex("entryentity");
		// The display cells get the joined names, while the tag keeps the joined IDs that
		// setSelectedRows later splits.
		this.getModel().setValue("defaultvalue", formula.getExprTran(), row);
		this.getModel().setValue("defaultvaluetxt", formula.getExprTran(), row);
		this.getModel().setValue("defaultvaluetxt_tag", formula.getExpression(), row);
	}

	/**
	 * Resolves the path with findPropertys, then joins one caption per segment with a dot. A
	 * display name is used where available; otherwise the segment key is used. The head label is
	 * prefixed when the first property belongs directly to the main entity (or, for an entry, when
	 * its item type is the main entity).
	 */
	public static Map<String, Object> buildPropFullCaption(final EntityType mainType, final String fullPropName) {
		List<String> captions = new ArrayList<String>(10);
		Map<String, Object> resultMap = new HashMap<String, Object>(16);
		IDataEntityProperty property = null;
		Map<String, IDataEntityProperty> props = findPropertys(mainType, fullPropName);
		// Only the first entry decides the head-label prefix; findPropertys keeps entries in path
		// order.
		IDataEntityProperty firstProp = props.entrySet().iterator().next().getValue();
		if (firstProp != null) {
			IDataEntityType parentType = null;

			if (firstProp instanceof EntryProp) {
				parentType = ((EntryProp) firstProp).getItemType();
			} else {
				parentType = firstProp.getParent();
			}
			if (parentType instanceof MainEntityType) {
				captions.add(ResManager.loadKDString("\u5355\u636e\u5934","BaseconfigdefEditPlugin_7","mmc-fmm-formplugin",new Object[0]));
			}
		}
		for (Map.Entry<String, IDataEntityProperty> item : props.entrySet()) {

			// A segment that did not resolve falls back to its raw key in the caption.
			if (item.getValue() == null) {
				captions.add(item.getKey());
			} else {
				property = item.getValue();
				if (property instanceof DynamicProperty) {
					LocaleString displayCaption = ((DynamicProperty) property).getDisplayName();
					captions.add(displayCaption == null ? item.getKey() : displayCaption.toString());
				} else {
					captions.add(item.getKey());
				}
			}
		}

		resultMap.put("fieldCaption", StringUtils.join(captions.toArray(), "."));
		// property ends as the last resolved property in path order, or null if no segment
		// resolved.
		resultMap.put("fieldproperty", property);
		return resultMap;
	}

	public static Map<String, IDataEntityProperty> findPropertys(final EntityType mainType, final String fullPropName) {
		Map<String, IDataEntityProperty> props = new LinkedHashMap<String, IDataEntityProperty>(10);

		// 处理单据头
		if (mainType.getName().equalsIgnoreCase(fullPropName) || "billhead".equalsIgnoreCase(fullPropName)) {
			props.put(fullPropName, mainType.getPrimaryKey());
			return props;
		}

		IDataEntityProperty prop = null;
		String[] keys = fullPropName.split("\\.");
		String key1 = null;

		int index = 0;
		boolean flag = false;
		// Finds the first segment that differs from the type's extend name; flag stops later
		// segments from replacing it. For "entryentity.qty", when the extend name matches neither
		// segment, key1 is "entryentity" and index is 0.
		for (int i = 0; i < keys.length; i++) {
			if (flag == false && !keys[i].equals(mainType.getExtendName())) {
				key1 = keys[i];
				index = i;
				flag = true;
			}
		}

		// Points at the segment after key1, and is advanced as each later segment is consumed.
		int nextKeyIndex = index + 1;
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
				// If the first segment is unknown, the whole path is stored under its full name
				// with a null property.
				props.put(fullPropName, null);
			} else {
				props.put(key1, prop);
				String key2 = keys[nextKeyIndex];
				// 处理字段为单据体字段的情况
				if (prop instanceof EntryProp) {
					prop = mainType.findProperty(key2);
					if (prop == null) {
						prop = mainType.findProperty(key1 + "." + key2);
					}
					nextKeyIndex += 1;
					if (prop != null) {
						props.put(key2, prop);
					}
				}
				// 处理字段为基础资料的情况
				if (prop instanceof BasedataProp) {
					if (keys.length > nextKeyIndex) {
						key2 = keys[nextKeyIndex];
						nextKeyIndex += 1;
						BasedataProp bdProp1 = (BasedataProp) prop;
						MainEntityType baseEntityType1 = (MainEntityType) bdProp1.getComplexType();
						IDataEntityProperty primaryKey = null;
						// 取基础资料id字段
						if (baseEntityType1.getPrimaryKey().getName().equals(key2)) {
							primaryKey = baseEntityType1.getPrimaryKey();
						} else {
							primaryKey = baseEntityType1.findProperty(key2);
						}
						if (primaryKey != null) {
							props.put(key2, primaryKey);
						}

						if (primaryKey instanceof BasedataProp && keys.length > nextKeyIndex) {
							String key3 = keys[nextKeyIndex];
							nextKeyIndex += 1;
							BasedataProp bdProp2 = (BasedataProp) primaryKey;
							MainEntityType baseEntityType2 = (MainEntityType) bdProp2.getComplexType();
							IDataEntityProperty primaryKey2 = null;
							// 取基础资料id字段
							if (baseEntityType2.getPrimaryKey().getName().equals(key3)) {
								primaryKey2 = baseEntityType2.getPrimaryKey();
							} else {
								primaryKey2 = baseEntityType2.findProperty(key3);
							}
							if (primaryKey2 != null) {
								props.put(key3, primaryKey2);
							}

						}
					}
				}
			}
		}
		return props;
	}
}
