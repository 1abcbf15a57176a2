/*
 * Holds static HashMaps of records keyed by codes, shared by every caller of BOM import; none of
 * them is filled or cleared in this class.
 */
package kd.mmc.fmm.common.constants;

import java.util.HashMap;
import java.util.Map;

/**
 * 物料清单导入时预查询的数据缓存
 */
public class MFTBOMConst {
    /** 物料编码 -> 物料 */
    public static Map<String, Object> matMap = new HashMap<>(128);
    /** 组织编码-物料编码 -> 物料生产信息 */
    public static Map<String, Object> matInfoMap = new HashMap<>(128);
    /** 物料编码-版本规则编码-版本名称 -> BOM版本 */
    public static Map<String, Object> bomVerMap = new HashMap<>(64);
    /** BOM编码 -> BOM */
    public static Map<String, Object> bomMap = new HashMap<>(64);
    /** BOM类型编码 -> BOM类型 */
    public static Map<String, Object> bomTypeMap = new HashMap<>(16);
    /** 组织编码_物料编码 -> 物料计划信息 */
    public static Map<String, Object> matPlanInfoNumMap = new HashMap<>(128);

    /**
     * Private, so the class is used only through its static maps.
     */
    private MFTBOMConst() {
    }
}
