// Stand-in for the host platform's combo-items designer plug-in (not rebuilt): only its serializer type is named.
package kd.bos.designer.property;

public class ComboItemsEditPlugin {
    /** The bean the designer serializes combo items through. */
    public static class ComboJsonSerializer {
    }
}
