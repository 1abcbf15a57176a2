/*
 * Reads Gantt chart settings: whether the default style scheme for a list page's bill form draws
 * links, and which data source selects the pmts_task entity.
 */
package kd.pmc.pmts.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 任务进度计划：甘特图的数据源与样式方案。
 */
public class TaskScheduleHelper {
    /**
     * 甘特图当前（默认）样式方案未开启横道连线时返回方案名称，否则返回空串。
     */
    public String isLineByGanttView(String pageId) {
        // The page's show parameter is cast to ListShowParameter, so the page id must belong to a
        // list view.
        String billFormId = ((ListShowParameter) SessionManager.getCurrent().getView(pageId).getFormShowParameter()).getBillFormId();
        QFilter filter = new QFilter("billformid", "=", billFormId).and("isdefault", "=", Boolean.TRUE);
        DynamicObject scheme = QueryServiceHelper.queryOne("mpdm_gantt_viewscheme", "name,islink", filter.toArray());
        // No default scheme, or one with islink true, gives the empty string, so only a default
        // scheme with linking off yields its name.
        return scheme == null || scheme.getBoolean("islink") ? "" : scheme.getString("name");
    }

    /**
     * 项目任务（pmts_task）的甘特图数据源。
     */
    public static DynamicObject getDataSourceIntoCache() {
        QFilter filter = new QFilter("entityselect.entity.number", "=", "pmts_task");
        DynamicObject ds = QueryServiceHelper.queryOne("mpdm_gantt_datasource", "id", filter.toArray());
        // The id found by the query is loaded as the full data source object through the cache; no
        // match gives null.
        return ds == null ? null : BusinessDataServiceHelper.loadSingleFromCache(ds.get("id"), "mpdm_gantt_datasource");
    }
}
