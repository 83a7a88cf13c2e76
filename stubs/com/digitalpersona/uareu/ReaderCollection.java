package com.digitalpersona.uareu;

import java.util.List;

/**
 * Stand-in for the DigitalPersona U.are.U SDK's list of the fingerprint readers attached to the machine.
 */
public interface ReaderCollection extends List<Reader> {

    /** Fills the list with the attached readers. */
    void GetReaders() throws UareUException;
}
