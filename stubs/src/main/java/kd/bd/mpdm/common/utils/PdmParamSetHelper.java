// Small working replacement of the maker's PDM parameter helper: parameters are rows of mpdm_paramset
// (number, value).
package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class PdmParamSetHelper {
    private PdmParamSetHelper() {
    }

    /** The text value of the parameter, or null when it is not set. */
    public static String getStringParamValue(String key) {
        DynamicObject param = QueryServiceHelper.queryOne("mpdm_paramset", "value", new QFilter("number", "=", key).toArray());
        return param == null ? null : param.getString("value");
    }
}
