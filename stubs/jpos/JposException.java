package jpos;

/**
 * Stand-in for the JavaPOS exception (org.javapos jpos.JposException) that the JavaPOS devices throw.
 */
public class JposException extends Exception {

    public JposException(String description) {
        super(description);
    }
}
