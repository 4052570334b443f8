/*
 * Writes an object graph as indented XML-style text to the shared static writer `out`, which both
 * public `serialize` methods set up before walking from the root. `serializeObject` branches on
 * the value: null, array, exact `Vector`, exact `Hashtable`, or any other object, read by
 * reflection over its public fields. Primitive and `String` fields become attributes of the
 * opening tag, and other reference fields become nested elements one `SPACER` deeper. Wrapper and
 * `String` elements of collections and arrays become `valueOf` elements. `Class` objects for the
 * compared types are loaded lazily into static fields through `classForName`.
 */
package unnamed;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.NotSerializableException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Vector;

public class XMLSerialize
{
  /**
   * Shared by every print helper, so only one serialization can write at a time; it stays set
   * after a call returns.
   */
  public static PrintWriter out;

  /**
   * Attribute that carries the field name when an element was reached through a named field.
   */
  final static String NAME_TOKEN = "obj-name";
  /**
   * Repeated once per array dimension in the tag name built by `getArrayType`.
   */
  final static String ARRAY_TOKEN = "ArrayOf-";
  final static String LENGTH_TOKEN = "length";
  final static String NULL_TOKEN = "null";
  final static String SPACER = "  ";

  final static boolean DEBUG = false;
  final static int NOT_SERIALIZED = 152;

  /**
   * Filled on first use by the `x != null ? x : (x = classForName(...))` pattern, then reused for
   * identity comparisons.
   */
  static Class vectorClass;      
  static Class hashtableClass;   
  static Class stringClass;
  static Class booleanClass;
  static Class byteClass;
  static Class characterClass;
  static Class shortClass;
  static Class integerClass;
  static Class longClass;
  static Class floatClass;
  static Class doubleClass;

  /**
   * Holds, by identity, each object whose element is still being written, so that a cycle is
   * found before it recurses.
   */
  static IdentityHashMap open = new IdentityHashMap();


  public static void serialize(Object o)
  {
    // A stdout writer is created only when none exists yet, so a writer set earlier by
    // `serialize(Object, PrintWriter)` keeps receiving output here.
    if( out == null )
        out = new PrintWriter( new OutputStreamWriter( System.out ), true );
    serializeObject(o, null, "");
    out.println();
  }


  public static void serialize(Object o, PrintWriter newOut)
  {
    // Replaces the shared writer for this call and for later calls to `serialize(Object)`.
    out = newOut;
    serializeObject(o, null, "");
    out.println();
  }


  /**
   * `indent` grows by `SPACER` per nesting level, and `fieldName` is null for roots, collection
   * members and array elements.
   */
  private static void serializeObject( Object o, String fieldName, String indent )
  {
    if ( o == null )
    {
      // The null element carries no `obj-name`, even when it was reached through a named field.
      printOpenTag( NULL_TOKEN, indent );
      out.println( "/>" );
      return;
    }

    try
    {
      // A non-Serializable object produces no output at all: only the exception text goes to
      // stderr.
      if (!(o instanceof Serializable) )
        throw new NotSerializableException(o.getClass().getName());
    }
    catch (Exception e)
    {
      System.err.println(e);
      return;     
    }

    // An object that is still open further up, such as a parent reached through a back-reference,
    // would repeat forever: like a non-Serializable object it is left out and reported on stderr.
    if ( open.put( o, o ) != null )
    {
      System.err.println( "Cycle: " + o.getClass().getName() );
      return;
    }

    String runTimeClass = o.getClass().getName();
    Class clazz = o.getClass();
    if ( clazz.isArray() )
    {
      serializeArrayReferences( o, fieldName, indent );
    }
    else if ( clazz == (vectorClass != null ? vectorClass : (vectorClass=classForName("java.util.Vector"))) )
    {
      printOpenTag( runTimeClass, indent );
      if ( fieldName != null )
        printAttr( NAME_TOKEN, fieldName );
      // An empty Vector is written as a self-closing tag, so no close tag follows.
      if ( ((Vector)o).size() > 0 )
      {
        out.println( ">" );
        serializeVectorReferences( (Vector) o, indent );
        printCloseTag( runTimeClass, indent );
      }
      else
      {
        out.println( "/>" );
      }
    }
    else if ( clazz == (
      hashtableClass != null ? hashtableClass : (hashtableClass=classForName("java.util.Hashtable")) ) )
    {
      printOpenTag( runTimeClass, indent );
      if ( fieldName != null )
        printAttr( NAME_TOKEN, fieldName );
      if ( ((Hashtable)o).size() > 0 )
      {
        out.println( ">" );
        serializeHashtableReferences( (Hashtable) o, indent );
        printCloseTag( runTimeClass, indent );
      }
      else
      {
        out.println( "/>" );
      }
    }
    else  // Reflect over all other objects
    {
      printOpenTag( runTimeClass, indent );
      if ( fieldName != null )
        printAttr( NAME_TOKEN, fieldName );
      // Field attributes must be printed before the `>` that ends the opening tag, which is why
      // this comes before `hasChildren`.
      serializeFields( o, indent );
      // When no public reference field is set, the tag self-closes, for example an object with
      // only `int` and `String` fields gives `<pkg.Cls a="1" s="x"/>`.
      if ( hasChildren(o) )
      {
        out.println( ">" );
        serializeReferences( o, indent );
        printCloseTag( runTimeClass, indent );
      }
      else
      {
        out.println( "/>" );
      }
    }
    open.remove( o );
  }

