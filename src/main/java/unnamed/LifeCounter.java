/*
 * Lazily creates one shared counter that starts at 3 and lets callers spend it one unit at a time
 * until it reaches zero.
 */
package unnamed;

public class LifeCounter {
    private static LifeCounter instance;   // Singleton instance
    private int count;

    private LifeCounter(int initialCount) {
        this.count = initialCount;
    }

    public static LifeCounter getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new LifeCounter(3);
        return instance;
    }

    /**
     * Returns false and leaves count unchanged once it is 0, so count never goes below zero.
     */
    public boolean tryConsume() {
        if (count > 0) {
            count--;
            return true;
        } else {
            return false;
        }
    }

    public int getCostPerUse() {
        return 1;
    }

    public int getCount() {
        return count;
    }

    public static int getDefault() {
        return 0;
    }
}
