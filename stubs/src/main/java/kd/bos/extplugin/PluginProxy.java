// Stand-in for the host platform's extension point proxy (not rebuilt): the default extension, with no
// extensions registered on top of it.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    private final T defaultPlugin;

    private PluginProxy(T defaultPlugin) {
        this.defaultPlugin = defaultPlugin;
    }

    /**
     * Type, extension point and filter are ignored here; the platform looks up registered
     * extensions.
     */
    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointNumber, Object filter) {
        return new PluginProxy<>(defaultPlugin);
    }

    /** The results of the extensions that replace the default one; the default's when none does. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        results.add(call.apply(defaultPlugin));
        return results;
    }
}
