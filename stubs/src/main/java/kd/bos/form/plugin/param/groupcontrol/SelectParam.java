// Stand-in for the host platform's parameter picked from a parameter form (not rebuilt).
package kd.bos.form.plugin.param.groupcontrol;

import java.util.Map;

public class SelectParam {
    private String id;
    private String name;
    private String fieldKey;
    private int index;
    private boolean designGcControl;

    public SelectParam() {
    }

    /** A parameter from its JSON map. */
    public SelectParam(Map<String, Object> map) {
        id = (String) map.get("id");
        name = (String) map.get("name");
        fieldKey = (String) map.get("fieldKey");
        index = map.get("index") == null ? 0 : ((Number) map.get("index")).intValue();
        designGcControl = Boolean.TRUE.equals(map.get("designGcControl"));
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isDesignGcControl() {
        return designGcControl;
    }

    public void setDesignGcControl(boolean designGcControl) {
        this.designGcControl = designGcControl;
    }
}
