package quarivia;

/**
 * Example: another Java program drives the phone through SipStackBridge. It registers, calls a
 * peer, hangs up and stops. Run: java -cp target/classes:target/test-classes quarivia.BridgeExample
 * 127.0.0.1:5070 alice secret bob
 */
public class BridgeExample
{
  public static void main(String[] args) throws Exception
  {
    SipStackBridge phone = new SipStackBridge();
    phone.start();
    phone.register(args[0], args[1], args[2], true);
    for (int i = 0; i < 50 && !phone.getStatus(-1).equals("Registered") && phone.getRegFailReason(false).isEmpty(); i++)
    {
      Thread.sleep(100);
    }
    System.out.println("status: " + phone.getStatus(-1) + " " + phone.getRegFailReason(false));
    if (args.length > 3 && phone.getStatus(-1).equals("Registered"))
    {
      phone.call(-1, args[3], false);
      for (int i = 0; i < 100 && phone.getConnectedCallCount() < 1; i++)
      {
        Thread.sleep(100);
      }
      System.out.println("connected calls: " + phone.getConnectedCallCount());
      phone.hangup(-1, "");
    }
    phone.stop(true);
    phone.waitFor();
    System.out.println("status: " + phone.getStatus(-1));
  }
}
