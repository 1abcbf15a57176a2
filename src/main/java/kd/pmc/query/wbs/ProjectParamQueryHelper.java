/*
 * Runs at most two queries on pmpd_projectparam with the same selected fields: first by the
 * project's primary key, then, only if that finds nothing, for a row whose project is null.
 */
package kd.pmc.query.wbs;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 项目参数（pmpd_projectparam）：项目自己的参数，没有时取未指定项目的通用参数。
 */
public final class ProjectParamQueryHelper {
    private ProjectParamQueryHelper() {
    }

    public static DynamicObject queryByProjectDyn(DynamicObject project, String selectFields) {
        DynamicObject own = QueryServiceHelper.queryOne("pmpd_projectparam", selectFields,
                new QFilter("project", "=", project.getPkValue()).toArray());
        // Null comes back only when neither query finds a row.
        return own != null ? own : QueryServiceHelper.queryOne("pmpd_projectparam", selectFields,
                new QFilter("project", "is null", null).toArray());
    }
}
