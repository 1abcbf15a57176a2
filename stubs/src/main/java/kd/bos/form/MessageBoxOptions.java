// Stand-in for the host platform's message box buttons (not rebuilt).
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo, YesNoCancel, None
}
