// Stand-in for the host platform's permission service (not rebuilt): every permission is granted, unless a run
// or a test denies a permission item or an entity's view.
package kd.bos.servicehelper.permission;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class PermissionServiceHelper {
    private static final Set<String> DENIED = ConcurrentHashMap.newKeySet();

    private PermissionServiceHelper() {
    }

    /** Denies a permission item id, or an entity number's view, until the next reset. */
    public static void deny(String permItemOrEntity) {
        DENIED.add(permItemOrEntity);
    }

    public static void reset() {
        DENIED.clear();
    }

    public static int checkPermission(long userId, String dimType, long orgId, String appId, String entity, String permItemId) {
        return DENIED.contains(permItemId) ? 0 : 1;
    }

    public static boolean checkPermission(long userId, String appId, String entity, String permItemId) {
        return !DENIED.contains(permItemId);
    }

    public static boolean hasViewPermission(long userId, String appId, String entity) {
        return !DENIED.contains(entity);
    }
}
