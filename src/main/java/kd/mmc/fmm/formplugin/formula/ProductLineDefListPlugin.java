/*
 * Stops the list's submit button when a selected work centre has no activity standard value but
 * its work centre group requires one. beforeItemClick maps each selected row's 1-based row number
 * to its primary key. It then runs every entry through activivestandardIsMustInput, which loads
 * the work centre and its group's required flag and shows a tip for each failing row. If any row
 * fails, the click is cancelled.
 */
package kd.mmc.fmm.formplugin.formula;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProductLineDefListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the item is what makes beforeItemClick fire for tblsubmit.
        this.addItemClickListeners("tblsubmit");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("tblsubmit".equals(itemKey)) {
            // 获取所有行的明细信息
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            Map<Integer, Long> primaryKeyValues = new HashMap<>();

            // 遍历所有行的明细，并将行号和主键添加到Map中
            for (ListSelectedRow listSelectedRow : selectedRows) {

                Long primaryKeyValue = (Long) listSelectedRow.getPrimaryKeyValue();
                // The row key starts at 0, so the number shown in messages starts at 1; for
                // example, row key 2 is reported as row 3.
                int seq = listSelectedRow.getRowKey() + 1;
                primaryKeyValues.put(seq, primaryKeyValue);

            }

            // The loop keeps going after a failure, so each failing row gets its own tip, and a
            // single failure is enough to cancel.
            for (Map.Entry<Integer, Long> entry : primaryKeyValues.entrySet()) {

                Integer key = entry.getKey();
                Long value = entry.getValue();

                if (activivestandardIsMustInput(value, key)) {
                    evt.setCancel(true);
                }

            }
        }
    }

    /**
     * 校验 活动量标准值是否必录
     */
    private boolean activivestandardIsMustInput(Long id,int seq) {
        // 获取生产线类型 选中的值
        DynamicObject productLine = BusinessDataServiceHelper.loadSingle("mpdm_workcentre", "groupid,activestandard",
                new QFilter[] { new QFilter("id", "=", id) });
        // 生产线类别
        DynamicObject productlineType = productLine.getDynamicObject("groupid");
        // 活动量标准值
        DynamicObject activestandard = productLine.getDynamicObject("activestandard");

        // The group id is used to read that group's activitystamust flag.
        Long productlineTypeId = productlineType.getLong("id");
        // 获取工作中心类别的标准值是否必录
        DynamicObject activitystamust = QueryServiceHelper.queryOne("mpdm_workcentgroup", "activitystamust",
                new QFilter[] { new QFilter("id", "=", productlineTypeId) });
        boolean activitystamustBoolean = activitystamust.getBoolean("activitystamust");

        // Fails only when the group requires a value and none is set. A required group with an
        // empty activestandard fails, while a filled value or a non-required group passes.
        if (activitystamustBoolean && activestandard == null) {
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("第%s行：“活动量标准值”必录，请检查表单数据。", "ProductLineDefListPlugin_01",
                    "mmc-fmm-formplugin", new Object[0]), seq));
            // Returning true tells beforeItemClick to cancel the submit.
            return true;
        }
        return false;
    }
}
