package quarivia;

/**
 * Linear 16-bit PCM to G.711 mu-law.
 */
public class MuLawEncoder
{
  public byte map(short pcm)
  {
    int sign = pcm < 0 ? 0x80 : 0;
    int v = Math.min(pcm < 0 ? -pcm : pcm, 32635) + 0x84;
    int seg = 7;
    for (int mask = 0x4000; (v & mask) == 0 && seg > 0; mask >>= 1)
    {
      seg--;
    }
    return (byte) ~(sign | (seg << 4) | ((v >> (seg + 3)) & 0x0F));
  }
}
