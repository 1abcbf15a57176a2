// Stand-in for the host platform's basedata entity type (not rebuilt).
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }
}
