package unnamed;

/**
 * Plain record of a label with count, start, end and step, all zero initially.
 */
public class Info {
		public String label;
	  public int count,start,end,step;   
}
