package com.digitalpersona.uareu;

/**
 * Stand-in for a fingerprint reader of the DigitalPersona U.are.U SDK.
 */
public interface Reader {

    enum Priority { COOPERATIVE, EXCLUSIVE }

    void Open(Priority priority) throws UareUException;

    void Close() throws UareUException;
}
