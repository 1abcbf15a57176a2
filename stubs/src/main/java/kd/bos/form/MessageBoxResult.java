// Stand-in for the host platform's message box answers (not rebuilt).
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel, OK, None
}
