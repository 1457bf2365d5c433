/*
 * Loads a tile map from the game's reader into two row-major grids, one of tileset image ids and
 * one of terrain words, then draws the part inside the camera view and tests moving rectangles
 * against the terrain. The grids, the map size in pixels, the contact rects and hitType are static
 * and shared. The constructor, which allocates the rects, and load must therefore run before
 * scanCollisions or probeFloor. release leaves them null until the next construction and load.
 * Each terrain word packs direction bits in its low byte and a class value in its high byte, split
 * by getLowByte and getHighByte.
 */
package unnamed;

public class TileMap {

    // collision flags
    public static int flagNone  = 0x00;
    public static int flagDown  = 0x01;  // bit 0
    public static int flagRight = 0x02;  // bit 1
    public static int flagUp    = 0x04;  // bit 2
    public static int flagLeft  = 0x08;  // bit 3
    /**
     * Low bytes at or above this value are left out of every direction test; e.g. 0x21 is ignored
     * even though bit 0 is set.
     */
    public static int solidLimit  = 0x10;  // bit 4
    public static int flagTop   = 0x20;  // bit 5

    // tile dimensions
    public static int tileWidth  = 16;
    public static int tileHeight = 16;

    // map data
    public static int pixelWidth;
    /**
     * Map size in pixels, set by load as columns or rows times 16; the collision code divides
     * these back to get the grid bounds.
     */
    public static int pixelHeight;

    /**
     * Indexed [row][col]; because it is static, loading any TileMap replaces the grid seen by
     * every instance and by the static collision methods.
     */
    static short[][] tileIds;
    /**
     * Same shape as tileIds; the low byte holds direction flags and the high byte the class value
     * compared against moverKind.
     */
    static short[][] tileTerrain;

    int columns;
    int rows;
    int reserved;

    /**
     * Class value of the first accepted terrain hit in the last scanCollisions call, or 0 if there
     * was none.
     */
    public static byte hitType;
    public static int hitboxOffset = 0;

    GameMain owner;

    /**
     * Cell origin of the latest left or right contact; reset to 0,0 at the start of each
     * scanCollisions call.
     */
    public static Rect wallContact;
    /**
     * Cell origin of the latest up or down contact; scanCollisions does not reset it, so it keeps
     * its earlier value when neither is found.
     */
    public static Rect floorContact;
    /**
     * Cell bounds of the tile that set hitType; meaningful only when hitType is non-zero.
     */
    static Rect hitRect;

    /**
     * Allocates fresh static contact rects, replacing any held by an earlier TileMap.
     */
    public TileMap(GameMain game)
    {
        owner=game;
        wallContact=new Rect();
        floorContact=new Rect();
        hitRect=new Rect();
    }

    // ---- loading ----

    public void load(int resId)
    {
        Resources.getLength(resId);

        // Header is read in this order: columns and rows as shorts, then an int, before the two
        // tile layers.
        columns = owner.reader.readShort();
        rows = owner.reader.readShort();
        reserved =owner. reader.readInt();

        // E.g. 20 columns by 15 rows gives 320 by 240 pixels.
        pixelWidth = columns * tileWidth;
        pixelHeight = rows * tileHeight;

        tileIds = new short[rows][];
        for (int y0 = 0; y0 < rows; y0++) { tileIds[y0] = new short[columns]; }
        tileTerrain = new short[rows][];
        for (int y1 = 0; y1 < rows; y1++) { tileTerrain[y1] = new short[columns]; }

        // Read visual tile data
        short maxTileId = 0;
        int rowIdx = 0;
        int colIdx = 0;
        int total = rows * columns;

        // Fills row-major from rows * columns shorts; with 3 columns, reads 0 to 2 go to row 0 and
        // read 3 wraps to row 1, column 0.
        for (int i = 0; i < total; i++)
        {
            tileIds[rowIdx][colIdx] = owner.reader.readShort();
            if (tileIds[rowIdx][colIdx] > maxTileId) { maxTileId = tileIds[rowIdx][colIdx]; }
            colIdx++;
            if (colIdx >= columns) { rowIdx++; colIdx = 0; }
        }

        // Read collision terrain data
        colIdx = 0;
        rowIdx = 0;

        // The terrain layer follows directly, with the same count and row-major order as the
        // visual layer.
        for (int i = 0; i < total; i++)
        {
            tileTerrain[rowIdx][colIdx] = owner.reader.readShort();
            colIdx++;
            if (colIdx >= columns) { rowIdx++; colIdx = 0; }
        }
    }

    /**
     * After this, scanCollisions throws NullPointerException on wallContact until a new TileMap is
     * constructed.
     */
    public void release()
    {
        tileIds = null;
        tileTerrain = null;
        wallContact = null;
        floorContact = null;
        hitRect = null;
    }

