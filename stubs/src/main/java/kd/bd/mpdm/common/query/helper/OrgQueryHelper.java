// Small working replacement of the maker's org query helper: an org row by its id.
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class OrgQueryHelper {
    private OrgQueryHelper() {
    }

    public static DynamicObject getDataCacheByID(Object pk) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, "bos_org");
    }
}
