package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * This class manages images.
 */
public class Raster {
    
    /**
     * The raster image.
     */
    private int pixels[];
    
    /**
     * The width of the image.
     */
    private int width;
    
    /**
     * The height of the image.
     */
    private int height;
    
    /**
     * The clip area of the image.
     */
    private Rect clip;
    
    /**
     * Constructor.
     * Create a new image with a size and clip area. The new raster is black.
     * @param w the width of the image.
     * @param h the height of the image.
     */
    public Raster(int w, int h) {
        clip = new Rect();
        pixels = null;
        
        width = w;
        height = h;
        
        clip.y = clip.x = 0;
        clip.width = w;
        clip.height = h;

        // A new int array is all zero, so the raster starts black with a full-size clip.
        pixels = new int[width * height];
    }
    
    /**
     * Copy clip area.
     * Copy the clip area to a rectangle.
     * @param rect the rectangle that receive data.
     */
    public void copyClipTo(Rect rect) {
        rect.copyFrom(clip);
    }
    
    /**
     * Apply clip area.
     * The raster <code>setClip()</code> method is invoked using the
     * specified rect.
     * @param rect the rectangle that contains clip data.
     */
    public void applyClip(Rect rect) {
        setClip(rect.x, rect.y, rect.width, rect.height);
    }
    
    /**
     * Set clip.
     * Set the raster clip area.
     * @param x the X coordinate of the clip.
     * @param y the Y coordinate of the clip.
     * @param w the width of image area.
     * @param h the height of image area.
     */
    public void setClip(int x, int y, int w, int h) {
        // x and y are clamped to 0..width and 0..height, negative sizes become 0, and the size is
        // cut at the raster's edge. With width 240, setClip(200, 0, 100, 50) gives a clip 40
        // pixels wide.
        clip.x = x < 0 ? 0 : (x > width ? width : x);
        clip.y = y < 0 ? 0 : (y > height ? height : y);
        clip.width = w < 0 ? 0 : w;
        if (clip.x + clip.width > width) {
            clip.width = width - clip.x;
        }
        clip.height = h < 0 ? 0 : h;
        if (clip.y + clip.height > height) {
            clip.height = height - clip.y;
        }
    }
    
    /**
     * Fill image.
     * Fill the raster with a color.
     * @param color the color used to fill the raster.
     */
    public void fill(int color) {
        int count = pixels.length;
        // The alpha byte is dropped, so every filled pixel has alpha 0; fill(0xff000000) stores 0.
        color &= 0xffffff;

        while (--count >= 0) {
            pixels[count] = color;
        }
    }
    
