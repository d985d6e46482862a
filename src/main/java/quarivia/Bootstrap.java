package quarivia;

/**
 * The set-up each of the phone's threads runs first: an uncaught error is logged, not lost.
 */
public class Bootstrap
{
  public static void init()
  {
    Thread.currentThread().setUncaughtExceptionHandler((t, e) -> PhoneCore.logStaticError("ERROR,uncaught in " + t.getName(), e));
  }
}
