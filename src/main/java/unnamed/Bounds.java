/*
 * Plain holder for four short edges: left, top, right, bottom.
 */
package unnamed;

public class Bounds
{
    short left;
    short top;
    short right;
    short bottom;
}
