// Stand-in for the host platform's entry row type (not rebuilt).
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType(String name) {
        super(name);
    }
}
