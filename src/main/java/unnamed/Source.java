/*
 * Interface for anything that returns an IntTriple node and an int count.
 */
package unnamed;

public
interface Source
{
    IntTriple getNode ();
    int getCount ();    
}