    /**
     * Draw a rectangle.
     * Draw a rectangle to the raster.
     * @param x the X coordinate.
     * @param y the Y coordinate.
     * @param w The width.
     * @param h The height.
     * @param color the color that used to draw the rectangle.
     * @param filled true, fill the rectangle. false, otherwise.
     */
    public void drawRect(int x, int y, int w, int h, int color, boolean filled) {
        Rect rect = new Rect();
        int row;

        rect.x      = x;
        rect.y      = y;
        rect.width  = w;
        rect.height = h;

        if (rect.x < clip.x) {
            rect.width -= clip.x - rect.x;
            rect.x = clip.x;
        }
        if (rect.y < clip.y) {
            rect.height -= clip.y - rect.y;
            rect.y = clip.y;
        }
        if (rect.x + rect.width > clip.x + clip.width) {
            rect.width = clip.x + clip.width - rect.x;
        }
        if (rect.y + rect.height > clip.y + clip.height) {
            rect.height = clip.y + clip.height - rect.y;
        }
        if (rect.width <= 0 || rect.height <= 0) {
            return;
        }

        // row is the start of the bottom clipped row, and the fill walks up one raster width at a
        // time.
        row = (rect.y + rect.height - 1) * width + rect.x;
        // The outline uses the unclipped x, y, w and h and relies on hLine and vLine to clip. It
        // spans x to x + w inclusive, so it is w + 1 pixels wide, and it is skipped when the
        // clipped rect is empty.
        if (!filled) {
            hLine(x, x + w, y, color);
            hLine(x, x + w, y + h, color);
            vLine(x, y, y + h, color);
            vLine(x + w, y, y + h, color);
            return;
        }

        for (int y_i = rect.height - 1; y_i >= 0; y_i--) {
            for (int x_i = rect.width - 1; x_i >= 0; x_i--) {
                // Alpha 0xff writes the color as given, alpha 0 draws nothing, and other values
                // blend.
                int alpha = (color >> 24) & 0xff;
                if (alpha == 0xff) {
                    pixels[row + x_i] = color;
                } else if ((alpha > 0)
                && (alpha != 0xff)) {
                    int org = color;
                    int dst = pixels[row + x_i];

                    // The weight becomes 1 to 256, so the two weights sum to 256 and >> 8 divides
                    // exactly. For example, alpha 0x80 gives 129, and red 255 over 0 gives 255 *
                    // 129 >> 8 = 128. The result's alpha byte is 0.
                    ++alpha;
                    pixels[row + x_i] = (((org >> 16) & 0xff) * alpha
                                       + (256 - alpha) * ((dst>> 16) & 0xff)) << 8 & 0xff0000;
                    pixels[row + x_i] |= (((org >> 8) & 0xff) * alpha
                                        + (256 - alpha) * ((dst>> 8) & 0xff)) & 0xff00;
                    pixels[row + x_i] |= (((org) & 0xff) * alpha
                                        + (256 - alpha) * ((dst) & 0xff)) >> 8 & 0xff;
                }
            }
            row -= width;
        }
    }
    
    /**
     * Draw a rectangle.
     * Draw a rectangle to the raster.
     * @param rect the rectangle.
     * @param color the color that used to draw the rectangle.
     * @param filled true, fill the rectangle. false, otherwise.
     */
    public void drawRegion(Rect rect, int color, boolean filled) {
        Rect rectClip = new Rect();
        int row;

        rectClip.copyFrom(rect);

        if (rectClip.x < clip.x) {
            rectClip.width -= clip.x - rectClip.x;
            rectClip.x = clip.x;
        }
        if (rectClip.y < clip.y) {
            rectClip.height -= clip.y - rectClip.y;
            rectClip.y = clip.y;
        }
        if (rectClip.x + rectClip.width > clip.x + clip.width) {
            rectClip.width = clip.x + clip.width - rectClip.x;
        }
        if (rectClip.y + rectClip.height > clip.y + clip.height) {
            rectClip.height = clip.y + clip.height - rectClip.y;
        }
        if (rectClip.width <= 0 || rectClip.height <= 0) {
            return;
        }

        row = (rectClip.y + rectClip.height - 1) * width + rectClip.x;
        if (!filled) {
            hLine(rect.x, rect.x + rect.width, rect.y, color);
            hLine(rect.x, rect.x + rect.width, rect.y + rect.height, color);
            vLine(rect.x, rect.y, rect.y + rect.height, color);
            vLine(rect.x + rect.width, rect.y, rect.y + rect.height, color);
            return;
        }

        for (int y_i = rectClip.height - 1; y_i >= 0; y_i--) {
            for (int x_i = rectClip.width - 1; x_i >= 0; x_i--) {
                int alpha = (color >> 24) & 0xff;
                if (alpha == 0xff) {
                    pixels[row + x_i] = color;
                } else if ((alpha > 0)
                && (alpha != 0xff)) {
                    int org = color;
                    int dst = pixels[row + x_i];

                    ++alpha;
                    pixels[row + x_i] = (((org >> 16) & 0xff) * alpha
                                       + (256 - alpha) * ((dst>> 16) & 0xff)) << 8 & 0xff0000;
                    pixels[row + x_i] |= (((org >> 8) & 0xff) * alpha
                                        + (256 - alpha) * ((dst>> 8) & 0xff)) & 0xff00;
                    pixels[row + x_i] |= (((org) & 0xff) * alpha
                                        + (256 - alpha) * ((dst) & 0xff)) >> 8 & 0xff;
                }
            }
            row -= width;
        }
    }
    
