/*
 * Plain record of a channel, an index, names and an endpoint; the constructor stamps createdTime
 * with PhoneCore.now().
 */
package quarivia;

public class PortEntry
{
  public int channel = -1;
  public int index = -1;
  public boolean enabled = true;
  public CallEndpoint endpoint = null;
  
  public String name = "";
  public String label = "";
  public long createdTime = 0L;
  

  PortEntry()
  {
    createdTime = PhoneCore.now();
  }
}
