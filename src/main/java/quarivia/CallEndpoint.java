package quarivia;

/**
 * One end of a call as the dialogs see it; controller takes the actions done on it.
 */
public class CallEndpoint
{
  public CallController controller = null;
}
