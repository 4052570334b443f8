/*
 * A calendar date as day, month and year, used by `Wheel`.
 */
package unnamed;

import java.io.Serializable;

public class MyDate implements Serializable
{
  public int day;
  public int month;
  public int year;

  public MyDate( int day, int month, int year )
  {
    this.day = day;
    this.month = month;
    this.year = year;
  }
}
