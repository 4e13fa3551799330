package unnamed;

/**
 * Plain record of a label with start and end times and values, all zero initially.
 */
public class FadeKey {
		public String label;
	  public int startValue,startTime,endTime,endValue;   
}
