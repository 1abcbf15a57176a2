/*
 * Drives a graph designer custom control from a form: the plugin sends command maps whose "Action"
 * entry names the command, and it handles custom events that return the graph XML and the id of
 * the selected cell. Data for each cell is a JSON map keyed by cell id and stored in
 * "nodedata_tag", holding the process node id, a JSON list of scene group ids and a display name.
 * saveCellData writes that map after edits to processnode, selectname or scenegroup, and
 * selectCell reads it back into those fields. The graph XML is stored in "xml_tag". Before save or
 * submit, removeRepeatCellData drops map entries for cells no longer in that XML and rebuilds the
 * "entryentity" rows from the remaining entries. Edits to other fields set a page-cache flag that
 * beforeClosed uses to decide whether closing checks for unsaved changes.
 */
package kd.industry.model;

import com.alibaba.fastjson.JSON;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 工艺方案库设计界面表单插件
 */
@SuppressWarnings("unchecked")
public class ProcessPlanlibEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Keys of the four toolbar buttons; registerListener registers them for clicks and click()
     * dispatches on them.
     */
    public static final String BTN_ADD = "btn_add";
    public static final String BTN_DELETE = "btn_delete";
    public static final String BTN_SAVE = "btn_save";
    public static final String BTN_CLEAN = "btn_clean";
    /**
     * Key of the designer CustomControl that every command map is sent to through setData.
     */
    public static final String DESIGNER = "cc_mgdesigner";
    public static final String SELECTNODE = "selectNode";
    /**
     * Key of the command entry in each map sent to the designer; SAVEMXGRAPH, ADDXML, ADD_NODE,
     * DELETE_CELLS, CLEAN_GRAPH and SET_MXVALUE are the values this plugin puts under it.
     */
    public static final String ACTION = "Action";
    public static final String SAVEMXGRAPH = "saveMxgraph";
    public static final String ADDXML = "addxml";
    public static final String NODE_ID = "nodeId";
    public static final String ADD_NODE = "addPHMNode";
    /**
     * Custom event name that customEvent handles exactly like SELECT_CELL: its arguments are taken
     * as the cell id to select.
     */
    public static final String AFTER_ADD_NODE = "afterAddPHMNode";
    public static final String DELETE_CELLS = "deleteCells";
    public static final String CLEAN_GRAPH = "cleanGraph";
    public static final String SET_MXVALUE = "setMxValue";
    public static final String VALUE = "value";
    /**
     * XML_DATA, SELECT_CELL, INIT_XML_DATA, CLEAR_CONTROL_DATA and CLEAN_FLEX_DATA are the event
     * names that customEvent compares case-insensitively against incoming designer events.
     */
    public static final String XML_DATA = "xmlData";
    public static final String SELECT_CELL = "selectCell";
    public static final String INIT_XML_DATA = "initxmlData";
    public static final String CLEAR_CONTROL_DATA = "ClearControlData";
    public static final String CLEAN_FLEX_DATA = "cleanFlexData";
    /**
     * Page-cache key set to "true" by propertyChanged for ordinary field edits and read by
     * beforeClosed.
     */
    public static final String CHECKDATACHANGE = "checkDataChange";
    /**
     * Close callback id for the node detail form; closedCallBack only acts on SELECTNODE, so
     * nothing happens when this form closes.
     */
    public static final String VIEWPROCESSNODEDETIAL = "viewprocessnodedetial";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {BTN_ADD, BTN_DELETE, BTN_SAVE, BTN_CLEAN});
        BasedataEdit processNode = this.getControl("processnode");
        if (processNode != null) {
            // The null check lets the plugin run on a form layout that has no processnode field;
            // both the F7 pick and the detail view of that field are replaced by handlers in this
            // class.
            processNode.addBeforeF7SelectListener(this);
            processNode.addBeforeF7ViewDetailListener(this::beforeF7ViewDetail);
        }
    }
    
    /**
     * 查看基础资料详情事件
     * @param event 事件
     */
    public void beforeF7ViewDetail(BeforeF7ViewDetailEvent event) {
        // The platform's own detail view is cancelled; when the field holds a value, the process
        // node form is opened in view mode on that record.
        event.setCancel(true);
        DynamicObject processNode = (DynamicObject) getModel().getValue("processnode");
        if (processNode != null) {
            this.showBaseForm(VIEWPROCESSNODEDETIAL, "fmm_processplannode", processNode.getPkValue());
        }
    }
    
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        Control con = (Control) e.getSource();
        // FieldEdit控件的key
        String key = con.getKey();
        if (StringUtils.equalsIgnoreCase(key, "processnode")) {
            // selectid holds the id of the designer cell chosen in selectCell; a node pick is
            // stored per cell, so with no cell selected the pick is refused with a tip.
            String selectId = (String) getModel().getValue("selectid");
            if (StringUtils.isBlank(selectId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择节点。", "ProcessPlanlibEditPlugin_0",
                    "mmc-fmm-formplugin", new Object[0]));
                // 取消F7弹出框
                e.setCancel(true);
                return;
            }
            // The modal picker's result comes back in closedCallBack under the SELECTNODE action
            // id, which then writes the chosen key into processnode.
            this.showForm(SELECTNODE, "fmm_processplannode_f7");
            // 取消F7弹出框
            e.setCancel(true);
        }
    }
    
    /**
     * Opens a modal, read-only form; opkey becomes the action id that closedCallBack receives when
     * the form closes.
     */
    private void showForm(String opkey, String formId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, opkey));
        this.getView().showForm(formShowParameter);
    }
    
    private void showBaseForm(String opkey, String formId, Object pkId) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(formId);
        // A null key or a Long zero means "no record", so the form opens without a primary key; a
        // zero of any other numeric type is still passed on.
        if(pkId != null && !pkId.equals(0L)) {
            showParameter.setPkId(pkId);
        }
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, opkey));
        this.getView().showForm(showParameter);
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        super.propertyChanged(event);
        if (event == null)
            return;
        // Events with no property or an empty property name are ignored before the change rows are
        // read.
        IDataEntityProperty dataEntityProperty = event.getProperty();
        String propertyName = (dataEntityProperty == null) ? null : dataEntityProperty.getName();
        if (StringUtils.isEmpty(propertyName))
            return;
        ChangeData[] changeDatas = event.getChangeSet();
        // Every change row is routed by the same property name, so a multi-row change runs the
        // handler once per row with that row's old value and entity.
        for (ChangeData changeData : changeDatas) {
            Object oldObject = changeData.getOldValue();
            Object newObject = changeData.getNewValue();
            DynamicObject dataEntity = changeData.getDataEntity();

            if (StringUtils.equalsIgnoreCase("processnode", propertyName)) {
                this.processNodeChanged(oldObject, dataEntity);
            }
            else if (StringUtils.equalsIgnoreCase("selectname", propertyName)) {
                this.selectNameChanged(oldObject, newObject, dataEntity);
            }
            else if (StringUtils.equalsIgnoreCase("selectid", propertyName)) {
                this.selectIdChanged(newObject, dataEntity);
            }
            else if (StringUtils.equalsIgnoreCase("scenegroup", propertyName)) {
                this.scenGroupChanged(oldObject, dataEntity);
            }
            else if (StringUtils.equalsIgnoreCase("xml_tag", propertyName)) {
                // xml_tag 的变化不标记数据已修改
            }
            else {
                // Any field not listed above marks the page dirty; processnode, selectname,
                // selectid, scenegroup and xml_tag are tracked through the cell data instead and
                // never set this flag.
                getPageCache().put(CHECKDATACHANGE, "true");
            }
        }
    }
    
    private void processNodeChanged(Object oldObject, DynamicObject dataEntity) {
        // The new node is written into the selected cell's JSON entry; saveCellData returns false
        // only when no cell is selected.
        boolean isSuccess = this.saveCellData();
        if (!isSuccess) {
            // The old value is restored in init mode on both the model and the entity, so the
            // revert is not taken as a new edit that would re-enter propertyChanged and call
            // saveCellData again.
            getModel().beginInit();
            dataEntity.beginInit();
            dataEntity.set("processnode", oldObject);
            dataEntity.endInit();
            getModel().endInit();
            getView().updateView("processnode");
        }
    }
    
    private void scenGroupChanged(Object oldObject, DynamicObject dataEntity) {
        // Same pattern as processNodeChanged: persist into the selected cell, or restore the
        // previous scene groups when no cell is selected.
        boolean isSuccess = this.saveCellData();
        if (!isSuccess) {
            getModel().beginInit();
            dataEntity.beginInit();
            dataEntity.set("scenegroup", oldObject);
            dataEntity.endInit();
            getModel().endInit();
            getView().updateView("scenegroup");
        }
    }
    
    /**
     * Merges the current processnode, scenegroup and selectname values into the entry for the
     * selected cell and writes the whole map back to nodedata_tag; it returns false and shows a
     * tip when selectid is blank.
     */
    private boolean saveCellData() {
        Object nodedataObj = getModel().getValue("nodedata_tag");
        Object upSelectid = getModel().getValue("selectid");
        if (upSelectid != null && StringUtils.isNotBlank(upSelectid)) {
            String upSelectidstr = (String) upSelectid;
            String selectname = (String) getModel().getValue("selectname");
            Map<String, Map<String, String>> cellsDataMap;
            if (nodedataObj != null && StringUtils.isNotBlank(nodedataObj)) {
                String cellsdata = (String) nodedataObj;
                // The stored text is parsed back into the map keyed by cell id; an empty or
                // missing tag starts a new map.
                cellsDataMap = (Map<String, Map<String, String>>) JSON.parse(cellsdata);
            }
            else {
                cellsDataMap = new HashMap<String, Map<String, String>>(1);
            }
            // Starting from the existing entry keeps any keys other than the three overwritten
            // below.
            Map<String, String> cellData = cellsDataMap.getOrDefault(upSelectidstr, new HashMap<>(1));
            DynamicObject processNode = (DynamicObject) getModel().getValue("processnode");
            // A blank name falls back to the node's name; for example, if selectname is empty and
            // the chosen node is named "Drill", both the entry and the selectname field become
            // "Drill".
            if (processNode != null && StringUtils.isBlank(selectname)) {
                selectname = processNode.getString("name");
            }
            
            List<String> scenGroupIDs = new ArrayList<>(10);
            DynamicObjectCollection scenGroups =
                (DynamicObjectCollection) getModel().getValue("scenegroup");
            // Each multi-select row contributes the id of its base data record, read from the
            // fbasedataid_id property.
            for (DynamicObject scenGroup : scenGroups) {
                scenGroupIDs.add(scenGroup.getString("fbasedataid_id"));
            }
            // Scene groups are stored as a JSON array string of ids, for example ["101","102"];
            // selectCell and removeRepeatCellData parse it back with Long.parseLong.
            cellData.put("scenegroup", SerializationUtils.toJsonString(scenGroupIDs));
            // With no node the entry keeps an empty string, which removeRepeatCellData later
            // treats as "no entry row for this cell".
            cellData.put("processnode", processNode == null ? "" : processNode.getPkValue().toString());
            cellData.put("selectname", selectname);
            cellsDataMap.put(upSelectidstr, cellData);
            String jsonString = JSON.toJSONString(cellsDataMap);
            getModel().setValue("nodedata_tag", jsonString);
            getModel().setValue("selectname", selectname);
            getView().updateView("nodedata");
            getView().updateView("nodedata_tag");
            getView().updateView("selectname");
            return true;
        }
        this.getView().showTipNotification(ResManager.loadKDString("请先选择节点。",
            "ProcessPlanlibEditPlugin_0", "mmc-fmm-formplugin", new Object[0]));
        return false;
    }
    
    private void selectNameChanged(Object oldObject, Object newObject,
        DynamicObject dataEntity) {
        // Any non-string new value, including null, is sent to the designer as an empty label.
        String value = newObject instanceof String ? (String) newObject : "";
        // The designer label is updated first, then the name is persisted into the cell data; the
        // label change is not undone if persisting fails.
        this.setCellValue(value);
        boolean isSuccess = this.saveCellData();
        if (!isSuccess) {
            getModel().beginInit();
            dataEntity.beginInit();
            dataEntity.set("selectname", oldObject);
            dataEntity.endInit();
            getModel().endInit();
            getView().updateView("selectname");
        }
    }
    
    private void setCellValue(String value) {
        Object nodeId = this.getModel().getValue("selectid");
        // Without a selected cell there is no node id to address, so no command is sent.
        if (StringUtils.isBlank(nodeId)) {
            return;
        }
        CustomControl control = this.getControl(DESIGNER);
        Map<String, String> paramsMap = new HashMap<>(3);
        paramsMap.put(ACTION, SET_MXVALUE);
        paramsMap.put(VALUE, value);
        paramsMap.put(NODE_ID, nodeId.toString());
        control.setData(paramsMap);
    }
    
    private void selectIdChanged(Object newObject, DynamicObject dataEntity) {
        // Only clearing the selection is handled here; a non-null id is loaded by selectCell,
        // which fills these fields itself.
        if (newObject == null) {
            getModel().beginInit();
            dataEntity.beginInit();
            dataEntity.set("processnode", null);
            dataEntity.set("selectname", null);
            dataEntity.endInit();
            getModel().endInit();
            getView().updateView("processnode");
            getView().updateView("selectname");
        }
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        String key = formOperate.getOperateKey();
        // Only save and submit prune the cell data; an empty stored XML leaves nodedata_tag and
        // the entry rows untouched.
        if ("save".equals(key) || "submit".equals(key)) {
            String rootXml = (String) getModel().getValue("xml_tag");
            if (StringUtils.isBlank(rootXml))
                return;
            Document document;
            try {
                document = parseXml(rootXml);
            }
            catch (DocumentException ex) {
                // A parse failure becomes a business exception, which stops the save or submit
                // with the parser's message.
                throw new KDBizException(ex.getMessage());
            }
            Element root = document.getRootElement();
            // Only the direct children of <root> are compared; setXmlData has already kept just
            // the vertex and edge cells there.
            List<Element> mxCellElements = root.elements();
            this.removeRepeatCellData(mxCellElements);
        }
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // A "new" operation and afterCreateNewData both tell the designer to clear its graph, so
        // it does not keep showing the previous record's drawing.
        if (StringUtils.equalsIgnoreCase(key, "new")) {
            this.cleanGraph();
        }
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.cleanGraph();
    }
    
    private void removeRepeatCellData(List<Element> mxCellElements) {
        if (mxCellElements == null) {
            return;
        }
        // An empty graph means no cells, so the cell data, its display field and every entry row
        // are cleared.
        if (mxCellElements.isEmpty()) {
            getModel().setValue("nodedata", null);
            getModel().setValue("nodedata_tag", null);
            getModel().deleteEntryData("entryentity");
            return;
        }
        Object cellsdataObj = getModel().getValue("nodedata_tag");
        // Without stored cell data there is nothing to prune, and the existing entry rows are kept
        // as they are.
        if (cellsdataObj == null || StringUtils.isEmpty(cellsdataObj.toString())) {
            return;
        }
        String cellData = cellsdataObj.toString();
        Map<String, Map<String, String>> cellsDataMap = (Map<String, Map<String, String>>) JSON.parse(cellData);
        // Collects only the entries whose cell id still appears in the XML; this map replaces
        // nodedata_tag at the end.
        Map<String, Map<String, String>> newCellsDataMap = new HashMap<>(cellsDataMap.size());
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        DynamicObjectCollection scenGroups =
            (DynamicObjectCollection) model.getValue("scenegroup");
        // Column order here must match the argument order of addRow below: seq, process node id,
        // scene group collection, cell id.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("seq");
        vs.addField("processnodeid");
        vs.addField("sceneparam");
        vs.addField("nodeid");
        int seq = 1;
        for (Map.Entry<String, Map<String, String>> entry : cellsDataMap.entrySet()) {
            String key = entry.getKey();
            Map<String, String> value = entry.getValue();
            boolean isExist = false;
            // Linear search with a case-insensitive id match; for example, with stored keys {a, b}
            // and XML cells {a}, entry b is dropped and only a can produce a row.
            for (Element cell : mxCellElements) {
                String id = cell.attributeValue("id");
                if (!StringUtils.equalsIgnoreCase(key, id))
                    continue;
                isExist = true;
                break;
            }
            
            if (!isExist)
                continue;
            
            newCellsDataMap.put(key, value);
            // A null entry is kept in the pruned map but produces no row.
            if (value == null)
                continue;
            String processNodeId = value.get("processnode");
            
            DynamicObjectCollection entryscenGroups = new DynamicObjectCollection();
            String scenGroupJson = value.get("scenegroup");
            if (StringUtils.isNotBlank(scenGroupJson)) {
                List<String> scenGroupIds =
                    (List<String>) SerializationUtils.fromJsonString(scenGroupJson, List.class);
                for (String scenGroupId : scenGroupIds) {
                    // Each scene group becomes a multi-select row whose base data object carries
                    // only its id, parsed as a long.
                    DynamicObject scenGroupEntry = new DynamicObject(scenGroups.getDynamicObjectType());
                    DynamicObject sceneParam = new DynamicObject(
                        MetadataServiceHelper.getDataEntityType("fmm_sceneparam"));
                    sceneParam.set("id", Long.parseLong(scenGroupId));
                    scenGroupEntry.set("fbasedataid", sceneParam);
                    entryscenGroups.add(scenGroupEntry);
                }
            }
            
            // Cells without a process node stay in the JSON but get no entry row; seq advances
            // only for added rows, so the row numbers run from 1 with no gaps.
            if (StringUtils.isNotBlank(processNodeId)) {
                vs.addRow(seq++, processNodeId, entryscenGroups, key);
            }
        }

        // The old rows are removed and the new rows created in one batch while the model is in
        // init mode.
        model.beginInit();
        getModel().deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();

        // Writing the pruned map back drops data for deleted cells, so it is not saved with the
        // record.
        String jsonString = JSON.toJSONString(newCellsDataMap);
        getModel().setValue("nodedata_tag", jsonString);
        getView().updateView("entryentity");
    }
    
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if (e == null) {
            return;
        }
        IFormView fv = this.getView();
        if (fv == null) {
            return;
        }
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        // Event names are compared case-insensitively; the event arguments carry either the graph
        // XML or a cell id, depending on the event.
        if (StringUtils.equalsIgnoreCase(XML_DATA, eventName)) {
            this.setXmlData(eventArgs);
        }
        else if (StringUtils.equalsIgnoreCase(SELECT_CELL, eventName) ||
            StringUtils.equalsIgnoreCase(AFTER_ADD_NODE, eventName)) {
            this.selectCell(eventArgs);
        }
        else if (StringUtils.equalsIgnoreCase(INIT_XML_DATA, eventName)) {
            this.initXmlData();
        }
        else if (StringUtils.equalsIgnoreCase(CLEAR_CONTROL_DATA, eventName)) {
            this.clearControlData();
        }
        else if (StringUtils.equalsIgnoreCase(CLEAN_FLEX_DATA, eventName)) {
            this.cleanFlexData();
        }
    }
    
    private void cleanFlexData() {
        // Resetting selectid to null also runs selectIdChanged, which clears processnode and
        // selectname.
        getModel().setValue("selectid", null);
        getModel().setValue("xml", null);
        getModel().setValue("xml_tag", null);
        getModel().setValue("nodedata_tag", null);
    }
    
    private void clearControlData() {
        CustomControl control = this.getControl(DESIGNER);
        if (control == null) {
            return;
        }
        // Sending null clears whatever command data the control currently holds.
        control.setData(null);
    }
    
    private void initXmlData() {
        CustomControl control = this.getControl(DESIGNER);
        if (control == null)
            return;
        // Resends the stored graph XML to the designer with the ADDXML command; nothing is sent
        // while the stored XML is blank.
        String xml = (String) getModel().getValue("xml_tag");
        if (StringUtils.isNotBlank(xml)) {
            Map<String, String> paramsMap = new HashMap<>(2);
            paramsMap.put(ACTION, ADDXML);
            paramsMap.put("xml", xml);
            control.setData(paramsMap);
        }
    }
    
    private void setXmlData(String eventArgs) {
        try {
            // Cuts the text from the first "<root>" through the end of the last "</root>", where 7
            // is the length of "</root>", so any text around the XML is ignored.
            int indexOf = eventArgs.indexOf("<root>");
            int lastIndexOf = eventArgs.lastIndexOf("</root>");
            String rootXml = eventArgs.substring(indexOf, lastIndexOf + 7);
            Document document = parseXml(rootXml);
            Element root = document.getRootElement();
            List<Element> mxCellElements = root.elements();
            Iterator<Element> iterator = mxCellElements.iterator();
            // Only cells marked vertex="1" or edge="1" are kept; the list returned by elements()
            // is backed by the root, so iterator.remove deletes the other children from the
            // document that asXML serializes below.
            while(iterator.hasNext()) {
                Element mxCell = iterator.next();
                String vertex = mxCell.attributeValue("vertex");
                String edge = mxCell.attributeValue("edge");
                if("1".equals(vertex) || "1".equals(edge)) {
                    continue;
                }
                iterator.remove();
            }
            getModel().beginInit();
            // The visible xml field gets a fixed label while the full XML goes to xml_tag, all in
            // init mode, so neither write counts as a user edit.
            getModel().setValue("xml", "root xml");
            getModel().setValue("xml_tag", document.asXML());
            getModel().endInit();
            getView().updateView("xml");
        }
        catch (DocumentException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 解析XML文本，禁用DOCTYPE和外部实体
     */
    private static Document parseXml(String xml) throws DocumentException {
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (SAXException e) {
            // A reader that rejects these features fails with the same exception type that read()
            // throws, so callers handle only DocumentException.
            throw new DocumentException(e.getMessage(), e);
        }
        return reader.read(new StringReader(xml));
    }
    
    private void selectCell(String cellId) {
        Object cellsdataObj = this.getModel().getValue("nodedata_tag");
        // selectid is set before the fields are filled; a null id also triggers selectIdChanged.
        this.getModel().setValue("selectid", cellId);
        // With no stored cell data at all, the newly selected cell shows empty fields.
        if (cellsdataObj == null || StringUtils.isBlank(cellsdataObj)) {
            this.getModel().setValue("processnode", null);
            this.getModel().setValue("selectname", null);
            this.getModel().setValue("scenegroup", null);
        }
        else {
            String cellsdata = (String) cellsdataObj;
            Map<String, Map<String, String>> cellsDataMap = (Map<String, Map<String, String>>) JSON.parse(cellsdata);
            // A cell with no entry, such as one just added, also gets empty fields.
            Map<String, String> cellData = cellsDataMap.get(cellId);
            if (cellData != null) {
                if (StringUtils.isNotBlank(cellData.get("processnode"))) {
                    this.getModel().setValue("processnode", cellData.get("processnode"));
                }
                else {
                    this.getModel().setValue("processnode", null);
                }
                String scenGroupJson = cellData.get("scenegroup");
                if (StringUtils.isNotBlank(scenGroupJson)) {
                    DynamicObjectCollection scenGroups =
                            (DynamicObjectCollection) this.getModel().getValue("scenegroup");
                    // The model's own scene group collection is cleared and refilled with the
                    // stored ids, then set back on the model.
                    scenGroups.clear();
                    List<String> scenGroupIds =
                        (List<String>) SerializationUtils.fromJsonString(scenGroupJson,
                            List.class);
                    if (scenGroupIds != null && scenGroupIds.size() >= 1) {
                        for (String scenGroupId : scenGroupIds) {
                            DynamicObject scenGroupEntry =
                                    new DynamicObject(scenGroups.getDynamicObjectType());
                            // Both the id property and a base data object carrying that id are set
                            // on each row.
                            scenGroupEntry.set("fbasedataid_id", Long.parseLong(scenGroupId));
                            DynamicObject sceneParam = new DynamicObject(
                                MetadataServiceHelper.getDataEntityType("fmm_sceneparam"));
                            sceneParam.set("id", Long.parseLong(scenGroupId));
                            scenGroupEntry.set("fbasedataid", sceneParam);
                            scenGroups.add(scenGroupEntry);
                        }
                        this.getModel().setValue("scenegroup", scenGroups);
                    }
                    else {
                        this.getModel().setValue("scenegroup", scenGroups);
                    }
                }
                else {
                    this.getModel().setValue("scenegroup", null);
                }
                this.getModel().setValue("selectname", cellData.get("selectname"));
            }
            else {
                this.getModel().setValue("processnode", null);
                this.getModel().setValue("selectname", null);
                this.getModel().setValue("scenegroup", null);
            }
        }
        // Only the scene group control is refreshed explicitly here; the multi-select rows were
        // built directly on the model's collection.
        this.getView().updateView("scenegroup");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object srcCtrlObj = evt.getSource();
        // Click sources that are not controls are ignored.
        Control srcCtrl = (srcCtrlObj instanceof Control) ? (Control) srcCtrlObj : null;
        if (srcCtrl == null) {
            return;
        }
        String srcCtrlKey = srcCtrl.getKey();
        if (StringUtils.equalsIgnoreCase(BTN_SAVE, srcCtrlKey)) {
            this.saveMxgraph();
        }
        else if (StringUtils.equalsIgnoreCase(BTN_ADD, srcCtrlKey)) {
            this.addNewNode();
        }
        else if (StringUtils.equalsIgnoreCase(BTN_DELETE, srcCtrlKey)) {
            this.deleteNode();
        }
        else if (StringUtils.equalsIgnoreCase(BTN_CLEAN, srcCtrlKey)) {
            this.cleanGraph();
        }
    }

    private void saveMxgraph() {
        CustomControl control = this.getControl(DESIGNER);
        if (control == null) {
            return;
        }
        Map<String, String> paramsMap = new HashMap<>(1);
        // Sends the save command to the designer; this plugin writes no form data at this point.
        paramsMap.put(ACTION, SAVEMXGRAPH);
        control.setData(paramsMap);
    }

    private void addNewNode() {
        CustomControl control = this.getControl(DESIGNER);
        if (control == null) {
            return;
        }
        Map<String, String> paramsMap = new HashMap<>(3);
        paramsMap.put(ACTION, ADD_NODE);
        // Each new node gets a fresh id and an empty name; selectCell later finds no cell data for
        // this id, so its fields start empty.
        paramsMap.put(NODE_ID, this.getUUID());
        paramsMap.put("name", "");
        control.setData(paramsMap);
    }

    private void deleteNode() {
        CustomControl control = this.getControl(DESIGNER);
        if (control == null) {
            return;
        }
        Map<String, String> paramsMap = new HashMap<>(1);
        paramsMap.put(ACTION, DELETE_CELLS);
        control.setData(paramsMap);
    }

    private void cleanGraph() {
        CustomControl control = this.getControl(DESIGNER);
        if (control == null) {
            return;
        }
        Map<String, String> paramsMap = new HashMap<>(1);
        paramsMap.put(ACTION, CLEAN_GRAPH);
        control.setData(paramsMap);
    }

    private String getUUID() {
        UUID uuid = UUID.randomUUID();
        // A random UUID without its four dashes, so the id is 32 hexadecimal characters.
        return uuid.toString().replace("-", "");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        // A picker closed without a choice returns null, and the current value is kept.
        if (returnData == null) {
            return;
        }
        String actionId = e.getActionId();
        if (StringUtils.equalsIgnoreCase(SELECTNODE, actionId)) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            if (selectedRows.size() > 0) {
                // Only the first selected row is used; writing processnode triggers
                // processNodeChanged, which stores the node on the selected cell.
                ListSelectedRow listSelectedRow = selectedRows.get(0);
                this.getModel().setValue("processnode", listSelectedRow.getPrimaryKeyValue());
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        String checkDataChange = getPageCache().get(CHECKDATACHANGE);
        String status = (String) getModel().getValue("status");
        // The unsaved-changes check runs only when status is "A" and the dirty flag was set; for
        // example, a record in status "B" closes without the check even after edits.
        if ("A".equalsIgnoreCase(status) && "true".equalsIgnoreCase(checkDataChange)) {
            e.setCheckDataChange(true);
        }
        else {
            e.setCheckDataChange(false);
        }
    }
}
