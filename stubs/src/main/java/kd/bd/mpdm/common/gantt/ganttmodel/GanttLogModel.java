// Small working replacement of the maker's gantt framework: the operation log a command leaves.
package kd.bd.mpdm.common.gantt.ganttmodel;

public class GanttLogModel {
    private final String metaKey;
    private final String number;
    private final String opKey;
    private final String content;
    private String name;

    public GanttLogModel(String metaKey, String number, String opKey, String content) {
        this.metaKey = metaKey;
        this.number = number;
        this.opKey = opKey;
        this.content = content;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return metaKey + " " + number + " " + name + (opKey == null ? "" : " " + opKey) + (content == null ? "" : " " + content);
    }
}
