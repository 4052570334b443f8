/*
 * A named set of four wheels, used by the demo `XMLSerialize.Test`.
 */
package unnamed;

import java.io.Serializable;

public class MyTyreClass implements Serializable
{
  public String name;
  public Wheel frontLeft;
  public Wheel frontRight;
  public Wheel rearLeft;
  public Wheel rearRight;

  public MyTyreClass( String name, Wheel frontLeft, Wheel frontRight, Wheel rearLeft, Wheel rearRight )
  {
    this.name = name;
    this.frontLeft = frontLeft;
    this.frontRight = frontRight;
    this.rearLeft = rearLeft;
    this.rearRight = rearRight;
  }
}
