package quarivia;

/**
 * The per-thread set-up, under the name some threads use.
 */
public class ThreadSetup
{
  public static void init() { Bootstrap.init(); }
}
