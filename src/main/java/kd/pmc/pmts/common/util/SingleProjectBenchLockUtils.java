/*
 * Treats a project as locked whenever any pmts_benchlock row names it; the check is one existence
 * query, returned boxed.
 */
package kd.pmc.pmts.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单项目工作台的编制锁：工作台编制项目计划时登记项目锁。
 */
public final class SingleProjectBenchLockUtils {
    private SingleProjectBenchLockUtils() {
    }

    /** 项目计划是否正在项目工作台中编制。 */
    public static Boolean judgeProjectIsLock(long projectId) {
        return QueryServiceHelper.exists("pmts_benchlock", new QFilter("project", "=", projectId).toArray());
    }
}
