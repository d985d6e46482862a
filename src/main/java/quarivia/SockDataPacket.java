package quarivia;

public class SockDataPacket {
    String   prefix = "";
    int      channel;
    byte[]   buffer;
    int      length;
    PhoneCore owner;
    Call   call;
    boolean  withTag;

public SockDataPacket()
{
  channel   = 0;
  buffer    = null;
  length    = 0;
  owner     = null;
  call      = null;
  withTag = false;
}

/**
 * If channel or len is below 1, the constructor returns early with buffer and owner null and length
 * 0. Otherwise length ends as the number of bytes written to buffer.
 */
public SockDataPacket(PhoneCore c, String prefix, int channel, byte[] in, int len, Call call, boolean use_tag)
{

  length    = 0;
  this.channel = 0;
  if (channel < 1 || len < 1 ) return;

  this.prefix = prefix;

  this.channel = channel;
  owner   = c;
  // The 30 spare bytes hold framing of at most 6 header bytes, 1 tag, 6 trailer bytes and the zero
  // byte at length.
  buffer  = new byte[len + 30 ];
  if (owner.encV2) { owner.log(5, "WARNING,using SockData while encv2"); }

  if(!owner.encV2 && (owner.transportMode == 4 || owner.transportMode == 5
      || (owner.transportMode == 3 && owner.encryptOption > 0) ))
  {
    int i = 0;
    // frame header
    if(PhoneCore.headerVersion >= 1)
    {
      buffer[0] = (byte)owner.cipherMarker;
      // Byte 1 is random in 1..126. Bytes 2-5 are byte 1 XORed with the owner's four keys, so each
      // check byte can be rebuilt from byte 1.
      buffer[1] = (byte)owner.randomInt(1, 126);
      buffer[2] = (byte)(buffer[1] ^ owner.cipherXor2);
      buffer[3] = (byte)(buffer[1] ^ owner.cipherXor3);
      buffer[4] = (byte)(buffer[1] ^ owner.cipherXor4);
      buffer[5] = (byte)(buffer[1] ^ owner.cipherXor5);
      i = 6;
    } else
    {
      buffer[0] = 'D';
      buffer[1] = 'a';
      buffer[2] = '6';
      buffer[3] = 'A';
      i = 4;
    }
    if (use_tag)
        buffer[i++] = 'g';
    // Payloads of 4 bytes or fewer are copied without encoding.
    if (len > 4)
    	i += owner.encode(buffer, i, in, len, false);
    else{
    	System.arraycopy(in, 0, buffer, i, len);
        i += len;
    }
    // frame trailer
    if(PhoneCore.headerVersion >= 1)
    {
      buffer[i+0] = (byte)owner.cipherMarker;
      buffer[i+1] = (byte)owner.randomInt(1, 126);
      buffer[i+2] = (byte)(buffer[i+1] ^ owner.cipherXor2);
      buffer[i+3] = (byte)(buffer[i+1] ^ owner.cipherXor3);
      buffer[i+4] = (byte)(buffer[i+1] ^ owner.cipherXor4);
      buffer[i+5] = (byte)(buffer[i+1] ^ owner.cipherXor5);
      i += 6;
    } else
    {
      buffer[i+0] = 'D';
      buffer[i+1] = 'a';
      buffer[i+2] = '6';
      buffer[i+3] = 'A';
      i += 4;
    }

    length = i;
    // Zero terminator after the trailer; it is not counted in length.
    buffer[length] = (byte)0;
  } else
  {
    // Without framing the payload is copied unchanged and length equals len.
    System.arraycopy(in, 0, buffer, 0, len);
    length = len;
  }

  this.call = call;
  withTag = use_tag;
}


}
