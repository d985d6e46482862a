package quarivia;

/**
 * One call: its signalling state and media.
 */
public class Call extends CallEndpoint
{
  public ConnectMode connectMode = null;
}
