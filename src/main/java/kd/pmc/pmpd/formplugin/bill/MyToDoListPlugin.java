/*
 * Embedded list of to-do bills inside a parent view. After any operation it re-checks the selected
 * rows and refreshes the list when some have dropped out. It then signals the parent view by
 * flipping the parent's "triggermodif" value. The parent's page cache key "select_button" decides
 * which query and filters the re-check uses.
 */
package kd.pmc.pmpd.formplugin.bill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmts.business.workbench.MyToDoBusinessHelper;

import org.apache.commons.collections4.CollectionUtils;

public class MyToDoListPlugin extends AbstractListPlugin {

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Skipped for "refresh" because updateView can itself invoke "refresh", which would
        // re-enter this method and loop.
        if(!"refresh".equals(operateKey)){
            // 更新界面数据
            updateView();
        }
        //将操作信息向上级传递
        Boolean triggermodif = (Boolean) this.getView().getParentView().getModel().getValue("triggermodif");
        // Flipping the value guarantees a change on every operation, so the parent sees an event
        // even when nothing else differs.
        this.getView().getParentView().getModel().setValue("triggermodif",!triggermodif);
        // Pushes the parent's model change to the client.
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * 更新界面数据
     */
    private void updateView() {
        BillList billlistap = this.getView().getControl("billlistap");
        //获得选择行
        ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
        if(CollectionUtils.isNotEmpty(selectedRows)){
            IFormView parentView = this.getView().getParentView();
            String selectButton = parentView.getPageCache().get("select_button");
            String queryName = MyToDoBusinessHelper.getQueryName(selectButton);

            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            List<QFilter> qFilterList = MyToDoBusinessHelper.getQFilterList(selectButton);
            qFilterList.add(new QFilter("id","in",primaryKeyValues));
            DynamicObjectCollection newResult = QueryServiceHelper.query(queryName, "id", qFilterList.toArray(new QFilter[0]));
            // Example: 3 rows selected but only 2 ids still match the filters, so one left the
            // current tab and the list reloads.
            if(CollectionUtils.isEmpty(newResult) || newResult.size() < selectedRows.size()){
                this.getView().invokeOperation("refresh");
            }
        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // A null main-org filter keeps the list from being limited by main organization.
        e.setMainOrgQFilter(null);
    }
}
