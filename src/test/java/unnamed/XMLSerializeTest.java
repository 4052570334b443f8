/*
 * Tests of XMLSerialize: its three jobs, then the output rules they rest on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Vector;
import org.junit.After;
import org.junit.Test;

/**
 * Checks the exact XML text that XMLSerialize produces, capturing it either in a StringWriter
 * through write or from a redirected System.out through capture. Tests may redirect System.out,
 * System.err and the static XMLSerialize.out, and restore puts all three back after each test so
 * that no redirect leaks into the next one. The expected strings fix the output rules. Nesting is
 * indented by two spaces and each attribute sits on its own line. Markup characters become
 * entities, and a tag closes itself when nothing nests in it. Cycles and failures are reported on
 * standard error.
 */
public class XMLSerializeTest
{
  /**
   * Has a reference field of each kind that must be left out, beside one that is written.
   */
  public static class Holder implements Serializable
  {
    /**
     * Each field except kept must be missing from the output. The reference fields start non-null,
     * so writing any of them would show up as a nested element.
     */
    public static Wheel shared = new Wheel("s", null);
    public final Wheel fixed = new Wheel("f", null);
    public transient Wheel skipped = new Wheel("t", null);
    /**
     * The static and transient primitives are left out too, so the Holder tag carries no
     * attributes at all.
     */
    public static int count = 1;
    public transient int hidden = 2;
    public Wheel kept;
  }

  /**
   * These are read when the test instance is built, before any test redirects the streams, so
   * restore gets the real streams back.
   */
  private final PrintStream stdout = System.out;
  private final PrintStream stderr = System.err;

  @After
  public void restore()
  {
    System.setOut( stdout );
    System.setErr( stderr );
    // With out cleared, a later serialize call made without a writer goes to whatever System.out
    // is at that time.
    XMLSerialize.out = null;
  }

  private static String write( Object o )
  {
    StringWriter text = new StringWriter();
    // Passing a writer also stores it in XMLSerialize.out, which is why restore has to clear it.
    XMLSerialize.serialize( o, new PrintWriter( text, true ) );
    return text.toString();
  }

