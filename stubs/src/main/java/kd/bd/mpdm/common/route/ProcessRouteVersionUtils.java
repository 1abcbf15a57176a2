// Small working replacement of the maker's route-version helper: the default version rule of a type from the
// store (bd_bomversionrule rows with type and isdefault).
package kd.bd.mpdm.common.route;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class ProcessRouteVersionUtils {
    private ProcessRouteVersionUtils() {
    }

    public static DynamicObject getDefaultVersionRule(String type) {
        return BusinessDataServiceHelper.loadSingle("bd_bomversionrule", "id,number,name,status,entryentity",
                new QFilter[] {new QFilter("type", "=", type), new QFilter("isdefault", "=", true)});
    }
}
