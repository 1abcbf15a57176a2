// Stand-in for the host platform's basedata common service (not rebuilt): a tree basedata has a parent field.
package kd.bos.bd.service;

import kd.bos.standin.Store;

public final class BaseDataCommonService {
    private BaseDataCommonService() {
    }

    public static boolean isTreeType(String entity) {
        return Store.get().type(entity).hasProperty("parent");
    }
}
