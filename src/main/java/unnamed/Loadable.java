package unnamed;

/**
 * Marks the classes that load their data from a resource pack.
 */
public interface Loadable {
}
