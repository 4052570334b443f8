/*
 * A text message sent from one party to another, used by the demo `XMLSerialize.Test`.
 */
package unnamed;

import java.io.Serializable;

public class Text implements Serializable
{
  public String sender;
  public String recipient;
  public String message;

  public Text( String sender, String recipient, String message )
  {
    this.sender = sender;
    this.recipient = recipient;
    this.message = message;
  }
}
