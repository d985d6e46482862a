package quarivia;

/**
 * Reads and writes one 16-bit PCM sample in a byte buffer.
 */
public class SampleIO
{
  public static int readSample(byte[] b, int off, boolean bigEndian)
  {
    return bigEndian ? (short) ((b[off] << 8) | (b[off + 1] & 0xFF)) : (short) ((b[off + 1] << 8) | (b[off] & 0xFF));
  }

  public static void writeSample(short s, byte[] b, int off, boolean bigEndian)
  {
    b[off + (bigEndian ? 1 : 0)] = (byte) s;
    b[off + (bigEndian ? 0 : 1)] = (byte) (s >> 8);
  }
}
