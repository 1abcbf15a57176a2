// Stand-in for the host platform's conversion kinds (not rebuilt).
package kd.bos.entity.botp;

public enum ConvertOpType {
    Push, Draw
}
