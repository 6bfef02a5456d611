/*
 * Plays stages through GameTest's play helper and checks in-stage rules by reading and setting
 * GameCanvas fields. The tests cover the pause and stage-text overlays, the teaching steps of
 * stage 1, a boss beaten by flames, the tenth card opening a hidden stage, and the closing scene
 * after stage 40. Enemy movement is measured as one value, enemy[1] * 16 + enemy[3], so an
 * unchanged value shows enemies held still.
 */
package app.game.scene;

import static org.junit.Assert.*;

import org.junit.Test;

import game.core.DataUtil;

public class InPlayTest extends GameTest
{
    @Test
    public void pauseResumesShowsTheStageTextAndLeavesForTheMenu()
    {
        play(2);
        // The right soft key opens the pause overlay 1 and FIRE closes it; the left soft key opens
        // the stage text as overlay 2.
        tap(SOFT_RIGHT);
        assertEquals(1, game.overlay);
        byte[] enemy = game.enemies.get(0);
        int x = enemy[3] + enemy[1] * 16;
        frames(5);
        assertEquals("paused", x, enemy[3] + enemy[1] * 16);
        tap(FIRE);
        assertEquals(0, game.overlay);
        tap(SOFT_LEFT);
        assertEquals(2, game.overlay);
        tap(SOFT_RIGHT);
        assertEquals(0, game.overlay);
        tap(SOFT_RIGHT);
        // Two DOWN presses in the pause menu reach item 3, whose page holds the volume row,
        // lowered here from 3 to 2.
        taps(DOWN, 2);
        assertEquals(3, game.selection[0]);
        tap(FIRE);
        tap(LEFT);
        assertEquals("the volume changes in play", 2, game.settings[0]);
        tap(DOWN);
        assertEquals(5, game.selection[1]);
        tap(SOFT_RIGHT);
        tap(DOWN);
        tap(FIRE);
        assertEquals(GameCanvas.MENU, game.screen);
        // Leaving mid-stage does not count stage 2 as cleared: profiles[0][0] keeps the 1 that
        // play set.
        assertEquals(1, game.profiles[0][0]);
    }

    @Test
    public void theTeachingStepsWaitForTheirKeys()
    {
        play(1);
        TeachProgress teach = game.teach;
        byte[] enemy = game.enemies.get(0);
        int x = enemy[3] + enemy[1] * 16;
        tap(FIRE);
        // '8' does not advance step 1; the step moves on only after '2'.
        tap('8');
        assertEquals("down is not up", 1, teach.getStep());
        frames(1);
        tap('2');
        frames(1);
        assertEquals(3, teach.getStep());
        tap('8');
        frames(1);
        tap('4');
        frames(1);
        tap('6');
        frames(1);
        assertEquals(9, teach.getStep());
        tap('5');
        // In scheme 0, '5' is the bomb key, and the bomb step places its bomb at cell (1, 1).
        assertNotNull("the bomb step lays a bomb", game.bombAt(1, 1));
        tap('1');
        tap('7');
        assertEquals(12, teach.getStep());
        game.settings[5] = 1;
        // With settings[5] and the kind set to 1, the lines come from the teach1 file, entry for
        // entry.
        teach.setKind((byte)1);
        assertEquals(DataUtil.loadStrings("0teach1")[20], teach.getLines()[20]);
        game.player[12] = 100;
        taps(FIRE, 11);
        assertTrue(teach.isFinished());
        // The enemy stayed still through the whole teaching and moves within four frames after it.
        assertEquals("enemies wait for the teaching", x, enemy[3] + enemy[1] * 16);
        frames(4);
        assertTrue(x != enemy[3] + enemy[1] * 16);
    }

    @Test
    public void aBossTakesFiveHitsThenSpeaks()
    {
        play(20);
        game.enemies.clear();
        byte[] boss = game.boss();
        assertEquals(12, boss[0]);
        for(int hit = 1; hit <= 5; hit++)
        {
            assertNotNull(game.boss());
            game.player[12] = 100;
            game.flame(GameCanvas.cell(boss, 1, 0), GameCanvas.cell(boss, 1, 1), 1);
            frames(1);
            // Each flame on the boss's cell is one hit: boss[6] reads 2 after hits one to four and
            // 3 after the fifth.
            assertEquals(hit < 5 ? 2 : 3, boss[6]);
            frames(hit < 5 ? 6 : 10);
        }
        assertNull(game.boss());
        assertEquals(1, game.state[3]);
        // state[14] is set to 8 plus the line count of bossdie0.
        assertEquals(8 + DataUtil.loadStrings("0bossdie0").length, game.state[14]);
        frames(10);
        assertEquals(GameCanvas.PLAY, game.screen);
        // The stage screen stays up while state[3] is 1, and FIRE pages through the speech before
        // the result screen.
        while(game.state[3] == 1)
            tap(FIRE);
        frames(6);
        assertEquals(GameCanvas.RESULT, game.screen);
    }

    @Test
    public void theTenthCardOpensTheHiddenStage()
    {
        // Profile entries 6 to 14 are set, nine in all, so the one taken on stage 39 makes ten.
        for(int i = 6; i < 15; i++)
            game.profiles[0][i] = 1;
        play(39);
        assertEquals(1, GameCanvas.STAGES[38][5]);
        game.take(7);
        game.enemies.clear();
        frames(6);
        tap(FIRE);
        assertEquals(GameCanvas.MAP, game.screen);
        assertEquals(10, game.profiles[0][1]);
        // The tenth card changes the map cell mapGrid[4][12] to -81, and RIGHT then selects stage
        // 41.
        assertEquals(-81, game.mapGrid[4][12]);
        frames(4);
        tap(RIGHT);
        assertEquals(41, game.stage);
        tap(FIRE);
        frames(10);
        tap(SOFT_LEFT);
        assertEquals(GameCanvas.PLAY, game.screen);
    }

    @Test
    public void theLastStageEndsWithTheClosingScene()
    {
        play(40);
        GameCanvas.putInt(game.player, 21, 5000);
        game.bombs.clear();
        game.enemies.clear();
        frames(6);
        tap(FIRE);
        // state[9] reads 3 after stage 40 is cleared. The story mode, state[0] 4, then runs until
        // FIRE pages out of it, and state[9] becomes 1 for the name entry.
        assertEquals(3, game.state[9]);
        frames(5);
        assertEquals(4, game.state[0]);
        while(game.state[0] == 4)
            tap(FIRE);
        frames(5);
        assertEquals("then the name for the table", 1, game.state[9]);
    }
}
