// Stand-in for the host platform's id-name pair of the basedata control pages (not rebuilt).
package kd.bos.form.plugin.bdctrl;

import java.util.HashMap;
import java.util.Map;

public class CommonObject {
    private String id;
    private String name;
    private final Map<String, Object> objects = new HashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void putObject(String key, Object value) {
        objects.put(key, value);
    }
}
