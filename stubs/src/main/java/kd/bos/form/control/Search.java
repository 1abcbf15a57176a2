// Stand-in for the host platform's search box (not rebuilt).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        if (!enterListeners.contains(listener)) {
            enterListeners.add(listener);
        }
    }

    public List<SearchEnterListener> getEnterListeners() {
        return enterListeners;
    }
}
