// Stand-in for the host platform's entity metadata cache (not rebuilt).
package kd.bos.entity;

import kd.bos.standin.Store;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String number) {
        return Store.get().type(number);
    }
}
