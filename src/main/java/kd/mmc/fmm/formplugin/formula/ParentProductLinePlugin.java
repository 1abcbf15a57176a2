/*
 * Shows the rows handed in by the opening view as a selectable grid and returns the chosen row's
 * sequence to that view. afterBindData reads the "entity" JSON array from the custom parameters
 * and adds one grid row per element. The "sourceType" parameter picks which JSON keys are read.
 * The OK button returns the sequence of the first selected row to the parent and closes; Cancel
 * only closes.
 */
package kd.mmc.fmm.formplugin.formula;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ParentProductLinePlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons need registering here, otherwise click() is never called for them.
        addClickListeners(new String[] { "btnok" });
        addClickListeners(new String[] { "btncancel" });
    }

    @Override
    public void afterBindData(EventObject e) {
        setEntity();
    }

    /**
     * A missing sourceType yields false, so the non-"programe" key set is used by default. The
     * comparison ignores case, so "PROGRAME" also matches.
     */
    private boolean isPrograme(Map<String, Object> customParams) {
        Object sourceType = customParams.get("sourceType");
        return sourceType != null && "programe".equalsIgnoreCase(sourceType.toString());
    }

    private void setEntity() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The "entity" parameter must be present as a JSONArray; only its elements are read.
        JSONArray jsonArray = (JSONArray) customParams.get("entity");
        boolean isFromPrograme = isPrograme(customParams);
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            // Example: with sourceType "programe" the sequence comes from "processno", otherwise
            // from "step_sequence_seq".
            String seq = jsonObject.getString(isFromPrograme ? "processno" : "step_sequence_seq");
            String name = "";
            JSONObject nameObj = jsonObject.getJSONObject(isFromPrograme ? "prostatge" : "step_sequence_num");
            // When the name object is absent, the row's name stays an empty string.
            if (nameObj != null) {
                JSONObject nameObjL = nameObj.getJSONObject("name");
                // Only the zh_CN text of the localized name is shown.
                name = nameObjL.getString("zh_CN");
            }
            Boolean step = jsonObject.getBoolean(isFromPrograme ? "isstage" : "step");
            String parentSequenceNew = jsonObject.getString(isFromPrograme ? "parentprocessno" : "parent_sequence_new");
            Boolean milestone = jsonObject.getBoolean(isFromPrograme ? "milestone" : "milestone");
            // Each addNew appends one row, and the values below are written at index i, so JSON
            // element i fills grid row i.
            this.getModel().getEntryEntity("entryentity").addNew();
            this.getModel().setValue("step_sequence_seq", seq, i);
            this.getModel().setValue("step_sequence_name", name, i);
            this.getModel().setValue("step", step, i);
            this.getModel().setValue("parent_sequence_new", parentSequenceNew, i);
            this.getModel().setValue("milestone", milestone, i);
            this.getView().updateView("entryentity");
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("btnok".equals(key)) {
            returnData();
        } else if ("btncancel".equals(key)) {
            getView().close();
        }
    }

    private void returnData() {
        EntryGrid entryentity = this.getControl("entryentity");
        int[] selectRows = entryentity.getSelectRows();
        // With nothing selected, a tip is shown and the form stays open, so nothing is returned to
        // the parent.
        if (selectRows.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一行数据。", "ParentProductLinePlugin_01", "mmc-fmm-formplugin", new Object[0]));
            return;
        }
        // Only the first selected row counts. Its sequence is read as a long and passed back as
        // decimal text, so a sequence of 20 returns "20".
        String stepName = String.valueOf(((DynamicObject) getModel().getEntryEntity("entryentity").get(selectRows[0]))
                .getLong("step_sequence_seq"));
        getView().returnDataToParent(stepName);
        getView().close();
    }
}