    // ---- rendering ----

    public void drawTiles()
    {
        int offsetX = 0;
        int offsetY = 0;
        int col = 0;
        int camX = 0;
        int camY = 0;
        int firstCol = 0;
        int firstRow = 0;
        int lastCol = 0;
        int lastRow = 0;
        int row = 0;
        int srcY = 0;
        int srcX = 0;
        int cell = 0;

        // Get camera position
        camX = GameMain.cameraX;
        camY = GameMain.cameraY;

        // A negative camera pins the map at the screen origin; otherwise tiles shift left or up by
        // the camera value.
        if (camX < 0)
        {
            offsetX = 0;
            camX = 0;
        }
        else { offsetX = -camX; }

        if (camY < 0)
        {
            offsetY = 0;
            camY = 0;
        }
        else { offsetY = -camY; }

        // Calculate visible column/row range
        firstCol = (Math.abs(camX) / tileWidth) - 1;
        firstRow = (Math.abs(camY) / tileHeight) - 1;
        // One extra tile is kept on each side; e.g. camX 40 and screenWidth 240 give columns
        // 40/16-1 = 1 to 280/16+1 = 18.
        lastCol = ((Math.abs(camX) + GameMain.screenWidth) / tileWidth) + 1;
        lastRow = ((Math.abs(camY) + GameMain.screenHeight) / tileHeight) + 1;

        // Only the low end is clamped here; the high end is capped by columns and rows in the loop
        // conditions.
        if (firstCol < 0) { firstCol = 0; }
        if (firstRow < 0) { firstRow = 0; }

        // Calculate tiles per row in tileset image
        int tilesPerRow = 0;
        // With hideTiles the count stays 0, so the draw loop skips every cell and tilesetImage is
        // never read.
        if (GameMain.hideTiles) { tilesPerRow = 0; }
        else { tilesPerRow = MapScene.tilesetImage.getWidth() / tileWidth; }

        // Draw visible tiles
        col = firstCol;

        while (col <= lastCol && col < columns)
        {
            row = firstRow;
            while (row <= lastRow && row < rows)
            {
                int tileId = tileIds[row][col];
                // Stored ids are 1-based and 0 marks an empty cell, which becomes -1 here and is
                // skipped.
                tileId--;

                if (tileId >= 0 && tilesPerRow > 0)
                {
                    // E.g. stored id 26 with 8 tiles per row gives index 25, source x (25 % 8) *
                    // 16 = 16 and source y (25 / 8) * 16 = 48.
                    cell = tileId % tilesPerRow;
                    srcX = (cell * tileWidth);
                    cell = tileId / tilesPerRow;
                    srcY = (cell * tileWidth);
                    // The map pixel position plus the negative camera offset gives the screen
                    // position.
                    int destX = (col * tileWidth) + offsetX;
                    int destY = (row * tileHeight) + offsetY;

                    owner.canvas.blitImage(
                        MapScene.tilesetImage, destX, destY,
                        srcX, srcY, tileWidth, tileHeight, 0, 1
                    );
                }
                row++;
            }
            col++;
        }
    }

    // ---- collision detection ----

