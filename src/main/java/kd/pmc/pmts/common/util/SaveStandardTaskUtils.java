/*
 * Supplies the fixed comma-separated field list selected when loading project tasks.
 */
package kd.pmc.pmts.common.util;

/**
 * 标准任务的字段。
 */
public final class SaveStandardTaskUtils {
    private SaveStandardTaskUtils() {
    }

    /** 项目任务加载的字段。 */
    public static String getTaskFields() {
        return "id,number,name,projectnum,wbs,plantype,scheduletype,status,planstartdate,planenddate,plantime,finishpercent";
    }
}
