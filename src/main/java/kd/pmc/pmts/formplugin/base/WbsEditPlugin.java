/*
 * Bill plug-in for the WBS edit form that keeps each start/end date pair consistent and fills
 * fields from the chosen project. A new estimated, planned or actual start date becomes the
 * minimum of the matching end-date picker, and a new end date becomes the maximum of its
 * start-date picker. Choosing a project, creating new data or copying data loads isplan, ischeck
 * and isinvoice from the project's parameters. New records can also take the project, duration
 * unit, business flag and plan type from a custom "project" parameter and from the parent WBS.
 * Before binding, anything after "&" in number is dropped. Before closing, three derived fields
 * are marked as not changed.
 */
package kd.pmc.pmts.formplugin.base;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.DateTimeEdit;
import kd.pmc.query.wbs.ProjectParamQueryHelper;

public class WbsEditPlugin extends AbstractBillPlugIn {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String name = e.getProperty().getName();
        // Only the first entry of the change set is used, and its value is passed on as is,
        // including null when a date is cleared.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        if (StringUtils.equals("estimatedstartdate", name)) {
            setMinDate("estimatedenddate",(Date) newValue);
        } else if (StringUtils.equals("estimatedenddate", name)) {
            setMaxDate("estimatedstartdate",(Date) newValue);
        }else if (StringUtils.equals("planstartdate", name)) {
            setMinDate("planenddate",(Date) newValue);
        } else if (StringUtils.equals("planenddate", name)) {
            setMaxDate("planstartdate",(Date) newValue);
        }else if (StringUtils.equals("actualstartdate", name)) {
            setMinDate("actualenddate",(Date) newValue);
        } else if (StringUtils.equals("actualenddate", name)) {
            setMaxDate("actualstartdate",(Date) newValue);
        } else if (StringUtils.equals("projectnum", name)) {
            setParamValue(newValue);
        }
    }

    /**
     * 根据项目参数设置计划、控制、发票的值
     * @param projectObj 项目对象
     */
    private void setParamValue(Object projectObj) {
        if (projectObj != null) {
            // Only these three parameter columns are queried.
            DynamicObject paramDyn = ProjectParamQueryHelper.queryByProjectDyn((DynamicObject) projectObj, "isplan, ischeck, isinvoice");
            // With no parameter record, the three target fields keep their current values.
            if (paramDyn != null) {
                this.getModel().setValue("isplan",paramDyn.get("isplan"));
                // The project's ischeck flag is written into the costobj field.
                this.getModel().setValue("costobj",paramDyn.get("ischeck"));
                this.getModel().setValue("isinvoice",paramDyn.get("isinvoice"));
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The custom parameter is stored as given. Reading projectnum back returns the loaded
        // project object, from which timeunit and isbusiproj are copied.
        Object project = getView().getFormShowParameter().getCustomParam("project");
        if(project != null){
            this.getModel().setValue("projectnum", project);
            DynamicObject projectObj = (DynamicObject)this.getModel().getValue("projectnum");
            this.getModel().setValue("durationunit", projectObj.get("timeunit"));
            this.getModel().setValue("isbusiwbs", projectObj.getBoolean("isbusiproj"));
        }
        // A WBS with a parent inherits the parent's plan type.
        DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
        if (parent != null) {
            this.getModel().setValue("plantype", parent.get("plantype"));
        }

        // Runs whether or not the custom parameter was given, so a project set by any other means
        // still loads its parameters. setParamValue ignores null.
        Object projectObj = this.getModel().getValue("projectnum");
        setParamValue(projectObj);
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        Object projectObj = this.getModel().getValue("projectnum");
        setParamValue(projectObj);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String number = (String) this.getModel().getValue("number");
        // number must not be null here. Example: "W001&2" becomes "W001".
        if(number.contains("&")) {
            this.getModel().setValue("number", number.split("&")[0]);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        IDataModel dm = this.getModel();
        if(dm == null) {
            return;
        }
        // Clears the business-changed flag of fullname, longnumber and level, so that changes to
        // these three fields alone do not count as edits at close time.
        IDataEntityProperty fullnameprop = dm.getProperty("fullname");
        int ordinal = fullnameprop.getOrdinal();
        dm.getDataEntity().getDataEntityState().setBizChanged(ordinal, false);

        IDataEntityProperty longnumberprop = dm.getProperty("longnumber");
        ordinal = longnumberprop.getOrdinal();
        dm.getDataEntity().getDataEntityState().setBizChanged(ordinal, false);

        IDataEntityProperty levelprop = dm.getProperty("level");
        ordinal = levelprop.getOrdinal();
        dm.getDataEntity().getDataEntityState().setBizChanged(ordinal, false);
    }

    private void createNumber() {

    }




    /**
     * key must name a DateTimeEdit control, or the cast fails.
     */
    private void setMaxDate(String key,Date maxDate){
        DateTimeEdit dateTimeEdit = (DateTimeEdit)this.getControl(key);
        dateTimeEdit.setMaxDate(maxDate);
    }

    private void setMinDate(String key,Date minDate){
        DateTimeEdit dateTimeEdit = (DateTimeEdit)this.getControl(key);
        dateTimeEdit.setMinDate(minDate);
    }
}
