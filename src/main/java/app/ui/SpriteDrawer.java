/*
 * Draws whole images with an anchor and a transform, using drawRegion over the full width and
 * height of the image.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* program name: SpriteDrawer.java */
public class SpriteDrawer 
{
    Graphics graphics;
    /**
     * These equal the MIDP Sprite transform constants with the same names, which drawRegion
     * accepts.
     */
    public static final int TRANS_MIRROR_ROT180 = 1;
    public static final int TRANS_MIRROR = 2;
    public static final int TRANS_ROT270 = 6;
    public static final int TRANS_ROT180 = 3;
    public static final int TRANS_ROT90 = 5;
    
    public SpriteDrawer(Graphics graphics)
    {
        this.graphics = graphics;
    }
    /**
     * A transform outside the Sprite values makes drawRegion throw IllegalArgumentException.
     */
    public void drawFrame(Image image, int x, int y, int anchor, int transform)
    {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
