/*
 * Stores keyed, directed links between widgets in a two-level Hashtable: each source widget maps
 * to a table from Integer key to target widget. link records both directions, each under its own
 * key. A later link with the same source and key replaces the earlier target, and getLinked
 * returns null for an unknown source or key.
 */
import java.util.Hashtable;

public final class LinkRegistry {

 private Hashtable links = new Hashtable();

 public LinkRegistry() {
 }

 /**
  * Registers the two widgets as linked to each other, each under its own key
  */
 public final void link( final Widget a, final Widget b, final int keyA, final int keyB ) {
     putLink( a, b, keyA );
     putLink( b, a, keyB );
 }
 
 private void putLink( final Widget a, final Widget b, final int key ) {
     if( !links.containsKey( a ) )
         links.put( a, new Hashtable() );
     
     Hashtable link = (Hashtable) links.get( a );
     link.put( new Integer(key), b );
 }
 
 public final Widget getLinked( final Widget source, final int key ) {
   if (links.containsKey(source)) {
       Hashtable table = (Hashtable) links.get(source);
       return (Widget) table.get( new Integer(key) );
   }

   return null;
 }

}
