package unnamed;

/**
 * Marks the classes that are updated and drawn once per frame.
 */
public interface Updatable {
}
