// Stand-in for the host platform's metadata service (not rebuilt).
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.standin.Store;

public final class MetadataServiceHelper {
    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String number) {
        return Store.get().type(number);
    }
}
