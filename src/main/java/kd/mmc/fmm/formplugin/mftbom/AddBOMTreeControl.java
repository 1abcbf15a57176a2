/*
 * Lets the user choose which material columns a BOM tree shows, and hands the choice back to the
 * form that opened this one. On new data the entry grid is filled with one row per column, each
 * holding a localized label and a visible flag. The rows come either from a fixed default of five
 * rows or from a key-to-flag map the caller passes in the "control" custom parameter. Toolbar
 * items set every row except material number and name to shown or hidden. The OK button turns each
 * row's label back into its field key, returns the map to the parent and closes the view. Rows are
 * tied to field keys only by the localized label text, so building, toggling and reading the grid
 * must all load the same resource strings.
 */
package kd.mmc.fmm.formplugin.mftbom;

import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 多BOM选择控制，用户可以操作显示哪些树形节点信息在表单中
 */
public class AddBOMTreeControl extends AbstractFormPlugin {

    private static final String ENTRYENTITY = "entryentity";
    private static final String FIELDKEY = "fieldkey";
    private static final String VISIBLE = "visible";
    private static final String BTN_OK = "btnok";
    private static final String BTN_ALLSHOW = "btnallshow";
    private static final String BTN_ALLHIDE = "btnallhide";
    private static final String BARAP = "advcontoolbarap";
    /**
     * These five strings are the keys of the map returned to the parent, and the keys expected in
     * the incoming custom parameter.
     */
    private static final String KEY_MATERIAL_NUMBER = "masterid.number";
    private static final String KEY_MATERIAL_NAME = "masterid.name";
    private static final String KEY_MATERIAL_MODELS = "masterid.modelnum";
    private static final String KEY_MATERIAL_ASSIST_ATTR = "auxproperty";
    private static final String KEY_MATERIAL_ATTR = "materialattr";
    /**
     * Name of the custom parameter that carries the caller's previous choice as a JSON map.
     */
    private static final String CACHEKEY_CONTROL  = "control";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only OK is a plain button; show-all and hide-all live on the toolbar, so their clicks
        // arrive through itemClick instead.
        addClickListeners(BTN_OK);
        addItemClickListeners(BARAP);
    }

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object customParam = formShowParameter.getCustomParam(CACHEKEY_CONTROL);
        // No parameter means no earlier choice, so the fixed default layout is used.
        if(customParam == null) {
            initGrid();
        }else{
            // Values are read back as the Boolean flags that click returns to the parent.
            Map<String,Boolean> map = SerializationUtils.fromJsonString(customParam.toString(),Map.class);
            this.initGrid(map);
        }
        // Rows 0 and 1 get a locked visible checkbox; in the default grid these are material
        // number and name.
        this.getView().setEnable(Boolean.FALSE, 0, VISIBLE);
        this.getView().setEnable(Boolean.FALSE, 1, VISIBLE);
    }

    /**
     * Adds one row per map entry, in the map's iteration order, and turns each field key into its
     * label. For example, {"masterid.number":true,"auxproperty":false} yields a checked 物料编码 row
     * followed by an unchecked 辅助属性 row.
     */
    private void initGrid(Map<String,Boolean> map) {
        IDataModel model = this.getModel();
        Iterator iterator = map.entrySet().iterator();

        while (iterator.hasNext()){
            Map.Entry<String,Boolean> entry = (Map.Entry)iterator.next();
            // The row is created before the key is matched, so a key that matches no case still
            // leaves a row with no label or flag set.
            int index = model.createNewEntryRow(ENTRYENTITY);
            String key = entry.getKey();
            Boolean value = entry.getValue();
            switch (key){
                case KEY_MATERIAL_NUMBER:
                    model.setValue(FIELDKEY,ResManager.loadKDString("物料编码","AddBOMTreeControl_0","mmc-fmm-formplugin", new Object[0]),index);
                    model.setValue(VISIBLE,value,index);
                    break;
                case KEY_MATERIAL_NAME:
                    model.setValue(FIELDKEY,ResManager.loadKDString("物料名称","AddBOMTreeControl_1","mmc-fmm-formplugin", new Object[0]),index);
                    model.setValue(VISIBLE,value,index);
                    break;
                case KEY_MATERIAL_MODELS:
                    model.setValue(FIELDKEY,ResManager.loadKDString("规格型号","AddBOMTreeControl_2","mmc-fmm-formplugin", new Object[0]),index);
                    model.setValue(VISIBLE,value,index);
                    break;
                case KEY_MATERIAL_ASSIST_ATTR:
                    model.setValue(FIELDKEY,ResManager.loadKDString("辅助属性","AddBOMTreeControl_3","mmc-fmm-formplugin", new Object[0]),index);
                    model.setValue(VISIBLE,value,index);
                    break;
                case KEY_MATERIAL_ATTR:
                    model.setValue(FIELDKEY,ResManager.loadKDString("物料属性","AddBOMTreeControl_4","mmc-fmm-formplugin", new Object[0]),index);
                    model.setValue(VISIBLE,value,index);
                    break;
            }
        }
    }

    /**
     * Fixed order: number and name shown, then spec/model, auxiliary property and material
     * attribute hidden, which puts number and name at the locked rows 0 and 1.
     */
    private void initGrid() {
        IDataModel model = this.getModel();
        int index = model.createNewEntryRow(ENTRYENTITY);
        model.setValue(FIELDKEY,ResManager.loadKDString("物料编码","AddBOMTreeControl_0","mmc-fmm-formplugin", new Object[0]),index);
        model.setValue(VISIBLE,Boolean.TRUE,index);
        int index_name = model.createNewEntryRow(ENTRYENTITY);
        model.setValue(FIELDKEY,ResManager.loadKDString("物料名称","AddBOMTreeControl_1","mmc-fmm-formplugin", new Object[0]),index_name);
        model.setValue(VISIBLE,Boolean.TRUE,index_name);
        int index_models = model.createNewEntryRow(ENTRYENTITY);
        model.setValue(FIELDKEY,ResManager.loadKDString("规格型号","AddBOMTreeControl_2","mmc-fmm-formplugin", new Object[0]),index_models);
        model.setValue(VISIBLE,Boolean.FALSE,index_models);
        int index_assit = model.createNewEntryRow(ENTRYENTITY);
        model.setValue(FIELDKEY,ResManager.loadKDString("辅助属性","AddBOMTreeControl_3","mmc-fmm-formplugin", new Object[0]),index_assit);
        model.setValue(VISIBLE,Boolean.FALSE,index_assit);
        int index_marter = model.createNewEntryRow(ENTRYENTITY);
        model.setValue(FIELDKEY,ResManager.loadKDString("物料属性","AddBOMTreeControl_4","mmc-fmm-formplugin", new Object[0]),index_marter);
        model.setValue(VISIBLE,Boolean.FALSE,index_marter);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if(StringUtils.equals(BTN_OK,key)){
            DynamicObjectCollection colls = this.getModel().getEntryEntity(ENTRYENTITY);
            Map<String, Boolean> map =null;
            // With an empty grid nothing is returned to the parent and the form stays open.
            if (colls.isEmpty()){
                return;
            }
            // LinkedHashMap keeps the grid's row order, so reopening the form with this map
            // rebuilds the rows in the same order.
            map = new LinkedHashMap<>(colls.size());
            Iterator iterator = colls.iterator();
            while (iterator.hasNext()){
                DynamicObject obj = (DynamicObject)iterator.next();
                String fieldKey = obj.getString(FIELDKEY);
                boolean visible = obj.getBoolean(VISIBLE);
                // Each label is compared with the freshly loaded resource string; a row whose
                // label matches none of the five is left out of the map.
                if (StringUtils.equals(ResManager.loadKDString("物料编码","AddBOMTreeControl_0","mmc-fmm-formplugin", new Object[0]),fieldKey)) {
                    map.put(KEY_MATERIAL_NUMBER,visible);
                } else if (StringUtils.equals(ResManager.loadKDString("物料名称","AddBOMTreeControl_1","mmc-fmm-formplugin", new Object[0]),fieldKey)) {
                    map.put(KEY_MATERIAL_NAME,visible);
                } else if (StringUtils.equals(ResManager.loadKDString("规格型号","AddBOMTreeControl_2","mmc-fmm-formplugin", new Object[0]),fieldKey)) {
                    map.put(KEY_MATERIAL_MODELS,visible);
                } else if (StringUtils.equals(ResManager.loadKDString("辅助属性","AddBOMTreeControl_3","mmc-fmm-formplugin", new Object[0]),fieldKey)) {
                    map.put(KEY_MATERIAL_ASSIST_ATTR,visible);
                } else if (StringUtils.equals(ResManager.loadKDString("物料属性","AddBOMTreeControl_4","mmc-fmm-formplugin", new Object[0]),fieldKey)) {
                    map.put(KEY_MATERIAL_ATTR,visible);
                }
            }
            // Data is handed to the parent before the view closes.
            this.getView().returnDataToParent(map);
            this.getView().close();
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()){
            case BTN_ALLSHOW:
                this.allShoworHide(Boolean.TRUE);
                // Rows 0 and 1 are locked again after the bulk change, as they are on opening.
                this.getView().setEnable(Boolean.FALSE, 0, VISIBLE);
                this.getView().setEnable(Boolean.FALSE, 1, VISIBLE);
                break;
            case BTN_ALLHIDE:
                allShoworHide(Boolean.FALSE);
                this.getView().setEnable(Boolean.FALSE, 0, VISIBLE);
                this.getView().setEnable(Boolean.FALSE, 1, VISIBLE);
                break;
            default:

        }
    }

    /**
     * Sets the flag on every row except the two labeled material number and material name, so
     * those keep whatever value they had. Example: hide-all on the default grid leaves rows 0 and
     * 1 true and turns rows 2 to 4 false.
     */
    private void allShoworHide(Boolean isAllShow) {
        DynamicObjectCollection colls = this.getModel().getEntryEntity(ENTRYENTITY);
        Iterator iterator = colls.iterator();
        while (iterator.hasNext()){
            DynamicObject obj = (DynamicObject)iterator.next();
            String fieldKey = obj.getString(FIELDKEY);
            if(StringUtils.equals(ResManager.loadKDString("物料编码","AddBOMTreeControl_0","mmc-fmm-formplugin", new Object[0]),fieldKey)
                    ||StringUtils.equals(ResManager.loadKDString("物料名称","AddBOMTreeControl_1","mmc-fmm-formplugin", new Object[0]),fieldKey)) {
                continue;
            }
            // The value is written straight to the entry object rather than through the model,
            // which is why the grid is refreshed after the loop.
            obj.set(VISIBLE, isAllShow);
        }
        this.getView().updateView(ENTRYENTITY);
    }

}