  private static ByteArrayOutputStream capture()
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut( new PrintStream( bytes, true ) );
    // This must come after setOut. Otherwise a writer left by an earlier call would still take the
    // output instead of bytes.
    XMLSerialize.out = null;
    return bytes;
  }

  @Test
  public void serializeWritesToStandardOutput()
  {
    ByteArrayOutputStream bytes = capture();
    XMLSerialize.serialize( new MyDate(31, 10, 1997) );
    // Every top-level serialize ends with a blank line, hence the trailing two newlines.
    assertEquals( "<unnamed.MyDate\n day=\"31\"\n month=\"10\"\n year=\"1997\"/>\n\n", bytes.toString() );
  }

  @Test
  public void serializeWithWriterKeepsTheWriterForLaterCalls()
  {
    StringWriter text = new StringWriter();
    XMLSerialize.serialize( new int[0], new PrintWriter( text, true ) );
    // No writer is passed here, so this output goes to the writer kept from the previous call and
    // lands in text as well.
    XMLSerialize.serialize( new Vector() );
    assertEquals( "<ArrayOf-int length=\"0\"/>\n\n<java.util.Vector/>\n\n", text.toString() );
  }

  @Test
  public void demoPrintsArrayAndVectorAndWritesHashtableFile() throws Exception
  {
    // The demo writes tt.xml in the working directory. Deleting it first means the read below sees
    // this run's file.
    Path file = Path.of( "tt.xml" );
    Files.deleteIfExists( file );
    ByteArrayOutputStream bytes = capture();
    XMLSerialize.Test.main( new String[0] );
    String printed = bytes.toString();
    assertTrue( printed, printed.startsWith( "<ArrayOf-ArrayOf-int length=\"2\">\n  <ArrayOf-int length=\"2\"\n   0=\"3\"\n   1=\"9\"/>" ) );
    assertTrue( printed, printed.contains( "<java.util.Vector>\n" ) );
    assertTrue( printed, printed.contains( "  <null/>\n  <java.lang.String valueOf=\"NOTE: null is a valid Vector element\"/>\n</java.util.Vector>" ) );
    String saved = Files.readString( file );
    assertTrue( saved, saved.startsWith( "<java.util.Hashtable>\n" ) );
    assertTrue( saved, saved.contains( "  <java.lang.String valueOf=\"byte\"/>\n  <java.lang.Byte valueOf=\"8\"/>\n" ) );
  }

  @Test
  public void objectFieldsBecomeEncodedAttributesAndNestedElements()
  {
    Wheel wheel = new Wheel( "Michelin", new MyDate(2, 3, 1999) );
    // The same Wheel is written in full three times, once for each field that refers to it. Shared
    // references that form no cycle are repeated, each tagged with its field name in obj-name.
    String wheelText =
        "     day=\"2\"\n     month=\"3\"\n     year=\"1999\"/>\n  </unnamed.Wheel>\n";
    String expected = "<unnamed.MyTyreClass\n name=\"&lt;My car&apos;s &quot;Wheels&quot;&gt; &amp; info\">\n";
    for ( String name : new String[] { "frontLeft", "frontRight", "rearLeft" } )
      expected += "  <unnamed.Wheel obj-name=\"" + name + "\"\n   brand=\"Michelin\">\n"
          + "    <unnamed.MyDate obj-name=\"made\"\n" + wheelText;
    // The null rearRight becomes a bare null element with no obj-name.
    expected += "  <null/>\n</unnamed.MyTyreClass>\n\n";
    assertEquals( expected, write( new MyTyreClass( "<My car's \"Wheels\"> & info", wheel, wheel, wheel, null ) ) );

    // Static, final and transient fields are left out; with no reference field set, a tag self-closes.
    Holder holder = new Holder();
    // The tag uses the binary class name, with $ for the nested class.
    assertEquals( "<unnamed.XMLSerializeTest$Holder/>\n\n", write( holder ) );
    holder.kept = new Wheel( "k", null );
    assertEquals( "<unnamed.XMLSerializeTest$Holder>\n  <unnamed.Wheel obj-name=\"kept\"\n   brand=\"k\"/>\n"
        + "</unnamed.XMLSerializeTest$Holder>\n\n", write( holder ) );
  }

  @Test
  public void arraysNestTheirElements()
  {
    Object[] items = { new long[] { 7 }, new String[0], "a&b", null, new MyDate(1, 2, 3) };
    assertEquals( "<ArrayOf-java.lang.Object length=\"5\">\n"
        + "  <ArrayOf-long length=\"1\"\n   0=\"7\"/>\n"
        + "  <ArrayOf-java.lang.String length=\"0\"/>\n"
        + "  <java.lang.String valueOf=\"a&amp;b\"/>\n"
        + "  <null/>\n"
        + "  <unnamed.MyDate\n   day=\"1\"\n   month=\"2\"\n   year=\"3\"/>\n"
        + "</ArrayOf-java.lang.Object>\n\n", write( items ) );

    // An array holding itself is a cycle, left out of its own element.
    System.setErr( new PrintStream( new ByteArrayOutputStream(), true ) );
    items = new Object[] { null };
    // The inner self-reference is dropped, leaving an open and close tag with no child.
    items[0] = items;
    assertEquals( "<ArrayOf-java.lang.Object length=\"1\">\n</ArrayOf-java.lang.Object>\n\n", write( items ) );
  }

  @Test
  public void vectorAndHashtableWriteLeavesAndNestedObjects()
  {
    Vector v = new Vector();
    v.addElement( Integer.valueOf(5) );
    v.addElement( "<" );
    v.addElement( null );
    v.addElement( new Hashtable() );
    assertEquals( "<java.util.Vector>\n  <java.lang.Integer valueOf=\"5\"/>\n  <java.lang.String valueOf=\"&lt;\"/>\n"
        + "  <null/>\n  <java.util.Hashtable/>\n</java.util.Vector>\n\n", write( v ) );

    Hashtable h = new Hashtable();
    h.put( Integer.valueOf(1), "'" );
    h.put( Integer.valueOf(2), new Vector() );
    // Each entry is written as its key followed by its value. The order follows the Hashtable's
    // own enumeration, which here gives key 2 before key 1.
    assertEquals( "<java.util.Hashtable>\n"
        + "  <java.lang.Integer valueOf=\"2\"/>\n  <java.util.Vector/>\n\n"
        + "  <java.lang.Integer valueOf=\"1\"/>\n  <java.lang.String valueOf=\"&apos;\"/>\n"
        + "</java.util.Hashtable>\n\n", write( h ) );

    // A Vector holding itself is a cycle: the inner one is left out and reported.
    ByteArrayOutputStream errors = new ByteArrayOutputStream();
    System.setErr( new PrintStream( errors, true ) );
    v = new Vector();
    v.addElement( v );
    assertEquals( "<java.util.Vector>\n</java.util.Vector>\n\n", write( v ) );
    // Exactly one report is printed, and it names the class of the repeated object.
    assertEquals( "Cycle: java.util.Vector\n", errors.toString() );
  }

  @Test
  public void nullRootAndNonSerializableObject()
  {
    assertEquals( "<null/>\n\n", write( null ) );

    ByteArrayOutputStream errors = new ByteArrayOutputStream();
    System.setErr( new PrintStream( errors, true ) );
    // A root that cannot be serialized writes only a newline and reports NotSerializableException
    // on standard error.
    assertEquals( "\n", write( new Object() ) );
    assertEquals( "java.io.NotSerializableException: java.lang.Object\n", errors.toString() );

    // A field that cannot be read leaves the tag self-closed and the program running.
    assertEquals( "<unnamed.refused.Refused$Hidden/>\n\n", write( unnamed.refused.Refused.HIDDEN ) );
    // Access to Hidden's public field is refused from XMLSerialize's package. The exception goes
    // to standard error rather than being thrown.
    assertTrue( errors.toString(), errors.toString().contains( "IllegalAccessException" ) );
  }
}