    /**
     * Horizontal line.
     * Draw a horizontal line into the raster.
     * @param x1 start X coordinate.
     * @param x2 end X coordinate.
     * @param y the Y coordinate of the line.
     * @param color the color of the line.
     */
    public void hLine(int x1, int x2, int y, int color) {
        // Rows outside the clip draw nothing, and the end points may be given in either order.
        if (y < clip.y || y >= clip.y + clip.height) {
            return;
        }
        
        // x2 is inclusive, and pixels are written from x2 down to x1. If clamping leaves x1 past
        // x2, nothing is drawn.
        int drawY = width * y;
        int temp;
        if (x1 > x2) {
            temp = x1;
            x1 = x2;
            x2 = temp;
        }
        if (x1 < clip.x) {
            x1 = clip.x;
        }
        if (x2 >= clip.x + clip.width) {
            x2 = clip.x + clip.width - 1;
        }
        
        while (x2 >= x1) {
            pixels[drawY + x2--] = color;
        }
    }

    /**
     * Vertical line.
     * Draw a vertical line into the raster.
     * @param x the X coordinate of the line.
     * @param y1 start Y coordinate.
     * @param y2 end Y coordinate.
     * @param color the color of the line.
     */
    public void vLine(int x, int y1, int y2, int color) {
        if (x < clip.x || x >= clip.x + clip.width) {
            return;
        }
        
        int temp;
        if(y1 > y2) {
            temp = y1;
            y1 = y2;
            y2 = temp;
        }
        if(y1 < clip.y) {
            y1 = clip.y;
        }
        if(y2 >= clip.y + clip.height) {
            y2 = clip.y + clip.height - 1;
        }
        // Starts at the bottom end (y2 inclusive) and steps up one raster width per pixel.
        int drawY = width * y2 + x;
        
        while (y2 >= y1) {
            pixels[drawY] = color;
            --y2;
            drawY -= width;
        }
    }
    
