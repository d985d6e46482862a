package quarivia;

/** One packet queued for the tunnel sender. */
public class PacketBuffer
{
  int channelId;
  byte[] data;
  int length;
  TClientSocket owner;
  long timestamp = PhoneCore.nowMillis();

  PacketBuffer(int channelId, byte[] data, int length, TClientSocket owner)
  {
    this.channelId = channelId;
    this.data = data;
    this.length = length;
    this.owner = owner;
  }
}
