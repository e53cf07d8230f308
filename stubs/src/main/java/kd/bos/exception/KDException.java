// Stand-in for the host platform's API: the platform's unchecked exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(code.getMessage(), cause);
    }

    public KDException(ErrorCode code, Object... args) {
        super(code.getMessage());
    }
}
