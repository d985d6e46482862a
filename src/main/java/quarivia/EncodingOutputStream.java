package quarivia;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that encodes 16-bit little-endian samples as G.711 (A-law or mu-law) codes with
 * their bit order reversed, one byte each, via a lookup table.
 */
public class EncodingOutputStream extends FilterOutputStream
{

    static private byte[] aLawTable = new byte[65536];
    static private byte[] muLawTable = new byte[65536];

    static
    {
        //
        // Table of 8-bit values with reversed bit order
        //
        byte[] reversedBits = new byte[256];

        for (int i = 0, reversed = 0; i < 256; i++)
        {
            // reversed holds i with its bits reversed
            reversedBits[i] = (byte) reversed;
            int count = 256;
            do
            {
                count >>= 1;
                reversed ^= count;
            }
            while ((reversed ^ count) > reversed);
        };

        ALawEncoder aLaw = new ALawEncoder();
        MuLawEncoder muLaw = new MuLawEncoder();
        for (int i = 0; i < 65536; i++)
        {
            aLawTable[i] = reversedBits[aLaw.map( (short) i) & 0xFF];
            muLawTable[i] = reversedBits[muLaw.map( (short) i) & 0xFF];
        };
    };

    private byte[] activeTable = null;

    public EncodingOutputStream(OutputStream outputStream,
                                boolean aLaw)
        throws IOException
    {
        super(outputStream);
        if (aLaw)
        {
            activeTable = aLawTable;
        }
        else
        {
            activeTable = muLawTable;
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
        int sample;
        int codedBlockLength = length >> 1;

        for (int i = 0; i < codedBlockLength; i++)
        {
            sample = ( ( (buffer[offset++] & 0xFF) | ( (buffer[offset++] & 0xFF) << 8)));
            out.write(activeTable[sample]);
        };
    };

}
