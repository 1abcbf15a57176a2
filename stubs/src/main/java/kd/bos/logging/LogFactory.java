// Stand-in for the host platform's log factory (not rebuilt): errors go to standard error, the rest is dropped.
package kd.bos.logging;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        // Drops info, warn and debug, unlike the platform's log.
        return new Log() {
            @Override
            public void info(String message) {
            }

            @Override
            public void warn(String message) {
            }

            @Override
            public void warn(String message, Throwable t) {
            }

            @Override
            public void error(String message) {
                System.err.println(name + ": " + message);
            }

            @Override
            public void error(String message, Throwable t) {
                System.err.println(name + ": " + message + " " + t);
            }

            @Override
            public void error(Throwable t) {
                System.err.println(name + ": " + t);
            }

            @Override
            public void debug(String message) {
            }
        };
    }
}
