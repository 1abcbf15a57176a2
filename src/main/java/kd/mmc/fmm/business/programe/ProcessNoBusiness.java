/*
 * Checks a process entry collection for repeated process numbers. It returns a localized message
 * naming the first duplicate found.
 */
package kd.mmc.fmm.business.programe;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * 工序号业务
 */
public class ProcessNoBusiness {

    /**
     * 工序号重复校验
     *
     * @return 重复时返回提示信息，否则为空字符串
     */
    public String proNoRepeatVal(DynamicObjectCollection entryCol) {
        Set<String> proNoSet = new HashSet<>(entryCol.size());
        for (DynamicObject entryObj : entryCol) {
            String proNo = entryObj.getString("processno");
            // Null, empty and "0" numbers are treated as unset and never count as duplicates.
            if (proNo == null || "".equals(proNo) || "0".equals(proNo)) {
                continue;
            }
            // Set.add returns false on the second occurrence, so the message names the first
            // number that repeats in row order. Comparison is on the string, so "10" and "010" are
            // different numbers.
            if (!proNoSet.add(proNo)) {
                return String.format(ResManager.loadKDString("工序号“%1$s”重复，请修改。", "ProcessNoBusiness_0",
                        "mmc-fmm-business", new Object[0]), proNo);
            }
        }
        return "";
    }
}
