/*
 * A mutable pair of a count and a timestamp, both starting at zero.
 */
package quarivia;

public class Tally
{
  public int count = 0;
  public long timestamp = 0L;
}
