/*
 * Plain data holder grouping a Mode, a MappingSetup, object arrays, three backend arrays and a
 * depth count.
 */
package unnamed;

public class MappingLook
{
    public Mode root;
    public MappingSetup state;
    public Object[] names;
    public Object[] values;
    public Object[] stack;
    public TimeBackend[] handlers;
    public FloorBackend[] filters;
    public ResidueBackend[] nodes;
    public int depth;
}
