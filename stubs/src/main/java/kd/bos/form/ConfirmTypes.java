// Stand-in for the host platform's confirm kinds (not rebuilt).
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Wait
}