    public static byte scanCollisions(Rect box, Rect move, int moverKind)
    {
        // Returns the OR of the direction flags found by four scans over the cells the box crosses
        // when shifted by move, in the order left, right, top, bottom, and records contact cells
        // and at most one hit in the static fields.
        byte touchResult = 0;

        short terrainValue = 0;

        wallContact.x = 0;
        wallContact.y = 0;
        hitType = 0;

        // --- LEFT side: scan for flagLeft ---
        short colStart = (short)(box.x / tileWidth);
        // The left scan walks columns from the box's left-edge column down to colEnd; if colEnd is
        // greater than colStart, nothing is scanned.
        short colEnd = (short)((box.x + box.width + move.x - move.width) / tileWidth);
        short rowStart = (short)((box.y + move.y) / tileHeight);
        // The minus 1 keeps an edge lying exactly on a tile line out of the next row; e.g. box.y +
        // move.y = 32 with move.height 16 scans only row 2.
        short rowEnd = (short)((box.y + move.y + move.height - 1) / tileHeight);

        // Each side keeps at most one contact and one hit; once both are found the row loop
        // breaks, and later cells cannot change either.
        int foundCollision = 0;
        int foundHit = 0;

        for (short col = colStart; col >= colEnd; col--)
        {
            for (short row = rowStart; row <= rowEnd; row++)
            {
                // Cells outside the map count as terrain 0, giving no direction bits and no hit.
                if (col < pixelWidth / tileWidth && row < pixelHeight / tileHeight && col >= 0 && row >= 0)
                {
                    terrainValue = tileTerrain[row][col];
                }
                else { terrainValue = 0; }

                byte collFlag = getLowByte(terrainValue);
                // E.g. terrain 0x0108 has low byte 8, which is below 16 and carries flagLeft, so
                // it registers a left contact; the first such cell in scan order wins.
                if (collFlag < solidLimit)
                {
                    if (foundCollision == 0)
                    {
                        if ((collFlag & flagLeft) == flagLeft)
                        {
                            touchResult = (byte)(touchResult | flagLeft);
                            wallContact.x = col * tileWidth;
                            wallContact.y = row * tileHeight;
                            foundCollision = 1;
                        }
                    }
                }

                // hitType is shared by all four scans, so once any side sets it, the later sides
                // skip this block.
                if (foundHit == 0 && hitType == 0 && getHighByte(terrainValue) > 0)
                {
                    byte classValue = getHighByte(terrainValue);
                    // moverKind 2 accepts only class 1, and moverKind 3 only classes 2 or 3; any
                    // other pairing leaves hitType 0 and scanning goes on.
                    if ((moverKind == 2 && classValue == 1) ||
                        (moverKind == 3 && (classValue == 2 || classValue == 3)))
                    {
                        hitType = classValue;
                    }
                    // True only when this cell has just set hitType, since hitType was 0 on entry
                    // to the block.
                    if (hitType > 0)
                    {
                        hitRect.x = col * tileWidth;
                        hitRect.y = row * tileHeight;
                        hitRect.width = tileWidth;
                        hitRect.height = tileHeight;
                        foundHit = 1;
                    }
                }

                // This ends only the row loop; the column loop continues, but both flags are
                // already set.
                if (foundCollision != 0 && foundHit != 0) { break; }
            }
        }

        // --- RIGHT side: scan for flagRight ---
        colStart = (short)((box.x + box.width) / tileWidth);
        // The right scan walks columns up from the box's right-edge column; its contact overwrites
        // any left contact in wallContact.
        colEnd = (short)((box.x + move.x + move.width) / tileWidth);
        rowStart = (short)((box.y + move.y) / tileHeight);
        rowEnd = (short)((box.y + move.y + move.height - 1) / tileHeight);

        foundCollision = 0;
        foundHit = 0;

        for (short col = colStart; col <= colEnd; col++)
        {
            for (short row = rowStart; row <= rowEnd; row++)
            {
                if (col < pixelWidth / tileWidth && row < pixelHeight / tileHeight && col >= 0 && row >= 0)
                {
                    terrainValue = tileTerrain[row][col];
                }
                else { terrainValue = 0; }

                byte collFlag = getLowByte(terrainValue);
                if (collFlag < solidLimit)
                {
                    if (foundCollision == 0)
                    {
                        if ((collFlag & flagRight) == flagRight)
                        {
                            touchResult = (byte)(touchResult | flagRight);
                            wallContact.x = col * tileWidth;
                            wallContact.y = row * tileHeight;
                            foundCollision = 1;
                        }
                    }
                }

                if (foundHit == 0 && hitType == 0 && getHighByte(terrainValue) > 0)
                {
                    byte classValue = getHighByte(terrainValue);
                    if ((moverKind == 2 && classValue == 1) ||
                        (moverKind == 3 && (classValue == 2 || classValue == 3)))
                    {
                        hitType = classValue;
                    }
                    if (hitType > 0)
                    {
                        hitRect.x = col * tileWidth;
                        hitRect.y = row * tileHeight;
                        hitRect.width = tileWidth;
                        hitRect.height = tileHeight;
                        foundHit = 1;
                    }
                }

                if (foundCollision != 0 && foundHit != 0) { break; }
            }
        }

        // --- TOP side: scan for flagUp ---
        colStart = (short)(box.x / tileWidth);
        // The top scan walks rows upward from the box's top row, each row left to right, and
        // writes floorContact.
        colEnd = (short)((box.x + move.x + move.width) / tileWidth);
        rowStart = (short)(box.y / tileHeight);
        rowEnd = (short)((box.y + move.y) / tileHeight);

        foundCollision = 0;
        foundHit = 0;

        for (short row = rowStart; row >= rowEnd; row--)
        {
            for (short col = colStart; col <= colEnd; col++)
            {
                if (col < pixelWidth / tileWidth && row < pixelHeight / tileHeight && col >= 0 && row >= 0)
                {
                    terrainValue = tileTerrain[row][col];
                }
                else { terrainValue = 0; }

                byte collFlag = getLowByte(terrainValue);
                if (collFlag < solidLimit)
                {
                    if (foundCollision == 0)
                    {
                        if ((collFlag & flagUp) == flagUp)
                        {
                            touchResult = (byte)(touchResult | flagUp);
                            floorContact.x = col * tileWidth;
                            floorContact.y = row * tileHeight;
                            foundCollision = 1;
                        }
                    }
                }

                if (foundHit == 0 && hitType == 0 && getHighByte(terrainValue) > 0)
                {
                    byte classValue = getHighByte(terrainValue);
                    if ((moverKind == 2 && classValue == 1) ||
                        (moverKind == 3 && (classValue == 2 || classValue == 3)))
                    {
                        hitType = classValue;
                    }
                    if (hitType > 0)
                    {
                        hitRect.x = col * tileWidth;
                        hitRect.y = row * tileHeight;
                        hitRect.width = tileWidth;
                        hitRect.height = tileHeight;
                        foundHit = 1;
                    }
                }

                if (foundCollision != 0 && foundHit != 0) { break; }
            }
        }

        // --- BOTTOM side: scan for flagDown ---
        colStart = (short)(box.x / tileWidth);
        colEnd = (short)((box.x + move.x + move.width) / tileWidth);
        // Starts one pixel below the box; e.g. y 32 and height 15 give row (32+15+1)/16 = 3.
        rowStart = (short)((box.y + box.height + 1) / tileHeight);
        rowEnd = (short)((box.y + move.y + move.height) / tileHeight);

        foundCollision = 0;
        foundHit = 0;

        for (short row = rowStart; row <= rowEnd; row++)
        {
            for (short col = colStart; col <= colEnd; col++)
            {
                if (col < pixelWidth / tileWidth && row < pixelHeight / tileHeight && col >= 0 && row >= 0)
                {
                    terrainValue = tileTerrain[row][col];
                }
                else { terrainValue = 0; }

                byte collFlag = getLowByte(terrainValue);
                if (collFlag < solidLimit)
                {
                    if (foundCollision == 0)
                    {
                        if ((collFlag & flagDown) == flagDown)
                        {
                            // A down contact overwrites any up contact that the top scan stored in
                            // floorContact.
                            touchResult = (byte)(touchResult | flagDown);
                            floorContact.x = col * tileWidth;
                            floorContact.y = row * tileHeight;
                            foundCollision = 1;
                        }
                    }
                }

                if (foundHit == 0 && hitType == 0 && getHighByte(terrainValue) > 0)
                {
                    byte classValue = getHighByte(terrainValue);
                    if ((moverKind == 2 && classValue == 1) ||
                        (moverKind == 3 && (classValue == 2 || classValue == 3)))
                    {
                        hitType = classValue;
                    }
                    if (hitType > 0)
                    {
                        hitRect.x = col * tileWidth;
                        hitRect.y = row * tileHeight;
                        hitRect.width = tileWidth;
                        hitRect.height = tileHeight;
                        foundHit = 1;
                    }
                }

                if (foundCollision != 0 && foundHit != 0) { break; }
            }
        }

        // Callers test bits; e.g. 0x09 means down and left contacts.
        return touchResult;
    }

