package quarivia;

/**
 * An SDP body as the peer sent it: its text, and a one-line description of its audio part.
 */
public class SessionDescription
{
  public String text = "";
  public String description = "";
  public String address = "";
  public int audioPort = 0;
  /** The audio payload types in the peer's order of preference. */
  public int[] payloads = new int[0];
  public String direction = "sendrecv";
  /** The payload type of telephone-event, -1 when not offered. */
  public int dtmfPayload = -1;

  public SessionDescription(String text)
  {
    this.text = text == null ? "" : text;
    boolean audio = false;
    for (String line : this.text.split("\r?\n"))
    {
      line = line.trim();
      if (line.startsWith("c=IN IP4 ") && (address.length() < 1 || audio))
      {
        address = line.substring(9).trim();
      }
      else if (line.startsWith("m="))
      {
        audio = line.startsWith("m=audio ");
        if (audio)
        {
          String[] p = line.substring(8).trim().split(" +");
          audioPort = PhoneCore.toInt(p[0], 0);
          payloads = new int[Math.max(0, p.length - 2)];
          for (int i = 2; i < p.length; i++)
          {
            payloads[i - 2] = PhoneCore.toInt(p[i], -1);
          }
        }
      }
      else if (audio && (line.equals("a=sendonly") || line.equals("a=recvonly") || line.equals("a=inactive") || line.equals("a=sendrecv")))
      {
        direction = line.substring(2);
      }
      else if (audio && line.startsWith("a=rtpmap:") && line.toLowerCase().contains("telephone-event"))
      {
        dtmfPayload = PhoneCore.toInt(line.substring(9, line.indexOf(' ')), -1);
      }
    }
    description = "audio " + address + ":" + audioPort + " " + direction;
  }

  /** The rtpmap name of a payload type ("" when the SDP has none). */
  public String codecName(int payload)
  {
    String key = "a=rtpmap:" + payload + " ";
    int i = text.indexOf(key);
    if (i < 0)
    {
      return "";
    }
    return text.substring(i + key.length()).split("[/\\r\\n]")[0].trim();
  }
}
