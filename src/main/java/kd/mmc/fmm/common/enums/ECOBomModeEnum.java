/*
 * Maps each row mark of an engineering-change BOM entry to its one-letter stored code, read
 * through getValue.
 */
package kd.mmc.fmm.common.enums;

/**
 * 工程变更BOM分录的行标识
 */
public enum ECOBomModeEnum {
    /** 新增 */
    NEW("A"),
    /** 变更前 */
    BCHANGE("B"),
    /** 变更后 */
    EDIT("C"),
    /** 删除 */
    DELETE("D"),
    /** 失效 */
    DISABLE("E");

    private final String value;

    ECOBomModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
