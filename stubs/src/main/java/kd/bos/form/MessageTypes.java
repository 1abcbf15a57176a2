// Stand-in for the host platform's message kinds (not rebuilt).
package kd.bos.form;

public enum MessageTypes {
    Default, Commit, Tip, Error
}
