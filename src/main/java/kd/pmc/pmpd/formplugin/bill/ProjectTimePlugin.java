/*
 * Keeps each start and finish date pair on the bill bounded by each other, and runs a modal
 * date-adjustment flow. After data binding, and after any of the six date fields changes,
 * setTimeRange narrows the date pickers so that a finish cannot come before its start. A
 * successful edittime operation opens a modal form carrying the bill's primary key. When that form
 * closes with data, closedCallBack writes the returned dates and a recomputed real period into the
 * stored project, calls a remote delete service, and refreshes the view.
 */
package kd.pmc.pmpd.formplugin.bill;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.common.util.TimeUnitUtils;

public class ProjectTimePlugin extends AbstractBillPlugIn {

    /**
     * Serves as both the operation key and the close-callback action id, so changing it in only
     * one place breaks the link between showEditTimeForm and closedCallBack.
     */
    private static final String EDITTIME = "edittime";
    // 操作之后调用这里的动作
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Only a successful edittime operation opens the adjustment form; every other operation,
        // and any failed one, passes through untouched.
        if (StringUtils.equals(EDITTIME, operateKey))
            if (args.getOperationResult().isSuccess()) {
                showEditTimeForm();
            }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs once the model is filled, so the picker limits reflect the loaded dates before the
        // user edits anything.
        setTimeRange();

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // A change to any field of the three pairs recomputes all six limits. Clearing a field
        // counts as a change and restores the fallback bound on its partner.
        if(name.equals("expstartdate")||name.equals("expfinshdate")||name.equals("planstartdate")||name.equals("planfinshdate")||name.equals("realstartdate")
                ||name.equals("realfinshdate")){
            setTimeRange();
        }
    }

    /**
     * For each pair, the finish picker's minimum is set to the start value and the start picker's
     * maximum to the finish value. For example, a planned start of day 5 makes day 4 unselectable
     * in the planned finish picker. When one side of a pair is empty, the fixed fallback is
     * applied instead, so a limit left from an earlier value is replaced.
     */
    private void setTimeRange(){


        // Fallback bounds, used only when the opposite date of a pair is null.
        Date minDate=new Date(1662631L);
        Date maxDate=new Date(4102379431000L);

        //预期时间
        Date expStartDate = (Date) this.getModel().getValue("expstartdate");
        Date expFinishDate = (Date) this.getModel().getValue("expfinshdate");


        if (expStartDate == null) {((DateTimeEdit) getControl("expfinshdate")).setMinDate(minDate);}
        else{((DateTimeEdit) getControl("expfinshdate")).setMinDate(expStartDate);}

        if (expFinishDate == null) {((DateTimeEdit) getControl("expstartdate")).setMaxDate(maxDate);}
        else{((DateTimeEdit) getControl("expstartdate")).setMaxDate(expFinishDate);}

        //计划时间
        Date planStartDate = (Date) this.getModel().getValue("planstartdate");
        Date planFinishDate = (Date) this.getModel().getValue("planfinshdate");


        if (planStartDate == null) {((DateTimeEdit) getControl("planfinshdate")).setMinDate(minDate);}
        else{((DateTimeEdit) getControl("planfinshdate")).setMinDate(planStartDate);}

        if (planFinishDate == null) {((DateTimeEdit) getControl("planstartdate")).setMaxDate(maxDate);}
        else{((DateTimeEdit) getControl("planstartdate")).setMaxDate(planFinishDate);}


        //实际时间
        Date realStartDate = (Date) this.getModel().getValue("realstartdate");
        Date realFinishDate = (Date) this.getModel().getValue("realfinshdate");


        if (realStartDate == null) {((DateTimeEdit) getControl("realfinshdate")).setMinDate(minDate);}
        else{((DateTimeEdit) getControl("realfinshdate")).setMinDate(realStartDate);}
        if (realFinishDate == null) {((DateTimeEdit) getControl("realstartdate")).setMaxDate(maxDate);}
        else{((DateTimeEdit) getControl("realstartdate")).setMaxDate(realFinishDate);}


    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // A null return data means the modal closed without passing anything back, so nothing is
        // saved or refreshed.
        if (EDITTIME.equals(actionId) && event.getReturnData() != null) {
            handleTime((Map<String, Object>) event.getReturnData());
                // Reloads the bill so the form shows the values just written to the database
                // rather than the in-memory model.
                this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 打开时间调整页面
     */
    private void showEditTimeForm() {
        // The primary key is passed wrapped in a one-element array under the custom parameter
        // "project".
        Object pk = this.getModel().getDataEntity().getPkValue();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("fmm_projecttime_edit");
        // Makes this plugin receive closedCallBack with action id edittime when the modal closes.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, EDITTIME));

        formShowParameter.setCustomParam("project", new Object[]{pk});
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 处理调整逻辑
     * @param returnData
     */
    private void handleTime(Map<String, Object> returnData) {
        // The casts require Date values under begindate and enddate; a missing entry yields null,
        // which is written as is.
        Date beginDate = (Date) returnData.get("begindate");
        Date endDate = (Date) returnData.get("enddate");
        Object pk = this.getModel().getDataEntity().getPkValue();
        // Loads the stored project by id with only the fields it updates, instead of editing the
        // open form's model.
        DynamicObject[] projects = BusinessDataServiceHelper.load("pmpd_project", "id,timeunit,realstartdate,realfinshdate,realperiod", new QFilter("id", "in", new Object[]{pk}).toArray());
        int projectCount = projects.length;

        for (int index = 0; index < projectCount; index++) {
            DynamicObject project = projects[index];
            project.set("realstartdate", beginDate);
            project.set("realfinshdate", endDate);
            DynamicObject timeunit = project.getDynamicObject("timeunit");
            // Without a time unit the stored real period is left as it was. Otherwise calPeriod
            // derives it from the unit's number and the two dates, and intValue drops any
            // fraction.
            if (timeunit != null) {
                BigDecimal period = TimeUnitUtils.calPeriod(timeunit.getString("number"), beginDate, endDate);
                project.set("realperiod", period.intValue());
            }
        }
        // The save happens before the remote call, so a failure in the delete service below comes
        // after the new dates are already saved.
        SaveServiceHelper.save(projects);

        // 调用NRC删除服务
        try {
            // Builds the id collection passed to deleteNrc; with the single key it holds just this
            // project's id.
            HashSet set = new HashSet();
                Object[] projectIds = new Object[]{pk};
                int idCount = projectIds.length;

                for (int n = 0; n < idCount; n++) {
                    Object projectId = projectIds[n];
                    set.add(projectId);
                }

                // Remote business-service call addressed by app, service and method name; a
                // non-null result map may carry a msg entry.
                Map result = (Map)DispatchServiceHelper.invokeBizService("mmc", "pom", "IMroNrcDeleteService", "deleteNrc", new Object[] { set });
                if (result != null) {
                    String msg = result.get("msg") == null ? "" : (String)result.get("msg");
                    // A non-empty msg is shown in a message box together with the success text,
                    // and the early return skips the notification at the end.
                    if (StringUtils.isNotEmpty(msg)) {
                        this.getView().showMessage(ResManager.loadKDString("日期调整成功。", "ProjectTimePlugin_0", "mmc-fmm-formplugin", new Object[0]), msg, MessageTypes.Default);
                        return;
                    }
                }
            } catch (Exception e) {
                // Any exception in this block, including a failed cast of the result, is rethrown
                // as a business exception carrying the original message.
                throw new KDBizException(e, new ErrorCode("invokeBizService", String.format(ResManager.loadKDString("调用[IMroNrcDeleteService]->deleteNrc方法失败：%s。", "ProjectTimePlugin_1", "mmc-fmm-formplugin", new Object[0]), e.getMessage())), new Object[0]);
            }

            // Reached when the service returns null or an empty msg.
            this.getView().showSuccessNotification(ResManager.loadKDString("日期调整成功。", "ProjectTimePlugin_0", "mmc-fmm-formplugin", new Object[0]));


    }
}
