/*
 * Drives the front end one frame at a time through GameTest's tap and frames helpers, starting
 * from the notice that boot leaves showing. The tests cover leaving the notice, moving between
 * menu pages, the exit and download items that stop the view, settings that act at once and are
 * reloaded by a new GameCanvas, and waking after a hide. Assertions read GameCanvas fields
 * directly.
 */
package app.game.scene;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class FrontEndTest extends GameTest
{
    @Test
    public void theDisclaimerOpensTheGameAtItsNotice() throws Exception
    {
        assertEquals("GameScreen", screen.getClass().getName());
        assertTrue(game.frame > 0);
        assertEquals(GameCanvas.NOTICE, game.screen);
        // FIRE leaves the notice showing; the left soft key moves on to the logo.
        tap(FIRE);
        assertEquals(GameCanvas.NOTICE, game.screen);
        tap(SOFT_LEFT);
        assertEquals(GameCanvas.LOGO, game.screen);
    }

    @Test
    public void theMenuOpensEachPageAndGoesBack()
    {
        toMenu();
        assertEquals(GameCanvas.MENU, game.screen);
        assertEquals(3, game.settings[0]);
        assertEquals(2, game.state[5]);
        tap(DOWN);
        assertEquals("the hidden item is skipped", 2, game.selection[0]);
        tap(FIRE);
        assertEquals(1, game.menuState[0]);
        taps(DOWN, 20);
        assertEquals(7, game.selection[1]);
        tap(SOFT_RIGHT);
        assertEquals(0, game.menuState[0]);
        taps(DOWN, 2);
        tap(FIRE);
        // Each menu item opens its own page number in menuState[0], and the right soft key goes
        // back to page 0.
        assertEquals(3, game.menuState[0]);
        tap(SOFT_RIGHT);
        tap(DOWN);
        assertEquals(6, game.selection[0]);
        tap(FIRE);
        assertEquals(5, game.menuState[0]);
        taps(UP, 3);
        assertEquals(0, game.selection[1]);
    }

    @Test
    public void exitEndsTheGame() throws Exception
    {
        toMenu();
        // UP from the first item wraps round to the last, item 8.
        tap(UP);
        assertEquals(8, game.selection[0]);
        tap(FIRE);
        assertEquals(Boolean.TRUE, field(screen, "stopped"));
    }

    @Test
    public void downloadMoreHandsTheLinkToThePhoneAndEnds() throws Exception
    {
        toMenu();
        taps(UP, 2);
        tap(FIRE);
        assertEquals(Boolean.TRUE, field(screen, "stopped"));
    }

    @Test
    public void settingsApplyAtOnceAndSurviveARestart()
    {
        toMenu();
        taps(DOWN, 2);
        tap(FIRE);
        assertEquals(2, game.menuState[0]);
        tap(DOWN);
        tap(RIGHT);
        tap(RIGHT);
        // Two RIGHT presses leave difficulty at 1, so it cannot pass that value.
        assertEquals("difficulty stops at its limit", 1, game.settings[1]);
        tap(DOWN);
        tap(RIGHT);
        assertEquals(5, game.selection[1]);
        assertEquals(1, game.settings[5]);
        // The scheme switch reaches the input at once, matching DataRulesTest's second table.
        assertEquals("key 1 walks up in scheme 1", 1, game.input.slotOf('1'));
        taps(UP, 2);
        // Five LEFT presses take volume 3 down to 0 and stay there, since two RIGHT presses later
        // give 2.
        taps(LEFT, 5);
        assertNull("volume 0 stops the music", MusicPlayer.player);
        taps(RIGHT, 2);
        Player playing = MusicPlayer.player;
        assertNotNull(playing);
        // playWithVolume builds a new player and closes the old one, but settings[0] keeps its 2.
        game.music.playWithVolume(3);
        assertEquals("the new volume's player replaces the old one", Player.CLOSED, playing.getState());
        assertEquals(2, game.settings[0]);
        // A second GameCanvas on the same canvas reloads the stored settings, including scheme 1
        // for its input.
        GameCanvas restarted = new GameCanvas(game.canvas);
        assertArrayEquals(new byte[] {2, 1, 0, 1, 0, 1}, restarted.settings);
        assertEquals(1, restarted.input.getState());
    }

    @Test
    public void hidingPausesUntilAKeyIsPressed() throws Exception
    {
        toMenu();
        tap(RIGHT);
        game.pause();
        game.resume();
        // After pause and resume, idle frames leave the game paused until a key comes.
        frames(3);
        assertTrue(game.paused);
        assertEquals(7149419, pixel("buffer", 5, 5) & 0xFFFFFF);
        tap(DOWN);
        assertFalse(game.paused);
        assertEquals("the key only wakes the game", 2, game.selection[0]);
    }
}
