// Stand-in for the host platform's user service (not rebuilt): the current user of the request; users are the
// rows of bos_user (mainorg: the user's main org).
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public final class UserServiceHelper {
    private UserServiceHelper() {
    }

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static long getUserMainOrgId(long userId) {
        DynamicObject user = Store.get().load("bos_user", userId);
        return user == null ? 0L : user.getLong("mainorg");
    }
}