  private static void printOpenTag( String tag, String indent )
  {
    out.print( indent + "<" + tag );
  }

  private static void printCloseTag( String tag, String indent )
  {
    out.println( indent + "</" + tag + ">" );
  }

  private static void serializeArrayReferences( Object o, String fieldName, String indent )
  {
    Class clazz = o.getClass();

    // The JVM name such as `[[I` is replaced by a readable tag, because `[` cannot appear in an
    // XML tag name.
    String runTimeClass = getArrayType( clazz );

    printOpenTag( runTimeClass, indent );
    if ( fieldName != null )
      printAttr( NAME_TOKEN, fieldName );
    int length = Array.getLength( o );
    printAttr( LENGTH_TOKEN, length + "" );
    if ( length == 0 )
    {
      out.println( "/>" );
      return;
    }

    // Each primitive element becomes an attribute named by its index on its own line, for example
    // `int[]{3,9}` gives `0="3"` and `1="9"` inside a single self-closing tag.
    if ( clazz.getComponentType().isPrimitive() )
    {
      for ( int i=0; i < length; i++ )
      {
        out.println();
        out.print( indent );
        printAttr( i + "", encodeXML( Array.get(o, i) + "" ) );
      }
      out.println( "/>" );
    }
    else
    {
      out.println( ">" );
      for ( int i=0; i < length; i++ )
      {
        // Element arrays come back here through `serializeObject`, which finds cycles, so `int[][]`
        // nests one `ArrayOf-int` element per row.
        serializeWrapperOrObject( Array.get(o, i), indent+SPACER );
      }
      printCloseTag( runTimeClass, indent );
    }
  }

  /**
   * Counts leading `[` characters and maps the JVM element code: `[[I` gives `ArrayOf-ArrayOf-int`
   * and `[Ljava.lang.String;` gives `ArrayOf-java.lang.String`.
   */
  private static String getArrayType( Class clazz )
  {
    String arrayType = "";

    String name = clazz.getName();

    int i=0;
    for ( ; name.charAt(i) == '['; i++ )
    {
      arrayType += ARRAY_TOKEN;
    }

    switch( name.charAt(i++) )
    {
    case 'Z': 
      arrayType += "boolean"; 
      break;
    case 'B':
      arrayType += "byte";
      break;
    case 'C':
      arrayType += "char";
      break;
    case 'D':
      arrayType += "double";
      break;
    case 'F':
      arrayType += "float";
      break;
    case 'I':
      arrayType += "int";
      break;
    case 'J':
      arrayType += "long";
      break;
    case 'L':
      // For object elements the class name lies between `L` and the trailing `;`.
      arrayType += name.substring(i, name.lastIndexOf(';'));
      break;
    case 'S':
      arrayType += "short";
      break;
    }
    return arrayType;
  }


  /**
   * Uses the same modifier filter as `serializeFields` and returns true once any public,
   * non-static, non-final, non-transient field of non-primitive, non-String type holds a non-null
   * value.
   */
  private static boolean hasChildren( Object o )
  {
    try
    {
      Field fields[] = o.getClass().getFields();
      for ( int i=0; i < fields.length; i++ )
      {
        Field f = fields[i];

        if( (f.getModifiers() & (Modifier.STATIC | Modifier.FINAL | Modifier.TRANSIENT)) == 0 &&
            !f.getType().isPrimitive() &&   // is child
            f.getType() != (stringClass != null ? stringClass : (stringClass=classForName("java.lang.String"))) &&
            f.get(o) != null )              // and child is not null
          return true;
      }
      return false;
    }
    catch (Exception e)
    {
      System.err.println(e);
      return false;
    }
  }


