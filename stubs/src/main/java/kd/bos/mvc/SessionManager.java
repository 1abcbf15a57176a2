// Stand-in for the host platform's session (not rebuilt): the open pages by page id.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public void register(IFormView view) {
        views.put(view.getPageId(), view);
    }

    public void clear() {
        views.clear();
    }

    public IFormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    /** The cache of an open page, or null. */
    public kd.bos.form.IPageCache getPageCache(String pageId) {
        IFormView view = getView(pageId);
        return view == null ? null : view.getPageCache();
    }

    /**
     * This returns the same registered view, with its plug-ins, unlike the host, which gives a
     * view without plug-ins.
     */
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }
}
