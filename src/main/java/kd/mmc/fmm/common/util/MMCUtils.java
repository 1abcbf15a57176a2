package kd.mmc.fmm.common.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.List;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;

/**
 * 制造公共工具
 */
public class MMCUtils {
    private MMCUtils() {
    }

    public static boolean isEmptyString(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmptyList(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isEmptySet(Set<?> set) {
        return set == null || set.isEmpty();
    }

    /** 表头字段的文本值，未录入时为空 */
    public static String getDataModelStringData(IDataModel model, String key) {
        Object value = model == null ? null : model.getValue(key);
        return value == null ? null : value.toString();
    }

    public static BigDecimal multiply(BigDecimal a, BigDecimal b) {
        return nvl(a).multiply(nvl(b));
    }

    /** a/b，除不尽时保留34位有效数字 */
    public static BigDecimal divide(BigDecimal a, BigDecimal b) {
        return nvl(a).divide(nvl(b), MathContext.DECIMAL128);
    }

    /** a*b/c */
    public static BigDecimal multiplyAndDivide(BigDecimal a, BigDecimal b, BigDecimal c) {
        return divide(multiply(a, b), c);
    }

    public static int[] SetToInt(Set<Integer> set) {
        return set.stream().mapToInt(Integer::intValue).sorted().toArray();
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
