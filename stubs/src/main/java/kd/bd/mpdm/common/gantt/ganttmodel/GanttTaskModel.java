// Small working replacement of the maker's gantt framework: a bar of the gantt, on the row of its object.
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.io.Serializable;

public class GanttTaskModel implements Serializable {
    private String objId;
    private String parentObjId;
    private String metaKey;
    private String startDate;
    private String endDate;

    public String getObjId() {
        return objId;
    }

    public void setObjId(String objId) {
        this.objId = objId;
    }

    public String getParentObjId() {
        return parentObjId;
    }

    public void setParentObjId(String parentObjId) {
        this.parentObjId = parentObjId;
    }

    public String getMetaKey() {
        return metaKey;
    }

    public void setMetaKey(String metaKey) {
        this.metaKey = metaKey;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
}
