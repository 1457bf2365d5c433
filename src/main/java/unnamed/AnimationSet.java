package unnamed;

/**
 * A set of animations drawn from tiles of one or more images.
 * Resource layout (big-endian):
 * s8 layers; per layer: s16 count, count x (s16 srcX, srcY, srcWidth, srcHeight);
 * s16 animations; per animation: s16 frameCount, width, height; per frame:
 * s16 cellCount, width, height, offsetX, offsetY (the step of the frame),
 * s16 hitbox x, y, width, height, s16 anchorX, anchorY,
 * cellCount x (s16 x, y, tile, s8 flipped, s8 layer).
 */
public class AnimationSet {
    GameMain game;

    public Animation[] actions;
    public SourceRect[][] frameRects;
    public JumpImageLoader[] images;
    private Point[][] anchors;

    public AnimationSet(GameMain game) {
        this.game = game;
    }

    /**
     * Loads the animations of resource resourceId and imageCount images from resource firstImageId on.
     */
    public void load(int resourceId, int firstImageId, int imageCount) {
        // The two-argument load reads the animation data first; the images set by the loop below
        // then replace any that setLayer() loaded before.
        load(resourceId, firstImageId);
        images = new JumpImageLoader[imageCount];
        for (int i = 0; i < imageCount; i++) {
            images[i] = new JumpImageLoader();
            images[i].loadImage(firstImageId + i, null);
        }
    }

    /**
     * Loads the animations of resource resourceId; setLayer() loads their images.
     */
    public void load(int resourceId, int firstImageId) {
        // Selects the resource that GameMain.reader reads from and sets the cursor to its start,
        // so it must come before the first read; the length it returns is not needed here.
        Resources.getLength(resourceId);
        DataReader in = GameMain.reader;
        // The first index is the layer: a cell's layer picks both its row of source rects here and
        // its image in images.
        frameRects = new SourceRect[in.readByte()][];
        for (int layer = 0; layer < frameRects.length; layer++) {
            frameRects[layer] = new SourceRect[in.readShort()];
            for (int i = 0; i < frameRects[layer].length; i++) {
                // Java evaluates arguments left to right, so the four shorts are read in file
                // order: srcX, srcY, srcWidth, srcHeight.
                frameRects[layer][i] = new SourceRect(in.readShort(), in.readShort(), in.readShort(), in.readShort());
            }
        }
        actions = new Animation[in.readShort()];
        anchors = new Point[actions.length][];
        for (int a = 0; a < actions.length; a++) {
            Animation animation = actions[a] = new Animation();
            animation.frameCount = in.readShort();
            animation.width = in.readShort();
            animation.height = in.readShort();
            animation.frames = new FrameData[animation.frameCount];
            anchors[a] = new Point[animation.frameCount];
            for (int f = 0; f < animation.frameCount; f++) {
                FrameData frame = animation.frames[f] = new FrameData();
                frame.cellCount = in.readShort();
                frame.width = in.readShort();
                frame.height = in.readShort();
                frame.offsetX = in.readShort();
                frame.offsetY = in.readShort();
                frame.bounds = new Rect();
                // Read left to right as hitbox x, y, width, height.
                frame.bounds.setBounds(in.readShort(), in.readShort(), in.readShort(), in.readShort());
                anchors[a][f] = new Point();
                // Anchors are kept apart from FrameData and reached only through getAnchor() and
                // transition().
                anchors[a][f].set(in.readShort(), in.readShort());
                frame.cells = new PlatformData[frame.cellCount];
                for (int c = 0; c < frame.cellCount; c++) {
                    PlatformData cell = frame.cells[c] = new PlatformData();
                    cell.x = in.readShort();
                    cell.y = in.readShort();
                    cell.tile = in.readShort();
                    cell.flipped = in.readBoolean();
                    cell.layer = in.readByte();
                }
            }
        }
    }

    public void setLayer(int[] imageIds) {
        images = new JumpImageLoader[imageIds.length];
        for (int i = 0; i < imageIds.length; i++) {
            images[i] = new JumpImageLoader();
            images[i].loadImage(imageIds[i], null);
        }
    }

    /**
     * @return the anchor of a frame, from the frame's top left corner.
     */
    public Point getAnchor(int action, int frame) {
        // A new Point each call, so callers can change it without moving the stored anchor.
        Point p = new Point();
        p.set(anchors[action][frame].x, anchors[action][frame].y);
        return p;
    }

    /**
     * @return how far a box must move from frame f of action a to frame f2 of action a2
     * so that the anchors of both frames stay at the same point.
     */
    public Point transition(int a, int f, int a2, int f2, boolean flipped) {
        Point p = new Point();
        int x = anchors[a][f].x;
        int x2 = anchors[a2][f2].x;
        // Mirrors both anchors across their own frame widths. Example: widths 40 and 30, anchor x
        // 10 and 12 give -2 unflipped but (40-10)-(30-12) = 12 flipped.
        if (flipped) {
            x = actions[a].frames[f].width - x;
            x2 = actions[a2].frames[f2].width - x2;
        }
        p.set(x - x2, anchors[a][f].y - anchors[a2][f2].y);
        return p;
    }

    /**
     * @return the step of a frame (x, y) and its size (width, height).
     */
    public Rect getVelocity(int action, int frame) {
        FrameData data = actions[action].frames[frame];
        Rect r = new Rect();
        r.setBounds(data.offsetX, data.offsetY, data.width, data.height);
        return r;
    }

    public int getFrameWidth(int action) {
        return actions[action].width;
    }

    public int getFrameHeight(int action) {
        return actions[action].height;
    }

    /**
     * Draws a frame with its top left corner at (x, y) on the screen.
     */
    public void drawFrame(boolean flipped, int action, int frame, int x, int y, int blend) {
        FrameData data = actions[action].frames[frame];
        for (int i = 0; i < data.cellCount; i++) {
            PlatformData cell = data.cells[i];
            SourceRect src = frameRects[cell.layer][cell.tile];
            // When flipped, a cell is mirrored inside the frame width. Example: x 100, width 40,
            // cell.x 5, tile width 10 gives 125 flipped and 105 unflipped.
            int cx = flipped ? x + data.width - cell.x - src.srcWidth : x + cell.x;
            // A cell that is flipped itself is drawn unmirrored when the whole frame is flipped (1
            // means mirrored).
            GameMain.canvas.blitImage(images[cell.layer], cx, y + cell.y, src.srcX, src.srcY,
                    src.srcWidth, src.srcHeight, flipped != cell.flipped ? 1 : 0, blend);
        }
    }

    /**
     * Keeps the images, so they can be freed on their own.
     */
    public void freeFrames() {
        actions = null;
        frameRects = null;
        anchors = null;
    }

    public void freeImages() {
        // Does nothing once the images are freed, so release() can follow freeImages().
        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                images[i].destroy();
            }
            images = null;
        }
    }

    public void release() {
        freeFrames();
        freeImages();
    }
}