    /**
     * Blit image.
     * Copy data from a image to raster.
     * @param image the image which will copy data from.
     * @param x the X coordinate.
     * @param y the Y coordinate.
     * @param frameX the X coordinate of image
     * @param frameY the Y coordinate of image
     * @param w the width of the image
     * @param h the height of the image
     * @param transform the flip flags.
     * @param blend the blending mode.
     */
    public void blitImage(JumpImageLoader image, int x, int y, int frameX, int frameY, int w, int h, int transform, int blend){
        int fx1 ;
        int fx2 ;

        int imageWidth ;

        int fy1 ;
        int fy2 ;

        int imageHeight ;

        // Clip to the raster first. With a flip bit set, columns cut on the left come from the far
        // end of the source read, so frameX moves only when unflipped on the left and only when
        // flipped on the right; rows follow bit 0x2 the same way. With clip.x 0, x -10, w 50 and
        // no flip, x becomes 0, w becomes 40 and frameX grows by 10.
        fx1 = clip.x - x;
        if (fx1 > 0) {
            x = clip.x;
            w -= fx1;
            if ((transform & 0x1) == 0) {
                frameX += fx1;
            }
        }
        fy1 = clip.y - y;
        if (fy1 > 0) {
            y = clip.y;
            h -= fy1;
            if ((transform & 0x2) == 0) {
                frameY += fy1;
            }
        }

        fx2 = clip.x + clip.width - (x + w);
        if (fx2 < 0) {
            w += fx2;
            if ((transform & 0x1) == 1) {
                frameX -= fx2;
            }
        }
        fy2 = clip.y + clip.height - (y + h);
        if (fy2 < 0) {
            h += fy2;
            if ((transform & 0x2) == 2) {
                frameY -= fy2;
            }
        }

        // Next, clip to the source image: negative frame offsets shift the destination, and width
        // and height are cut at the image's right and bottom edges.
        fx1 = -frameX;
        if (fx1 > 0) {
            frameX = 0;
            x += fx1;
            w -= fx1;
        }
        fy1 = -frameY;
        if (fy1 > 0) {
            frameY = 0;
            y += fy1;
            h -= fy1;
        }

        imageWidth = image.getWidth();
        fx2 = imageWidth - (frameX + w);
        if (fx2 < 0) {
            w += fx2;
        }
        imageHeight = image.getHeight();
        fy2 = imageHeight - frameY - h;
        if (fy2 < 0) {
            h += fy2;
        }
        if ((x > clip.x + clip.width) 
        || (y > clip.y + clip.height)
        || (w <= 0) || (h <= 0)) {
            return;
        }
        
        int fx_i;
        int fx_acc;
        int fx_dir;

        int fy_i;
        int fy_dir;

        int x_i;
        int row;
        
        byte indices[][] = image.getPixelIndices();
        
        int colors[] = image.getPalette();

        row = (y + h - 1) * width + x;

        // Rows are drawn bottom up and columns right to left. The unflipped read therefore starts
        // at the last source column and steps back, while a flipped read starts at frameX and
        // steps forward, mirroring the image.
        if ((transform & 0x1) == 0) {
            fx_i = frameX + w - 1;
            fx_dir = -1;
        } else {
            fx_i = frameX;
            fx_dir = 1;
        }
        if ((transform & 0x2) == 0) {
            fy_i = frameY + h - 1;
            fy_dir = -1;
        } else {
            fy_i = frameY;
            fy_dir = 1;
        }
        
        // Blend 0 copies palette colors, 1 skips entries whose alpha byte is 0, and 2
        // alpha-blends. Any other value draws nothing.
        switch (blend) {
            case 0:
            for (int y_i = h - 1; y_i >= 0; y_i--) {
                byte p[] = indices[fy_i];
                fx_acc = fx_i;
                for (x_i = w - 1; x_i >= 0; x_i--) {
                    // Each index byte is masked to 0..255 to select a palette entry.
                    pixels[row + x_i] = colors[p[fx_acc] & 0xff];
                    fx_acc += fx_dir;
                }
                fy_i += fy_dir;
                row -= width;
            }
            break;

            case 1:
            for (int y_i = h - 1; y_i >= 0; y_i--) {
                byte p[] = indices[fy_i];
                fx_acc = fx_i;
                for (x_i = w - 1; x_i >= 0; x_i--) {
                    if ((colors[p[fx_acc] & 0xff] >> 24) != 0) {
                        pixels[row + x_i] = colors[p[fx_acc] & 0xff];
                    }
                    fx_acc += fx_dir;
                }
                fy_i += fy_dir;
                row -= width;
            }
            break;

            case 2:
            for (int y_i = h - 1; y_i >= 0; y_i--) {
                final byte p[] = indices[fy_i];
                fx_acc = fx_i;
                for (x_i = w - 1; x_i >= 0; x_i--) {
                    int alpha = (colors[p[fx_acc] & 0xff] >> 24) & 0xff;
                    if (alpha > 0) {
                        final int org = colors[p[fx_acc] & 0xff];
                        final int dst = pixels[row + x_i];

                        ++alpha;
                        pixels[row + x_i] = ((((org >> 16) & 0xff) * alpha
                                           + (256 - alpha) * ((dst >> 16) & 0xff)) << 8) & 0xff0000;
                        pixels[row + x_i] |= (((org >> 8) & 0xff) * alpha
                                            + (256 - alpha) * ((dst >> 8) & 0xff))& 0xff00;
                        pixels[row + x_i] |= (((org) & 0xff) * alpha
                                            + (256 - alpha) * ((dst) & 0xff)) >> 8 & 0xff;
                    }
                    fx_acc += fx_dir;
                }
                fy_i += fy_dir;
                row -= width;
            }
        }
        
        indices = null;
        colors = null;
    }
    
    /**
     * Paint the image.
     * Paint the image to the canvas.
     * @param g the canvas, which should be painted with image.
     */
    public void paint(Graphics g) {
        // Resets the clip on g so the whole raster reaches the screen despite any earlier clip.
        g.setClip(0, 0, width, height);
        DisplayBase.drawRgb(g, pixels, 0, width, 0, 0, width, height, false);
    }

}
