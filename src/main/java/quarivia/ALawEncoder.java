package quarivia;

/**
 * Linear 16-bit PCM to G.711 A-law.
 */
public class ALawEncoder
{
  public byte map(short pcm)
  {
    int sign = pcm >= 0 ? 0x80 : 0;
    int v = pcm >= 0 ? pcm : -pcm - 1;
    v >>= 3;
    int code;
    if (v < 32)
    {
      code = v >> 1;
    }
    else
    {
      int seg = 1;
      while (v >= 64 && seg < 7)
      {
        v >>= 1;
        seg++;
      }
      code = (seg << 4) | ((v >> 1) & 0x0F);
    }
    return (byte) ((sign | code) ^ 0x55);
  }
}
