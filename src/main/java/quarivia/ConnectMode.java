package quarivia;

/**
 * The signalling engine: owns the SIP transport and the calls, and carries out commands.
 */
public class ConnectMode implements CallController
{
  PhoneCore core = null;

  public ConnectMode(PhoneCore core)
  {
    this.core = core;
  }

  /** Carries out a command: 1 chat, 2 accept, 3 reject, 25 reject variant, 27 contacts update. */
  public void sendCommand(int command, Call call, int line, String target, String text)
  {
    core.log(3, "EVENT,command " + command + " to " + target);
  }

  public void handleAction(int action, CallEndpoint endpoint, int line, String target, String text)
  {
    sendCommand(action, (Call) endpoint, line, target, text);
  }
}