  /**
   * `getFields` returns only public fields, including inherited ones, so private state is never
   * written.
   */
  private static void serializeFields( Object o, String indent )
  {
    if ( o == null )
      return;
    Field f[] = o.getClass().getFields();

    try
    {
      for ( int i=0; i < f.length; i++ )
      {
        Field field = f[i];

        if ( (field.getModifiers() & (Modifier.STATIC | Modifier.FINAL | Modifier.TRANSIENT)) != 0 )
          // static, final or transient, do not serialize
          continue;
        Class type = field.getType();
        if ( type.isPrimitive() )
        {
          out.println();
          out.print( indent );
          // Primitive values are printed through string concatenation, encoded for `char`.
          printAttr( field.getName(), encodeXML( field.get(o) + "" ) );
        }
        else if ( type ==             // if String
          (stringClass != null ? stringClass : (stringClass=classForName("java.lang.String"))) ) 
        {
          out.println();
          out.print( indent );
          // A null String field concatenates to the text `null`.
          printAttr( field.getName(), encodeXML( field.get(o)+"" ) );
        }
      }
    }
    catch (Exception e) { System.err.println("Field: " + e); }
  }

  private static void printAttr( String attrName, String value )
  {
    out.print( " " + attrName + "=\"" + value + "\"" );
  }

  /**
   * Replaces the five XML special characters with entities, for example `a<"b"` becomes
   * `a&lt;&quot;b&quot;`.
   */
  private static String encodeXML(String in)
  {
    String result = "";
    for ( int i=0 ; i < in.length(); i++ )
    {
      switch ( in.charAt(i) )
      {
        case '<':
          result += "&lt;"; break;
        case '>':
          result += "&gt;"; break;
        case '&':
          result += "&amp;"; break;
        case '\'':
          result += "&apos;"; break;
        case '"':
          result += "&quot;"; break;
        default:
          result += in.charAt(i);
      }
    }
    return result;
  }

  private static void serializeReferences( Object o, String indent )
  {
    if ( o == null )
      return;
    // The same modifier filter as `serializeFields` applies, and null fields still reach
    // `serializeObject`, which writes `<null/>`.
    Field f[] = o.getClass().getFields();

    for ( int i=0; i < f.length; i++ )
    {
      Class type = f[i].getType();
      try
      {
        if ( (f[i].getModifiers() & (Modifier.STATIC | Modifier.FINAL | Modifier.TRANSIENT)) == 0 &&
             !type.isPrimitive() &&
             type != (stringClass != null ? stringClass : (stringClass=classForName("java.lang.String"))) )  
        {
          serializeObject( f[i].get(o), f[i].getName(), indent + SPACER );
        }
      }
      catch (Exception e)
      {
        System.err.println("References: " + e);
      }
    }
  }


  private static void serializeVectorReferences( Vector o, String indent )
  {
    // Every element sits one level deeper than the Vector tag.
    final String spc = indent+SPACER;   // prevent recalculation.
    if ( o == null )
      throw new RuntimeException("impossible; redundant safety");
    for( Enumeration elements=o.elements(); elements.hasMoreElements(); )
    {
      serializeWrapperOrObject( elements.nextElement(), spc );  // element may be null
    }
  }



  /**
   * Compares the exact class against the eight wrapper types and `String`; anything else is
   * serialized as a full object.
   */
  private static void serializeWrapperOrObject( Object obj, String spc )
  {
    if ( obj == null )
    {
      printOpenTag( NULL_TOKEN, spc );
      out.println( "/>" );
      return;
    }
    
    final Class type = obj.getClass();
    // A match yields a leaf such as `<java.lang.Integer valueOf="5"/>`.
    if(        type == (booleanClass != null    ? booleanClass   : (booleanClass=classForName("java.lang.Boolean")))
            || type == (byteClass != null       ? byteClass      : (byteClass=classForName("java.lang.Byte")))
            || type == (characterClass != null ? characterClass : (characterClass=classForName("java.lang.Character")))
            || type == (shortClass != null    ? shortClass   : (shortClass=classForName("java.lang.Short")))
            || type == (integerClass != null    ? integerClass   : (integerClass=classForName("java.lang.Integer")))
            || type == (longClass != null   ? longClass     : (longClass=classForName("java.lang.Long")))
            || type == (floatClass != null     ? floatClass   : (floatClass=classForName("java.lang.Float")))
            || type == (doubleClass != null   ? doubleClass  : (doubleClass=classForName("java.lang.Double"))) )
    {
      serializeWrapper( obj, spc );
    }
    else if (type==(stringClass!=null ? stringClass : (stringClass=classForName("java.lang.String"))))
    {
      // `serializeWrapper` encodes the text, and the tag reads `java.lang.String`.
      serializeWrapper(obj, spc);
    }
    else
    {
      serializeObject( obj, null, spc );  // recurse
    }
  }



