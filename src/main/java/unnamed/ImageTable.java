/*
 * Static lookup tables of integer image ids and per-index modes, read directly by other code;
 * nothing in this class changes them after class initialization.
 */
package unnamed;

public class ImageTable {
	
    static public int[] npcImageIds = {28673, 27649, 29697, 30721, 31745, 32769, 33793, 34816, 13312};
    static public int[] portraitImageIds = {28672, 27648, 29696, 30720, 31744, 32768, 33792, 34817, 13313};

    static public int[][] storyImageIds = {{16389}, {16394, 16390}, {16394, 16391}, {16394, 16392}, {16394, 16393}};


    static public int[] levelLoadModes = buildLevelLoadModes();

    static public int[] buildLevelLoadModes()
    {
        // Ten zeroed slots where only indexes 0, 3, 6 and 8 become 2, the same length as
        // tilesetImageIds.
        int[] table = new int[10];
        table[0] = 2;
        table[3] = 2;
        table[6] = 2;
        table[8] = 2;
        return table;
    }
    
    static public int[] tilesetImageIds = {3074, 3074, 3074, 3076, 3076, 3076, 3075, 3075, 3072, 3072};

}
