/*
 * Enumerates the project lists a task can be pushed to, each pairing a push key, matched by
 * fromVal, with a display name localized by getName.
 */
package kd.pmc.pmts.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 任务下推的项目清单。
 */
public enum ProjectListeEnum {
    DEMAND("demandpush", "项目需求清单"),
    PRODUCT("productpush", "项目生产清单"),
    PURCHASE("purchasepush", "项目采购清单"),
    TASKPLANDOC("taskplandocpush", "任务计划文档"),
    OUTSOUR("toprooutsour", "项目委外清单");

    private final String val;
    private final String name;

    ProjectListeEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public static ProjectListeEnum fromVal(String val) {
        for (ProjectListeEnum e : values()) {
            if (e.val.equals(val)) {
                return e;
            }
        }
        return null;
    }

    public String getName() {
        // The resource key comes from the ordinal, e.g. PURCHASE reads ProjectListeEnum_2, so
        // reordering the constants changes each key.
        return ResManager.loadKDString(name, "ProjectListeEnum_" + ordinal(), "mmc-fmm-common");
    }
}
