/*
 * A Canvas base that switches to full-screen mode when created and paints nothing unless a
 * subclass overrides paint.
 */
package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/* program name: BaseCanvas.java */
public abstract class BaseCanvas extends Canvas
{
    protected BaseCanvas()
    {
        setFullScreenMode(true);
    }
    protected void paint(Graphics g)
    {
    }
}
