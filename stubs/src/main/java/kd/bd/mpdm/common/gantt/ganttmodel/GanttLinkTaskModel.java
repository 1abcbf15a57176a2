// Small working replacement of the maker's gantt framework: a link drawn from one bar to another, with the
// bar ends (start or end) it joins.
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.io.Serializable;

public class GanttLinkTaskModel implements Serializable {
    private String startObjId;
    private String endObjId;
    private String startLinePosType;
    private String endLinePosType;

    public String getStartObjId() {
        return startObjId;
    }

    public void setStartObjId(String startObjId) {
        this.startObjId = startObjId;
    }

    public String getEndObjId() {
        return endObjId;
    }

    public void setEndObjId(String endObjId) {
        this.endObjId = endObjId;
    }

    public String getStartLinePosType() {
        return startLinePosType;
    }

    public void setStartLinePosType(String startLinePosType) {
        this.startLinePosType = startLinePosType;
    }

    public String getEndLinePosType() {
        return endLinePosType;
    }

    public void setEndLinePosType(String endLinePosType) {
        this.endLinePosType = endLinePosType;
    }
}
