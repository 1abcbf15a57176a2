/*
 * Builds the submit-time warning for unassigned component rows, meaning rows with no process entry
 * ID, that still hold quantity. A row counts when its remaining numerator is positive or any of
 * its stages has a positive remaining amount.
 */
package kd.mmc.fmm.business.programe;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * 组件自动分配工具
 */
public class ProgramAutoAssignUtils {

    private ProgramAutoAssignUtils() {
    }

    /**
     * 提交时校验组件分配：存在未分配到工序的用量时返回提示信息，否则为空字符串
     */
    public static String checkAutoAssignBySubmit(DynamicObjectCollection groupCol) {
        StringBuilder rows = new StringBuilder();
        ProgramBusiness business = new ProgramBusiness();
        for (int i = 0; i < groupCol.size(); i++) {
            DynamicObject groupObj = groupCol.get(i);
            if (!ProgramBusiness.isEmptyId(groupObj.getString("proentryid"))) {
                continue;
            }
            if (groupObj.getBigDecimal("assignnumerator").compareTo(BigDecimal.ZERO) > 0
                    || !business.isAllStageEntryAssigned(groupObj, "assignstagenumerator")) {
                // Row numbers are 1-based positions joined by commas. Example: rows at index 0 and
                // 2 give "1,3" in the message.
                rows.append(rows.length() > 0 ? "," : "").append(i + 1);
            }
        }
        if (rows.length() == 0) {
            return "";
        }
        return String.format(ResManager.loadKDString("第\"%1$s\"行组件还有未分配到工序的用量，是否继续提交？", "ProgramAutoAssignUtils_0",
                "mmc-fmm-business", new Object[0]), rows);
    }
}
