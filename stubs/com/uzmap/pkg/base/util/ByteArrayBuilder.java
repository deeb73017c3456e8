/*
 * Stand-in for the engine's byte buffer: hands on to ByteArrayOutputStream.
 */
package com.uzmap.pkg.base.util;

import java.io.ByteArrayOutputStream;

public class ByteArrayBuilder extends ByteArrayOutputStream {

    public ByteArrayBuilder(int size) {
        super(size);
    }
}
