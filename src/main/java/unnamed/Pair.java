package unnamed;

/**
 * Convenient {x: int, y: int} representation.
 */
public class Pair {

    public int x;
    public int y;

    public Pair(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
