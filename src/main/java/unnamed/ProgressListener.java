package unnamed;

/**
 * Receives a message with a number, a start signal and int arrays.
 */
public interface ProgressListener
{
    void onMessage(final String p0, final int p1);
    
    void onStart();
    
    void onData(final int[] p0);
    
    int getCount();
}
