/*
 * A wheel of a given brand and its date of manufacture, used by `MyTyreClass`.
 */
package unnamed;

import java.io.Serializable;

public class Wheel implements Serializable
{
  public String brand;
  public MyDate made;

  public Wheel( String brand, MyDate made )
  {
    this.brand = brand;
    this.made = made;
  }
}
