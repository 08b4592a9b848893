package com.obbenor.woodstock.util.io;

/**
 * An in-memory output stream whose contents can be read back as text (toString(charsetName)).
 */
public class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {
}
