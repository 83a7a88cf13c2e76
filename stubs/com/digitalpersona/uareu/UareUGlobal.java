package com.digitalpersona.uareu;

import java.util.ArrayList;

/**
 * Stand-in for the entry point of the DigitalPersona U.are.U SDK (the fingerprint reader's driver). This machine
 * has no fingerprint reader, so the collection of readers it gives stays empty.
 */
public class UareUGlobal {

    private static class AttachedReaders extends ArrayList<Reader> implements ReaderCollection {
        @Override
        public void GetReaders() throws UareUException {
            clear();
        }
    }

    public static ReaderCollection GetReaderCollection() throws UareUException {
        return new AttachedReaders();
    }

    public static void DestroyReaderCollection() throws UareUException {
    }
}
