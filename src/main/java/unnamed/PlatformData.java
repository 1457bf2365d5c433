/*
 * Plain holder for a placed platform's coordinates, tile, layer and flip state.
 */
package unnamed;

public class PlatformData {
    short x;
    short y;
    short tile;
    byte layer;
    boolean flipped;
}
