// Stand-in for the host platform's API: a byte buffer stream.
package kd.bos.util.io;

public class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {
}
