// Stand-in for the host platform's service dispatcher (not rebuilt): another application's service is the
// class kd.bos.standin.service.<appId>.<serviceName> in stubs/, its method called by name.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        try {
            Class<?> c = Class.forName("kd.bos.standin.service." + appId + "." + serviceName);
            for (Method m : c.getMethods()) {
                // Only the method name and argument count are matched, so the first such overload
                // is called; cloudId is never used.
                if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                    return m.invoke(c.getDeclaredConstructor().newInstance(), params);
                }
            }
            throw new IllegalStateException("no method " + serviceName + "." + methodName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no service " + appId + "." + serviceName, e);
        }
    }
}
