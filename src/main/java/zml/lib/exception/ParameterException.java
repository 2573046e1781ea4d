package zml.lib.exception;

/**
 * Thrown when a parameter is out of its allowed range; the error code tells which check failed.
 */
public class ParameterException extends Exception {

    private final int errorCode;

    public ParameterException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
