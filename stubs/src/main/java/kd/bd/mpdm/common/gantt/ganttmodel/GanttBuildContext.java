// Small working replacement of the maker's gantt framework: what a gantt page is built from: its list page
// and the datasource (entities and their relations).
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class GanttBuildContext implements Serializable {
    private final String pageId;
    private final transient DynamicObject dataSource;

    public GanttBuildContext(String pageId, DynamicObject dataSource) {
        this.pageId = pageId;
        this.dataSource = dataSource;
    }

    public String getPageId() {
        return pageId;
    }

    public DynamicObject getDataSource() {
        return dataSource;
    }

    /** The data model the rows belong to: the page's own data. */
    public String getDataModelType() {
        return "pageData";
    }
}
