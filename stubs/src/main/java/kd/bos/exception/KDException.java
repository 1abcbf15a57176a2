// Stand-in for the host platform's exception (not rebuilt).
package kd.bos.exception;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    /**
     * args are dropped here; the platform formats them into the message.
     */
    public KDException(ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage());
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage(), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
