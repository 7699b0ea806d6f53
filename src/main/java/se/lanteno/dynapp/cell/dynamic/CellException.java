package se.lanteno.dynapp.cell.dynamic;

/**
 * A layout that can not be built into views: bad JSON, a failed import or invalid attributes.
 */
public class CellException extends Exception {

    public CellException(String message) {
        super(message);
    }

    public CellException(String message, Throwable cause) {
        super(message, cause);
    }
}
