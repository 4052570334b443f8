/*
 * A sound message sent from one party to another, used by the demo `XMLSerialize.Test`.
 */
package unnamed;

import java.io.Serializable;

public class Sound implements Serializable
{
  public String sender;
  public String recipient;
  public int duration;

  public Sound( String sender, String recipient, int duration )
  {
    this.sender = sender;
    this.recipient = recipient;
    this.duration = duration;
  }
}
