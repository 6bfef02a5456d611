/*
 * wrap creates a new SpriteDrawer around the given Graphics on every call.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public abstract class GraphicsWrapper
{
    public static SpriteDrawer wrap(Graphics g)
    {
        return new SpriteDrawer(g);
    }
}
