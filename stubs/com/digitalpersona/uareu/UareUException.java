package com.digitalpersona.uareu;

/**
 * Stand-in for the DigitalPersona U.are.U SDK's exception.
 */
public class UareUException extends Exception {

    public UareUException(String message) {
        super(message);
    }
}
