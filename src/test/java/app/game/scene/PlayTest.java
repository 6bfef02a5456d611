/*
 * Drives whole stages through GameTest's helpers and checks one rule of play per test: flames,
 * chained bombs, kicks, wall pass, items, deaths, the timeout, clearing a stage and game over.
 * play(n) opens a stage, and emptyBoard, softWall, put and bomb lay out cells as (x, y). tap,
 * pressKey and frames feed input and advance time, and the assertions then read the game's arrays
 * directly. The debris index 5 * 15 + 3 for cell (3, 5) shows the board is stored row by row, 15
 * cells wide.
 */
package app.game.scene;

import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest extends GameTest
{
    @Test
    public void aBombBreaksAWallAndKillsAnEnemyBesideIt() throws Exception
    {
        play(2);
        assertEquals(GameCanvas.PLAY, game.screen);
        emptyBoard();
        softWall(3, 5);
        softWall(2, 3); // a soft wall in stage 2 as first drawn
        game.addEnemy(0, 5, 3);
        put(game.player, 0, 3, 3);
        // player[12] is the count that walkingIntoAnEnemyCostsALife expects to be nonzero as "a
        // blink after the restart"; the bomb tests set it to 30, the death tests to 0.
        game.player[8] = 4;
        game.player[12] = 30;
        // profiles[0][3] is the flame power that takeItem caps at 5; with power 2, the flame from
        // (3, 3) reaches the soft wall two cells down at (3, 5).
        game.profiles[0][3] = 2;
        tap(FIRE);
        assertNotNull(game.bombAt(3, 3));
        game.frame = 1; // the enemy's walk index is 1 when the flame reaches it
        // After this key the bomb is gone at once, without waiting on its fuse.
        tap('7');
        assertNull(game.bombAt(3, 3));
        assertEquals(-1, game.wall(3, 5));
        // Debris is indexed row by row: cell (3, 5) is 5 * 15 + 3 = 78.
        assertEquals(1, game.debris[5 * 15 + 3][5]);
        assertEquals("the floor is drawn where the wall stood", pixel("mapBuffer", 24, 36), pixel("mapBuffer", 40, 68));
        assertEquals("the enemy is dying", 1, game.enemies.get(1)[5]);
        frames(9);
        assertEquals(1, game.enemies.count());
        // A single kill adds 100 to the stage's enemy score.
        assertEquals(100, game.stageEnemyScore);
    }

    @Test
    public void walkingIntoAnEnemyCostsALife()
    {
        play(2);
        emptyBoard();
        // The two soft walls hem in the enemy at (3, 1), so the player walking right from (1, 1)
        // meets it there.
        softWall(4, 1);
        softWall(3, 2);
        game.addEnemy(0, 3, 1);
        game.player[12] = 0;
        game.pressKey(RIGHT);
        frames(8);
        assertTrue(game.player[13] != 0);
        frames(10);
        // Lives drop from 3 to 2, and the player is put back at x = 1.
        assertEquals(2, game.player[10]);
        assertEquals(1, game.player[0]);
        assertTrue("a blink after the restart", game.player[12] > 0);
    }

    @Test
    public void clearingAStageSavesProgressAndReturnsToTheMap()
    {
        play(2);
        game.enemies.clear();
        frames(1);
        assertEquals("no enemy left: the stage closes", 5, game.state[2]);
        // state[2] = 5 is the closing step; four more frames reach the result screen.
        frames(4);
        assertEquals(GameCanvas.RESULT, game.screen);
        assertEquals(0, game.state[9]);
        // A new GameCanvas on the same canvas reloads storage, so this checks that progress 2 was
        // saved.
        assertEquals(2, new GameCanvas(game.canvas).profiles[0][0]);
        tap(FIRE);
        assertEquals(GameCanvas.MAP, game.screen);
        assertEquals(3, game.stage);
    }

    @Test
    public void losingTheLastLifeEndsInGameOver()
    {
        play(2);
        game.player[10] = 1;
        game.player[12] = 0;
        // With one life left and no blink, this kill leads to the offer with target key 3;
        // SOFT_RIGHT declines it.
        game.kill(false);
        frames(8);
        assertEquals(GameCanvas.OFFER, game.screen);
        assertEquals(3, game.sms.targetKey);
        tap(SOFT_RIGHT);
        assertEquals(GameCanvas.GAME_OVER, game.screen);
        assertEquals(-1, game.state[9]);
        frames(8);
        tap(FIRE);
        assertEquals(0, game.state[9]);
        tap(FIRE);
        // With no score, name entry is skipped and state[9] goes from 0 straight to 2.
        assertEquals("no score: the table without a name", 2, game.state[9]);
        tap(FIRE);
        assertEquals(GameCanvas.MENU, game.screen);
        assertEquals(1, game.profiles[0][0]);
    }

    @Test
    public void flamesReachTheirPowerAndStopAtWalls()
    {
        play(2);
        emptyBoard();
        softWall(5, 3);
        game.player[12] = 30;
        // The last argument is the power: 3 cells up from (3, 3) reaches (3, 1) before the border
        // row, 3 down reaches (3, 6), and the soft wall at (5, 3) burns but stops the flame.
        bomb(3, 3, 1, 3);
        frames(1);
        int[][] burning = {{3, 1}, {3, 2}, {3, 3}, {4, 3}, {5, 3}, {3, 4}, {3, 5}, {3, 6}, {2, 3}, {1, 3}};
        for(int i = 0; i < burning.length; i++)
            assertTrue(game.burning(burning[i][0], burning[i][1]));
        assertFalse("the broken wall stops the flame", game.burning(6, 3));
        assertFalse(game.burning(3, 7));
        assertFalse(game.burning(3, 0));
        assertEquals(-1, game.wall(5, 3));
    }

    @Test
    public void aFlameSetsOffAnotherBomb()
    {
        play(2);
        emptyBoard();
        game.player[12] = 30;
        bomb(3, 3, 1, 2);
        // A fuse of 30 cannot run out in two frames, so only the first bomb's flame can set it
        // off; its power 2 then reaches (7, 3).
        byte[] second = bomb(5, 3, 30, 2);
        frames(2);
        assertEquals(-1, game.indexOf(second));
        assertTrue(game.burning(7, 3));
    }

    @Test
    public void itemsRaiseThePlayer()
    {
        play(2);
        emptyBoard();
        // The item lies one cell to the right of the player, so walking right picks it up.
        game.items.add(new byte[] {0, 2, 1, 0, 0, 1});
        game.pressKey(RIGHT);
        frames(4);
        assertEquals(0, game.items.count());
        assertEquals(2, game.profiles[0][2]);
        assertEquals(1, game.powerLevels[0][1]);
        assertEquals(50, game.stageItemScore);
        for(int i = 0; i < 6; i++)
            game.take(1);
        assertEquals("power stops at 5", 5, game.profiles[0][3]);
        game.take(3);
        game.take(5);
        assertEquals(5, game.player[8]);
        int lives = game.player[10];
        game.take(6);
        assertEquals(lives + 1, game.player[10]);
        game.take(7);
        assertEquals(1, game.cardTaken);
    }

    @Test
    public void kickPushesABombUntilItMeetsAWall()
    {
        play(2);
        emptyBoard();
        // With player[8] = 1, walking into the bomb kicks it, and it slides right until b[1]
        // reaches 13; b[10] = -1 once it stops.
        game.player[8] = 1;
        byte[] b = bomb(2, 1, 60, 1);
        game.pressKey(RIGHT);
        frames(2);
        game.releaseKey(RIGHT);
        frames(50);
        assertEquals(13, b[1]);
        assertEquals(-1, b[10]);
    }

    @Test
    public void wallPassWalksThroughSoftWalls()
    {
        play(2);
        emptyBoard();
        softWall(2, 1);
        game.pressKey(RIGHT);
        frames(8);
        assertEquals("blocked without the ability", 1, game.player[0]);
        // Holding RIGHT is still in effect, so the same key press now carries the player into the
        // wall cell.
        game.player[8] = 2;
        frames(8);
        assertTrue(game.player[0] >= 2);
    }

    @Test
    public void runningOutOfTimeCostsALifeNotARevive()
    {
        play(5);
        assertEquals(1, game.stageInfo[0]);
        game.player[9] = 2;
        // With two ticks left on the clock, 12 frames are enough to run out of time: a life is
        // lost, the revive count stays at 2, and the clock restarts near 1800.
        game.stageInfo[1] = 2;
        frames(12);
        assertEquals(2, game.player[10]);
        assertEquals(2, game.player[9]);
        assertEquals("the clock starts again", 1800 - 2, game.stageInfo[1], 10);
    }
}
