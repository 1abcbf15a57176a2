// Stand-in for the host platform's basedata control service (not rebuilt): a basedata row is visible to the
// org that created it, the org it is used by, and to every org when it has no creating org.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public final class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId).or("useorg", "=", orgId).or("createorg", "is null", null);
    }
}
