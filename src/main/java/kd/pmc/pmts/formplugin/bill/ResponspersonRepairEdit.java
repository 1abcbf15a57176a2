/*
 * Rewrites the responsible-person column of a chosen entity's table using a source mapping held in
 * t_pmbd_ep_hm_res_po. The user picks an entity, limited to pmts_task, and enters a column name;
 * OK asks for confirmation, and the Yes callback runs the repair. Each entity row is joined to the
 * mapping row of its responsible person, and rows by source code B, C or A are counted; only C
 * rows are updated, to their fdatasourcesid, in one batch. A notification then reports repaired
 * and unrepaired counts.
 */
package kd.pmc.pmts.formplugin.bill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class ResponspersonRepairEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {

        this.addClickListeners("btnok");
        // The entity picker gets a filter so only the pmts_task entity can be chosen.
        BasedataEdit entityEdit = (BasedataEdit) this.getControl("entity");
        if (entityEdit != null) {
            entityEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

        List<String> numberList = Collections.singletonList("pmts_task");
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        // Applied to the list filter parameter, so the F7 list shows only the entity whose number
        // is pmts_task.
        QFilter qfilter = new QFilter("number", "in", numberList);
        showParameter.getListFilterParameter().setFilter(qfilter);

    }

    @Override
    public void click(EventObject evt) {

        Control c = (Control) evt.getSource();
        String key = c.getKey();
        if (key.equals("btnok")) {
            // The callback id is matched again in confirmCallBack, so only this confirmation
            // starts the repair.
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("responsperson_repair", this);
            this.getView().showConfirm(ResManager.loadKDString("是否修复全部数据？",
                    "ResponspersonRepairEdit_3", "mmc-fmm-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                    confirmCallBackListener);


        }
    }

    /**
     * 重写确认回调方法，执行脚本
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

        super.confirmCallBack(messageBoxClosedEvent);
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            if (StringUtils.equals("responsperson_repair", messageBoxClosedEvent.getCallBackId())) {
                // 当前实体
                DynamicObject entity = (DynamicObject) this.getModel().getValue("entity");
                // 转向字段
                String personColumn = (String) this.getModel().getValue("person");
                // 未选实体不修复；字段名直接拼入SQL，只接受普通列名
                if (entity == null || personColumn == null || !personColumn.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                    return;
                }
                // 当前实体数据表名称或视图名称
                String table = MetadataServiceHelper.getDataEntityType(entity.getString("number")).getAlias();
                // Entity rows are joined to t_pmbd_ep_hm_res_po on their responsible person id,
                // giving each row's fid with that person's source code and source id; rows without
                // a matching mapping row are left out.
                String sql = String.format(
                        " select t.fid,tp.fdatasources ,tp.fdatasourcesid from %s t ,t_pmbd_ep_hm_res_po tp where t.fresponspersonid =tp.fid",
                        table);
                String algoKey = this.getClass().getName() + ".query_resume";
                String dbRouteKey = getModel().getDataEntityType().getDBRouteKey();
                DBRoute dbRoute = DBRoute.of(dbRouteKey);
                try (DataSet ds = DB.queryDataSet(algoKey, DBRoute.of(dbRouteKey), sql, null)) {
                    int repairedCount = 0;
                    int systemPersonCount = 0;
                    int manualCount = 0;
                    // A copy is iterated once only to count rows so the update list can be sized;
                    // the original dataset is kept for the real pass and the copy is closed
                    // straight after.
                    DataSet copy = ds.copy();
                    int rowCount = 0;
                    for (Row row : copy) {
                        rowCount++;
                    }
                    copy.close();
                    List<Object[]> updateParamsList = new ArrayList<>(rowCount);
                    // Each row is sorted by source code: B and A are only counted, C becomes an
                    // update, and any other code is ignored.
                    for (Row row : ds) {
                        if (row.getString("fdatasources").equals("B")) {
                            systemPersonCount++;
                        } else if (row.getString("fdatasources").equals("C")) {
                            // Parameter order matches the placeholders: the new person id from
                            // fdatasourcesid first, then the entity row's fid.
                            updateParamsList.add(new Object[] {row.getLong("fdatasourcesid"), row.getLong("fid")});
                            repairedCount++;
                        }
                        if (row.getString("fdatasources").equals("A")) {
                            manualCount++;
                        }
                    }
                    // With nothing to update, a tip is shown only when B or A rows exist;
                    // otherwise the dialog shows no message at all.
                    if (updateParamsList.isEmpty()) {
                        if (systemPersonCount > 0 || manualCount > 0) {
                            String message = ResManager.loadKDString("还有%1$s条数据来源于系统人员,%2$s条数据来源于人工新增,无法修复。",
                                    "ResponspersonRepairEdit_4", "mmc-fmm-formplugin", new Object[0]);
                            this.getView()
                                    .showTipNotification(
                                            String.format(message, systemPersonCount, manualCount));
                        }

                    } else {
                        // 修改转向字段
                        String updateSql = String.format("update %s  set %s = ? where fid in(?) ", table, personColumn);
                        DB.executeBatch(dbRoute, updateSql, updateParamsList);
                        // Example: 5 C rows, 2 B rows and 1 A row give one tip saying 5 repaired,
                        // 2 from system persons and 1 added by hand.
                        if (systemPersonCount > 0 || manualCount > 0) {
                            String message = ResManager.loadKDString("修复成功%1$s条,还有%2$s条数据来源于系统人员,%3$s条数据来源于人工新增,无法修复。",
                                    "ResponspersonRepairEdit_5", "mmc-fmm-formplugin", new Object[0]);
                            this.getView()
                                    .showTipNotification(
                                            String.format(message, repairedCount, systemPersonCount, manualCount));
                        } else {
                            String message = ResManager.loadKDString("修复成功%1$s条。",
                                    "ResponspersonRepairEdit_6", "mmc-fmm-formplugin", new Object[0]);
                            this.getView().showSuccessNotification(String.format(message, repairedCount));
                        }
                    }
                }
            }
        }

    }

}