  private static void serializeHashtableReferences( Hashtable o, String indent )
  {
    if ( o == null )
      throw new RuntimeException("impossible; redundant safety");
    // Both slots hold the same indent, so a key and its value are written side by side at one
    // level.
    String spc[] = new String[2];
    Object objs[] = new Object[2];

    for( Enumeration keys = o.keys(); keys.hasMoreElements(); )
    {
      Object key = keys.nextElement();
      Object value = o.get(key);

      objs[0] = key;          // hashtable keys cannot be null
      objs[1] = value;        // hashtable values cannot be null either
      spc[0] = spc[1] = indent+SPACER;

      // Slot 0 is the key and slot 1 the value, so each entry is written key first.
      for( int i=0; i < objs.length; i++ )
      {
        final Class type = objs[i].getClass();
        if(     type == (booleanClass != null    ? booleanClass   : (booleanClass=classForName("java.lang.Boolean")))
            || type == (byteClass != null       ? byteClass      : (byteClass=classForName("java.lang.Byte")))
            || type == (characterClass != null ? characterClass : (characterClass=classForName("java.lang.Character")))
            || type == (shortClass != null    ? shortClass   : (shortClass=classForName("java.lang.Short")))
            || type == (integerClass != null    ? integerClass   : (integerClass=classForName("java.lang.Integer")))
            || type == (longClass != null   ? longClass     : (longClass=classForName("java.lang.Long")))
            || type == (floatClass != null     ? floatClass   : (floatClass=classForName("java.lang.Float")))
            || type == (doubleClass != null   ? doubleClass  : (doubleClass=classForName("java.lang.Double"))) )
        {
          serializeWrapper( objs[i], spc[i] );
        }
        else if (type==(stringClass!=null ? stringClass : (stringClass=classForName("java.lang.String"))))
        {
          serializeWrapper(objs[i], spc[i]);
        }
        else 
        {
          serializeObject( objs[i], null, spc[i] );   // recurse
        }
      }
      // A blank line separates entries, with none after the last one.
      if( keys.hasMoreElements() )
        out.println();
    }
  }

  /**
   * Uses the value's own class name as the tag and the XML-encoded `toString` for `valueOf`.
   */
  private static void serializeWrapper( Object value, String indent )
  {
    String tag = value.getClass().getName();

    printOpenTag( tag, indent );
    printAttr( "valueOf", encodeXML( value + "" ) );
    out.print("/>");
    out.println();
  }



  /**
   * Turns the checked `ClassNotFoundException` into an unchecked error so the call can sit inside
   * the cache expressions above.
   */
  static Class classForName( String className )
  {
    try
    {
        return Class.forName( className );
    } 
    catch( ClassNotFoundException e )
    {
        throw new NoClassDefFoundError( e.getMessage() );
    }
  }



  public static class Test
  {
    public static void main(String args[]) throws Exception
    {
        new Sound( "me", "you", 123456789 );
        new Text( "you", "me", "hello, anyone there?" );

        new MyTyreClass("<My car's \"Wheels\"> & info",
               new Wheel("Michelin", new MyDate(31, 10, 1997)),
               new Wheel("Michelin", new MyDate(31, 10, 1997)),
               new Wheel("Michelin", new MyDate(2, 3, 1999)), 
               new Wheel("Michelin", new MyDate(14, 9, 2000)) );

        Hashtable h = new Hashtable();
        h.put("boolean", new Boolean(true));
        h.put("byte", new Byte((byte)8));

        // Serialized to stdout as `ArrayOf-ArrayOf-int length="2"` containing two `ArrayOf-int`
        // rows whose attributes are `0="3" 1="9"` and `0="27" 1="81"`.
        int ii[][] = new int[2][2];
        ii[0][0] = 3;
        ii[0][1] = 9;
        ii[1][0] = 27;
        ii[1][1] = 81;
        XMLSerialize.serialize( ii );

        // The Vector is filled with the Hashtable keys and then its values, in enumeration order,
        // so each becomes a `java.lang.String`, `Boolean` or `Byte` leaf.
        Vector v = new Vector();
        for( Enumeration keys=h.keys(); keys.hasMoreElements(); )
            v.addElement( keys.nextElement() );
        for( Enumeration elements=h.elements(); elements.hasMoreElements(); )
            v.addElement( elements.nextElement() );
        // Written as `<null/>` by `serializeWrapperOrObject`.
        v.addElement(null);
        v.addElement("NOTE: null is a valid Vector element");
        XMLSerialize.serialize( v );

        try
        {
            // This call also leaves `out` pointing at this writer after it is closed.
            PrintWriter tt = new PrintWriter( new BufferedWriter(new FileWriter("tt.xml")), true );
            XMLSerialize.serialize( h, tt );
            tt.close();
        } 
        catch (Exception e)
        { System.err.println("IO: " + e); }
    }
  }
}
