package zml.lib.exception;

/**
 * Thrown when the data given to a model or helper is missing, empty or cannot be read.
 */
public class InputDataException extends Exception {

    /**
     * Kinds of input data faults.
     */
    public enum InputDataExceptions {
        INPUT_DATA_INSUFFICIENT,
        INPUT_DATA_INVALID
    }

    private final InputDataExceptions inputDataException;

    public InputDataException(InputDataExceptions inputDataException, String message) {
        super(message);
        this.inputDataException = inputDataException;
    }

    public InputDataExceptions getInputDataException() {
        return inputDataException;
    }
}