    // Probe the tile directly below a rect at a given position
    public static byte probeFloor(Rect pos, Point probe)
    {
        // Reads the single cell one pixel below pos shifted by probe; e.g. pos 40,32 with probe
        // 8,15 reads column 48/16 = 3 and row 48/16 = 3.
        byte result = 0;
        short terrainVal = 0;

        short col = (short)((pos.x + probe.x) / tileWidth);
        short row = (short)((pos.y + probe.y + 1) / tileHeight);

        // Out-of-map cells keep terrainVal 0, so the result is 0.
        if (col < pixelWidth / tileWidth && row < pixelHeight / tileHeight && col >= 0 && row >= 0)
        {
            terrainVal = tileTerrain[row][col];
        }

        byte collFlag = getLowByte(terrainVal);
        // Only the flagDown and flagUp bits can come back; low bytes of 16 or more give 0.
        if (collFlag < solidLimit)
        {
            if ((collFlag & flagDown) == flagDown)
            {
                result = (byte)(0 | flagDown);
            }
            if ((collFlag & flagUp) == flagUp)
            {
                result = (byte)(result | flagUp);
            }
        }

        return result;
    }

    // ---- byte helpers ----

    public static byte getHighByte(short v)
    {
        // An arithmetic shift followed by the byte cast keeps bits 8 to 15; e.g. 0x0312 gives 3.
        return (byte)(v >> 8);
    }

    public static byte getLowByte(short v)
    {
        // Shifting left 8 inside a short drops the high byte and shifting back sign-extends, so
        // this equals (byte) v; e.g. 0x0312 gives 0x12 = 18.
        return (byte)(((short)(v << 8)) >> 8);
    }
}
