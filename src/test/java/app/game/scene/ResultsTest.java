/*
 * Follows play past the last life: the offer that appears, its send failing or succeeding, the
 * game over screens with name entry, and the sorting of the high-score table. SOFT_LEFT starts a
 * send whose outcome shows up later in sms.stage, so sendAndFail polls for it. Calling onSent with
 * true plays the part of a send that succeeded. Building a new GameCanvas on the same canvas
 * reloads storage, which is how the tests check what was saved.
 */
package app.game.scene;

import static org.junit.Assert.*;

import org.junit.Test;

import game.core.DataUtil;

public class ResultsTest extends GameTest
{
    /** Plays stage 2 with a score and loses the last life, up to the "get lives" offer. */
    void loseWith(int score)
    {
        play(2);
        // The score is stored as an int at offset 21 of the player array.
        GameCanvas.putInt(game.player, 21, score);
        game.player[10] = 1;
        game.player[12] = 0;
        game.kill(false);
        frames(8);
        assertEquals(3, game.sms.targetKey);
    }

    void sendAndFail() throws InterruptedException
    {
        tap(SOFT_LEFT);
        // Polls for at most 200 × 10 ms = 2 s for the send to report stage 2, a failure.
        for(int i = 0; i < 200 && game.sms.stage != 2; i++)
            Thread.sleep(10);
        assertEquals(2, game.sms.stage);
        tap(SOFT_RIGHT);
    }

    @Test
    public void aHighScoreTakesANameAndSurvivesARestart() throws Exception
    {
        loseWith(5000);
        sendAndFail();
        assertEquals(GameCanvas.GAME_OVER, game.screen);
        frames(8);
        tap(FIRE);
        // A death takes 100 from the score: 5000 becomes 4900.
        assertEquals("less a death", 4900, game.scores[4]);
        tap(FIRE);
        assertEquals(1, game.state[9]);
        tap(UP);
        tap(RIGHT);
        tap(DOWN);
        tap(FIRE);
        assertEquals(2, game.state[9]);
        assertEquals(0, game.state[2]);
        // A table row holds name bytes first and the total as an int at offset 3.
        byte[] row = new GameCanvas(game.canvas).highScores[0];
        assertEquals("ZB", "" + GameCanvas.CHARSET.charAt(row[0]) + GameCanvas.CHARSET.charAt(row[1]));
        assertEquals(4900, DataUtil.readInt(row, 3));
        tap(FIRE);
        assertEquals("the send high score offer", 1, game.sms.targetKey);
        sendAndFail();
        assertEquals(GameCanvas.MENU, game.screen);
    }

    @Test
    public void aPaidGetLivesResumesPlayWithItsRewards()
    {
        loseWith(0);
        game.sms.onSent("10086", "GAME01", null, true);
        tap(SOFT_RIGHT);
        assertEquals(GameCanvas.PLAY, game.screen);
        assertEquals(1, game.player[10]);
        assertEquals("three revives", 4, game.player[9]);
        // Rewards are checked both in play (lives, revives, player[8]) and in the saved profile
        // reloaded from storage.
        assertEquals(7, game.player[8]);
        assertEquals(4, game.powerLevels[2][1]);
        assertEquals(5, new GameCanvas(game.canvas).profiles[0][4]);
        frames(3);
        assertEquals(GameCanvas.PLAY, game.screen);
    }

    @Test
    public void theTableKeepsItsOrder()
    {
        int[] totals = {300, 900, 100, 600, 700, 50};
        for(int i = 0; i < totals.length; i++)
            game.insertScore(new byte[] {(byte)i, 0, 0}, totals[i]);
        // Six totals fill a five-row table: 100 and then 50 are pushed out, and 650 lands at index
        // 2, between 700 and 600.
        assertEquals(2, game.insertScore(new byte[3], 650));
        int[] expected = {900, 700, 650, 600, 300};
        for(int i = 0; i < 5; i++)
            assertEquals(expected[i], DataUtil.readInt(game.highScores[i], 3));
        // The top row keeps the name byte of its entry, inserted as i = 1 with 900.
        assertEquals(1, game.highScores[0][0]);
    }
}
