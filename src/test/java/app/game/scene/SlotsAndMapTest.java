/*
 * Covers the screens before play: the profile slot list, the opening story, the stage map and the
 * paid unlock offer. toMenu, toSlots and toMap bring the canvas to a screen, and taps move the
 * cursor. state[0] and state[2] show the sub-step of the current screen. openMap builds mapGrid,
 * cardRow, mapPlace and the current stage from a profile's progress (profile[0]) and its card
 * flags (profile[6] to profile[15]).
 */
package app.game.scene;

import static org.junit.Assert.*;

import org.junit.Test;

public class SlotsAndMapTest extends GameTest
{
    @Test
    public void slotsContinueClearAndCancel()
    {
        toMenu();
        toSlots();
        assertEquals(GameCanvas.SLOTS, game.screen);
        // On the second slot, FIRE opens its option list (state[2] = 1); in that list, one DOWN
        // reaches clear and two reach cancel.
        tap(DOWN);
        tap(FIRE);
        assertEquals(1, game.state[2]);
        taps(DOWN, 2);
        tap(FIRE);
        assertEquals("cancel closes the list", 0, game.state[2]);
        game.profiles[1][0] = 7;
        game.saveProfiles();
        tap(FIRE);
        tap(DOWN);
        tap(FIRE);
        assertEquals(0, game.profiles[1][0]);
        // Clearing a slot is written to storage, as a reload shows.
        assertEquals(0, new GameCanvas(game.canvas).profiles[1][0]);
        tap(SOFT_RIGHT);
        assertEquals(GameCanvas.MENU, game.screen);
        toSlots();
        tap(FIRE);
        tap(FIRE);
        assertEquals(GameCanvas.MAP, game.screen);
        assertEquals("an empty profile starts with the story", 0, game.state[0]);
    }

    @Test
    public void theStoryLeadsToTheMapAndTheMapToStageInfo()
    {
        toMenu();
        toSlots();
        tap(FIRE);
        tap(FIRE);
        frames(4);
        assertEquals("the story's text", 4, game.state[0]);
        // The first three FIREs stay on the story text; the fourth leads on to the map, which
        // state[0] shows as 12 after 8 frames.
        taps(FIRE, 3);
        assertEquals(4, game.state[0]);
        tap(FIRE);
        frames(8);
        assertEquals(12, game.state[0]);
        assertEquals(1, game.state[2]);
        assertEquals(1, game.stage);
        tap(RIGHT);
        assertEquals("stage 2 is not open yet", 1, game.stage);
        tap(FIRE);
        frames(4);
        assertEquals(GameCanvas.STAGE_LOAD, game.screen);
        frames(5);
        assertEquals(GameCanvas.STAGE_INFO, game.screen);
        assertEquals(2, game.stageInfo[0]);
        tap(SOFT_LEFT);
        assertEquals(GameCanvas.PLAY, game.screen);
    }

    @Test
    public void theMapShowsProgressCardsAndTheHiddenStage()
    {
        byte[] profile = game.profiles[0];
        // Progress 3 with only the first card flag set, so stage 4 is next and stage 41 stays
        // hidden.
        profile[0] = 3;
        profile[6] = 1;
        game.openMap();
        assertEquals(1, game.mapGrid[0][0]);
        assertEquals("a cleared card stage", 43, game.mapGrid[0][2]);
        assertEquals(-4, game.mapGrid[0][3]);
        assertEquals(-47, game.mapGrid[0][6]);
        assertEquals("stage 16 starts the second row from the right", -16, game.mapGrid[2][14]);
        assertEquals(0, game.mapGrid[1][14]);
        assertEquals(-128, game.mapGrid[4][12]);
        assertEquals(-1, game.cardRow[0]);
        assertEquals(1, profile[1]);
        // The map cursor starts on the stage after the last cleared one.
        assertEquals(4, game.stage);
        assertEquals(3, game.mapPlace[1][0]);
        // Progress 40 with all ten card flags set from 6 to 15 makes stage 41 the current, open
        // stage.
        profile[0] = 40;
        for(int i = 6; i < 16; i++)
            profile[i] = 1;
        game.openMap();
        assertEquals(-81, game.mapGrid[4][12]);
        assertEquals(0, game.mapGrid[4][11]);
        assertEquals(41, game.stage);
        assertTrue(game.open(41));
    }

    void toUnlockOffer()
    {
        // Saved progress of 5 puts the map cursor on stage 6, which opens the unlock offer with
        // target key 0 while profile[0][5] is 0.
        game.profiles[0][0] = 5;
        game.saveProfiles();
        toMap();
        assertEquals(6, game.stage);
        tap(FIRE);
        frames(4);
        assertEquals(GameCanvas.OFFER, game.screen);
        assertEquals(0, game.sms.targetKey);
    }

    @Test
    public void theUnlockOfferFailsUnderTheStandIn() throws Exception
    {
        toUnlockOffer();
        tap(SOFT_LEFT);
        for(int i = 0; i < 200 && game.sms.stage != 2; i++)
            Thread.sleep(10);
        assertEquals("the send failed", 2, game.sms.stage);
        tap(SOFT_RIGHT);
        assertEquals(GameCanvas.MAP, game.screen);
        // A failed send leaves the unlock flag at 0.
        assertEquals(0, game.profiles[0][5]);
        tap(FIRE);
        frames(4);
        assertEquals("still locked", GameCanvas.OFFER, game.screen);
    }

    @Test
    public void aPaidUnlockOpensTheStagesForGood()
    {
        toUnlockOffer();
        game.sms.onSent("10086", "GAME01", null, true);
        // A successful send saves the unlock flag at once, before the offer is closed.
        assertEquals(1, new GameCanvas(game.canvas).profiles[0][5]);
        tap(SOFT_RIGHT);
        tap(FIRE);
        frames(4);
        assertEquals(GameCanvas.STAGE_LOAD, game.screen);
        assertEquals(6, game.stage);
    }
}
