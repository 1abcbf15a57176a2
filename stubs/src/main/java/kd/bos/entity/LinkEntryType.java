// Stand-in for the host platform's linked entry type (not rebuilt).
package kd.bos.entity;

public class LinkEntryType extends EntryType {
    public LinkEntryType(String name) {
        super(name);
    }
}
