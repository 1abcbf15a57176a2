// Small working replacement of the maker's material-plan query helper: the first material plan info row that passes.
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class MaterialPlanQueryHelper {
    private MaterialPlanQueryHelper() {
    }

    public static DynamicObject getSingleDataCacheByQFilter(QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingleFromCache("mpdm_materialplan", filters);
    }
}
