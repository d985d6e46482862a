package quarivia;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that maps each 16-bit little-endian value to one byte via a lookup table.
 */
public class ScrambleOutputStream extends FilterOutputStream
{

    static private byte[] forwardTable = new byte[65536];
    static private byte[] reverseTable = new byte[65536];

    static
    {
        //
        // Table of 8-bit values with reversed bit order
        //
        byte[] crcTbl = new byte[256];

        for (int i = 0, crc = 0; i < 256; i++)
        {
            // crc holds i with its bits reversed
            crcTbl[i] = (byte) crc;
            int count = 256;
            do
            {
                count >>= 1;
                crc ^= count;
            }
            while ((crc ^ count) > crc);
        };

        ShortMapperA chiperA = new ShortMapperA();
        ShortMapperB chiperB = new ShortMapperB();
        for (int i = 0; i < 65536; i++)
        {
            forwardTable[i] = crcTbl[ (int) chiperA.map( (short) i) & 0xFF];
            reverseTable[i] = crcTbl[ (int) chiperB.map( (short) i) & 0xFF];
        };
    };

    private byte[] activeTable = null;

    public ScrambleOutputStream(OutputStream outputStream,
                                boolean encrypt)
        throws IOException
    {
        super(outputStream);
        if (encrypt)
        {
            activeTable = forwardTable;
        }
        else
        {
            activeTable = reverseTable;
        };
    };

    public void write(int n)
        throws IOException
    {
        throw new IOException(getClass().getName() + ".write() :\n\tDo not support simple write(int b).");
    };

    public void write(byte[] buffer,
                      int offset,
                      int length)
        throws IOException
    {
        //
        // each pair of input bytes gives one output byte
        //
        int state;
        int codedBlockLength = length >> 1;

        for (int i = 0; i < codedBlockLength; i++)
        {
            state = ( ( ( (int) buffer[offset++] & 0xFF) | ( ( (int) buffer[offset++] & 0xFF) << 8)));
            out.write( (int) activeTable[state]);
        };
    };

}
