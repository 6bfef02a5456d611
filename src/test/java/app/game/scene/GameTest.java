package app.game.scene;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator (a fresh in-memory device each test), confirms the
 * disclaimer, then stops the view's frame thread so that each test drives the frames itself.
 */
public abstract class GameTest
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    MIDlet midlet;
    Object screen;
    GameCanvas game;

    @Before
    public void boot() throws Exception
    {
        // The device is 240 by 320, and its properties come from the built jad, so the package
        // step must have run.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "--propertiesjad",
            "target/game.jad", "GameMIDlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        // With null, any first screen counts, which is the disclaimer.
        Displayable disclaimer = waitShown(null);
        ((CommandListener)disclaimer).commandAction((Command)field(disclaimer, "confirmCommand"), disclaimer);
        screen = waitShown(disclaimer);
        screen.getClass().getMethod("stopGame").invoke(screen);
        // The frame thread needs time to exit before the tests call update() themselves, or both
        // would advance frames.
        Thread.sleep(300);
        game = (GameCanvas)field(screen, "logic");
        // ending the view's thread ends the MIDlet, which hides the canvas
        game.paused = false;
    }

    Displayable waitShown(Displayable old) throws InterruptedException
    {
        Display display = Display.getDisplay(midlet);
        // Polls at most 400 times, 5 ms apart, then returns whatever is shown, which may be null
        // or the old screen.
        for(int i = 0; i < 400 && (display.getCurrent() == null || display.getCurrent() == old); i++)
            Thread.sleep(5);
        return display.getCurrent();
    }

    static Object field(Object owner, String name) throws Exception
    {
        // getDeclaredField sees only the class's own fields, so the search climbs to superclasses.
        // The last NoSuchFieldException is rethrown once no superclass is left.
        for(Class c = owner.getClass(); ; c = c.getSuperclass())
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            }
            catch(NoSuchFieldException e)
            {
                if(c.getSuperclass() == null)
                    throw e;
            }
    }

    /** A pixel of one of the view's images. */
    int pixel(String image, int x, int y) throws Exception
    {
        int[] rgb = new int[1];
        ((Image)field(screen, image)).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    void frames(int count)
    {
        for(int i = 0; i < count; i++)
            game.update();
    }

    /** One frame with a key pressed and released in it. */
    void tap(int keyCode)
    {
        // Press and release fall in the same frame. Because a release stays pending until the
        // frame ends, update() still sees the key held.
        game.pressKey(keyCode);
        game.releaseKey(keyCode);
        game.update();
    }

    void taps(int keyCode, int count)
    {
        for(int i = 0; i < count; i++)
            tap(keyCode);
    }

    /** From the notice through the logo, loading and the music question to the menu's item list. */
    void toMenu()
    {
        tap(SOFT_LEFT);
        // Thirty frames get through the logo and loading.
        frames(30);
        tap(SOFT_LEFT);
        // Fire answers the music question.
        tap(FIRE);
        frames(9);
    }

    /** Continues slot 0 from the menu, through the story if it is new, to the map's buttons. */
    void toMap()
    {
        toMenu();
        toSlots();
        tap(FIRE);
        tap(FIRE);
        frames(4);
        // state[0] stays 4 while the story pages show, so each tap turns one page.
        while(game.state[0] == 4)
            tap(FIRE);
        frames(8);
    }

    /** Plays a stage on slot 0 as a profile that has cleared the ones before, through the map. */
    void play(int stage)
    {
        // Byte 0 holds the count of cleared stages. It is saved so that continuing slot 0 loads
        // it.
        game.profiles[0][0] = (byte)(stage - 1);
        game.profiles[0][5] = 1;
        game.saveProfiles();
        toMap();
        // Choosing the stage directly means fire on the map enters it.
        game.stage = stage;
        tap(FIRE);
        frames(10);
        tap(SOFT_LEFT);
        frames(4);
    }

    /** Leaves the hard walls, the player and one enemy walled in at the far corner. */
    void emptyBoard()
    {
        for(int i = 0; i < game.hidden.length; i++)
        {
            game.hidden[i] = -1;
            // Only the value-1 tiles of layer 1 are cleared, so the hard walls remain.
            if(game.tileMaps[1][i] == 1)
                game.tileMaps[1][i] = -1;
        }
        game.enemies.clear();
        game.bombs.clear();
        game.items.clear();
        softWall(12, 9);
        softWall(13, 8);
        game.addEnemy(0, 13, 9);
    }

    void put(byte[] mover, int base, int c, int r)
    {
        // With base 1 this is the layout the tests read as offset at index 3 plus column at index
        // 1 times 16. So 8 is half a cell.
        mover[base] = (byte)c;
        mover[base + 1] = (byte)r;
        mover[base + 2] = 8;
        mover[base + 3] = 16;
    }

    void softWall(int c, int r)
    {
        // The tile map is row-major, COLS tiles to a row.
        game.tileMaps[1][r * GameCanvas.COLS + c] = 1;
    }

    byte[] bomb(int c, int r, int fuse, int power)
    {
        // The fuse goes at index 8 and the power at index 9.
        byte[] b = {0, (byte)c, (byte)r, 8, 16, 0, 0, 0, (byte)fuse, (byte)power, -1, 0};
        game.bombs.add(b);
        return b;
    }

    /** From the menu list to the save slots. */
    void toSlots()
    {
        game.selection[0] = 0;
        tap(FIRE);
    }
}
