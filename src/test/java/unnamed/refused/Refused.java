/*
 * Test data: an object whose class is neither public nor in XMLSerialize's package, so reading its
 * public field is refused.
 */
package unnamed.refused;

import java.io.Serializable;
import unnamed.Wheel;

public class Refused
{
  public static final Object HIDDEN = new Hidden();

  private static class Hidden implements Serializable
  {
    public Wheel wheel = new Wheel("h", null);
  }
}
