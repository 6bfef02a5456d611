/*
 * Runs a frame-by-frame game as a state machine. Each update() reads the keys, advances whichever
 * screen is current (notice, logo, loading, music question, menu, save slots, map, stage load,
 * stage info, play, result or game over, payment offer) and hands that screen's arrays to the
 * view's matching draw method. Settings, two save profiles and a five-row score table persist as
 * records 1 to 4 and are rewritten whenever they change. Play runs on a 15 by 11 grid and moves,
 * in order, the player, the bombs (the boss is kept in the bomb list with a kind of 12 or more),
 * the flames, the debris and the enemies, then applies burning. The images are loaded one group
 * per frame on the loading screen, so the screens after it rely on that screen having finished.
 */
package app.game.scene;

import javax.microedition.lcdui.Image;

import game.core.DataUtil;

/* program name: GameCanvas.java */
/*
The game logic. The view calls update() once a frame; each frame reads the keys, advances the
current screen and hands the view the arrays of that screen. state[] is shared with the view once
and each screen gives its indices their own meaning.
*/
public class GameCanvas
{
    // screens
    static final int NOTICE = 0, LOGO = 1, LOADING = 2, MUSIC = 3, MENU = 4, SLOTS = 5, MAP = 6,
        STAGE_LOAD = 7, STAGE_INFO = 8, PLAY = 9, RESULT = 10, GAME_OVER = 11, OFFER = 12;
    // key slots
    static final int UP = 1, DOWN = 2, LEFT = 3, RIGHT = 4, FIRE = 5, SOFT_LEFT = 6, SOFT_RIGHT = 7,
        WATER = 15, REMOTE = 21;
    /**
     * LOAD_STEPS is the number of loadGroup calls made by the loading screen: groups 0 to 5, with
     * group 5 falling to the default case.
     */
    static final int COLS = 15, ROWS = 11, LOAD_STEPS = 6;
    /**
     * Direction index 0 up, 1 down, 2 left, 3 right; these are the same directions as key slots 1
     * to 4, one lower.
     */
    static final int[] DX = {0, 0, -1, 1}, DY = {-1, 1, 0, 0};
    /**
     * Name entry keeps a letter index from 0 to 25 into this string for each of its three letters.
     */
    static final String CHARSET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    // one row per stage 1..41: kind (0 normal, 1 timed, 2 teaching), sub (1 boss 1, 2 boss 2),
    // time in tens of seconds, enemies, highest enemy kind, card (1 holds one)
    static final byte[][] STAGES = {
        {2, 0, 0, 3, 0, 0}, {0, 0, 0, 4, 0, 0}, {0, 0, 0, 4, 1, 1}, {0, 0, 0, 5, 1, 0}, {1, 0, 18, 5, 1, 0},
        {0, 0, 0, 5, 1, 0}, {0, 0, 0, 5, 1, 1}, {0, 0, 0, 6, 1, 0}, {0, 0, 0, 6, 2, 0}, {1, 0, 18, 6, 2, 0},
        {0, 0, 0, 6, 2, 1}, {0, 0, 0, 6, 2, 0}, {0, 0, 0, 7, 2, 0}, {0, 0, 0, 7, 2, 0}, {1, 0, 18, 7, 2, 1},
        {0, 0, 0, 7, 2, 0}, {0, 0, 0, 7, 3, 0}, {0, 0, 0, 7, 3, 0}, {0, 0, 0, 8, 3, 1}, {1, 1, 24, 3, 1, 0},
        {0, 0, 0, 6, 2, 0}, {0, 0, 0, 6, 3, 0}, {0, 0, 0, 7, 3, 1}, {0, 0, 0, 7, 3, 0}, {1, 0, 15, 7, 3, 0},
        {0, 0, 0, 7, 3, 0}, {0, 0, 0, 8, 3, 1}, {0, 0, 0, 8, 3, 0}, {0, 0, 0, 8, 3, 0}, {1, 0, 15, 8, 3, 0},
        {0, 0, 0, 8, 3, 1}, {0, 0, 0, 8, 3, 0}, {0, 0, 0, 9, 3, 0}, {0, 0, 0, 9, 3, 0}, {1, 0, 12, 9, 3, 1},
        {0, 0, 0, 9, 3, 0}, {0, 0, 0, 9, 3, 0}, {0, 0, 0, 10, 3, 0}, {0, 0, 0, 10, 3, 1}, {1, 2, 24, 4, 3, 0},
        {0, 0, 0, 12, 3, 0}
    };
    // map grid: 15 stages a row, snaking down, the hidden stage after stage 40
    static final byte[][] NODE_PLACES = new byte[42][];

    /**
     * Places stages 1 to 40 on the map grid as (column, row) in three bands on rows 0, 2 and 4,
     * with the middle band running right to left. Stage 16 gives band 1, column 0, so (14, 2);
     * stage 31 gives (0, 4). Index 0 stays null.
     */
    static
    {
        for(int n = 1; n <= 40; n++)
        {
            int band = (n - 1) / 15;
            int col = (n - 1) % 15;
            NODE_PLACES[n] = new byte[] {(byte)(band == 1 ? 14 - col : col), (byte)(band * 2)};
        }
        // The hidden stage sits at column 12, two cells past stage 40 at (9, 4); openMap opens
        // columns 10 and 11 between them.
        NODE_PLACES[41] = new byte[] {12, 4};
    }

    /**
     * The constructor gives the view the state array and then loads or creates the four records.
     * The first branch adds settings, profile 0, profile 1 and the 35-byte score table in that
     * order, which is the order the second branch reads them back as records 1 to 4. Only the logo
     * and loading images are loaded here; the rest come in through the loading screen.
     */
    public GameCanvas(SpriteSheetLoader view)
    {
        canvas = view;
        // The view receives this state array once, so it must be cleared in place and never
        // replaced.
        canvas.loadIntTable(state);
        input = new KeyState("key", 59);
        music = new MusicPlayer();
        sms = new SmsController(this);
        store = new RecordStoreHelper("game");
        if(store.getRecordCount() < 4)
        {
            store.addRecord(settings, 0, settings.length);
            store.addRecord(profiles[0], 0, profiles[0].length);
            store.addRecord(profiles[1], 0, profiles[1].length);
            store.addRecord(packScores(), 0, 35);
        } else
        {
            settings = store.readRecord(1);
            profiles[0] = store.readRecord(2);
            profiles[1] = store.readRecord(3);
            byte[] table = store.readRecord(4);
            // The score table is stored as five rows of 7 bytes: three letter indices and a 4-byte
            // score starting at byte 3.
            for(int i = 0; i < 5; i++)
                System.arraycopy(table, i * 7, highScores[i], 0, 7);
        }
        // settings[5] selects the key state, and changing that setting in updatePage sets it
        // again.
        input.setState(settings[5]);
        logoImages = load("logo", 1);
        loadImages = load("load", 2);
        screen = NOTICE;
    }

    /**
     * Loads name0.png up to name(count-1).png from the resource root; load("da", 11) reads
     * /da0.png to /da10.png. An image that fails to load is printed and left null in its slot, and
     * the other images are still loaded.
     */
    static Image[] load(String name, int count)
    {
        Image[] images = new Image[count];
        for(int i = 0; i < count; i++)
            try
            {
                images[i] = Image.createImage("/" + name + i + ".png");
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        return images;
    }

    // ---------------------------------------------------------------- frame

    public void update()
    {
        // keys holds the bits pressed in this frame and held the bits held down; pressed() tests
        // keys against KeyState.bitMasks.
        keys = input.getPressed();
        held = input.getHeld();
        frame++;
        // While paused, only the press-any-key screen is drawn. Music restarts at the stored
        // volume only if a track has been played, because track starts at -1.
        if(paused)
        {
            canvas.drawPressAnyKey();
            if(keys != 0)
            {
                paused = false;
                if(track >= 0)
                    music.restartWithVolume(settings[0]);
            }
        } else
        {
            switch(screen)
            {
            case NOTICE:
                canvas.drawNotice();
                if(pressed(SOFT_LEFT))
                    enter(LOGO);
                break;
            case LOGO:
                canvas.drawLogo(logoImages);
                // enter() leaves state[0] at 0, so the logo stays up for 21 frames.
                if(++state[0] > 20)
                {
                    enter(LOADING);
                    // This is set after enter(), because enter() zeroes state[10].
                    state[10] = LOAD_STEPS;
                }
                break;
            case LOADING:
                canvas.drawLoadingImage(loadImages);
                // Loads one image group per frame, from state[0] = 0 to 5, and then moves on.
                if(state[0] < state[10])
                    loadGroup(state[0]++);
                else
                    enter(MUSIC);
                break;
            case MUSIC:
                canvas.drawMusicQuestion(settings);
                if(pressed(SOFT_LEFT) || pressed(SOFT_RIGHT))
                {
                    // The right soft key turns the music off (volume 0). The left soft key keeps
                    // the stored volume, or picks 3 if it was 0.
                    settings[0] = (byte)(pressed(SOFT_RIGHT) ? 0 : settings[0] == 0 ? 3 : settings[0]);
                    saveSettings();
                    // Title state 0 starts the menu at its intro animation.
                    toMenu(0);
                }
                break;
            case MENU:
                updateMenu();
                break;
            case SLOTS:
                updateSlots();
                break;
            case MAP:
                updateMap();
                break;
            case STAGE_LOAD:
                canvas.drawLoadingText(loadImages);
                // buildStage sets state[10] to 4, so this screen lasts 5 frames.
                if(++state[0] > state[10])
                    enter(STAGE_INFO);
                break;
            case STAGE_INFO:
                canvas.drawStageInfo(stageInfo, stageTexts, sprites, settings, stage);
                if(confirmed())
                {
                    enter(PLAY);
                    playStageMusic();
                }
                break;
            case PLAY:
                updatePlay();
                break;
            case RESULT:
            case GAME_OVER:
                updateResult();
                break;
            case OFFER:
                // The offer counts as paid when the controller's stage is 3 at the moment it stops
                // waiting.
                sms.handleKeys(new int[] {keys});
                sms.refresh();
                if(!sms.waiting)
                    offerClosed(sms.targetKey, sms.stage == 3);
                break;
            }
        }
        // This bookkeeping runs after the screen has read keys and held. releaseKey only marks a
        // key as pending, and the pending marks are flushed here.
        input.clearPressed();
        input.flushPending();
        input.tickCounters();
    }

    boolean pressed(int slot)
    {
        // The slot numbers are the constants above; bitMasks maps each one to its bit.
        return (keys & KeyState.bitMasks[slot]) != 0;
    }

    /** Fire or the left soft key: confirm. */
    boolean confirmed()
    {
        return pressed(FIRE) || pressed(SOFT_LEFT);
    }

    /**
     * Zeroes state[] in place, so every screen starts with its counters at 0. Callers that need
     * preset values write them after this call.
     */
    void enter(int next)
    {
        screen = next;
        for(int i = 0; i < state.length; i++)
            state[i] = 0;
    }

    /**
     * Remembers the track so that unpausing and volume changes can restart it.
     */
    void playMusic(int number)
    {
        track = number;
        music.play(number, settings[0]);
    }

    /** The music of the stage's kind: normal 2, timed 3, boss 4. */
    void playStageMusic()
    {
        // Kind 1 is timed: a timed stage without a boss plays 3, a timed boss stage (sub 1 or 2,
        // such as stage 20) plays 4, and normal and teaching stages play 2.
        playMusic(stageInfo[0] != 1 ? 2 : stageInfo[2] == 0 ? 3 : 4);
    }

    /**
     * Group 5, and any higher number, loads the scene images and every text table.
     */
    void loadGroup(int group)
    {
        switch(group)
        {
        case 0:
            titleImages = load("title", 7);
            digitImages = new Image[][] {load("da", 11), load("db", 11)};
            break;
        case 1:
            sprites = load("ui", 18);
            itemImages = load("item", 9);
            break;
        case 2:
            playerImages = load("player", 36);
            break;
        case 3:
            enemyImages = load("enemy", 9);
            tileImages = new Image[][] {load("tile", 3)};
            bombImages = new Image[][] {load("bomb", 2), load("rbomb", 2)};
            break;
        case 4:
            objectImages = load("obj", 7);
            effectImages = load("fx", 8);
            nodeImages = load("node", 5);
            break;
        default:
            sceneImages = load("scene", 6);
            overImages = load("over", 3);
            helpTexts = new String[][] {DataUtil.loadStrings("0help0")};
            aboutTexts = DataUtil.loadStrings("0about");
            beginTexts = DataUtil.loadStrings("0begin");
            stageTexts = DataUtil.loadStrings("0stageInf");
            winTexts = DataUtil.loadStrings("0win");
            break;
        }
    }

    // ---------------------------------------------------------------- hide and show

    public void pause()
    {
        // The paused flag keeps update() on the press-any-key screen until a key is pressed.
        paused = true;
        music.stop();
    }

    public void resume()
    {
        // Clears the key flags and counters so that key state from before the pause is not read as
        // fresh input.
        input.clearFlags();
        input.resetCounters();
    }

    // ---------------------------------------------------------------- keys

    public void pressKey(int keyCode)
    {
        input.press(keyCode);
    }

    public void releaseKey(int keyCode)
    {
        input.markPending(keyCode);
    }

    // ---------------------------------------------------------------- storage

    void saveSettings()
    {
        // Settings are record 1, profiles 2 and 3, and the score table 4.
        store.writeRecord(1, settings, 0, settings.length);
    }

    void saveProfiles()
    {
        store.writeRecord(2, profiles[0], 0, profiles[0].length);
        store.writeRecord(3, profiles[1], 0, profiles[1].length);
    }

    /**
     * This is the reverse of the unpacking in the constructor: row i goes to bytes i*7 to i*7+6.
     */
    byte[] packScores()
    {
        byte[] table = new byte[35];
        for(int i = 0; i < 5; i++)
            System.arraycopy(highScores[i], 0, table, i * 7, 7);
        return table;
    }

    /**
     * Writes value big-endian into four bytes starting at index. 1234 is 0x000004D2, which gives
     * 0, 0, 4 and (byte)0xD2.
     */
    static void putInt(byte[] array, int index, int value)
    {
        for(int i = 0; i < 4; i++)
            array[index + i] = (byte)(value >> 24 - 8 * i);
    }

    /**
     * Called by SmsController when an offer is paid: keeps what was bought.
     */
    void saveRecord()
    {
        // Offer 0 sets profile byte 5, which updateMap checks before any stage past 5. Offer 3
        // grants 4 revives, 1 life, all three ability bits (kick 1, wall pass 2, remote 4) and
        // level 5 in each of the three power levels.
        if(sms.targetKey == 0)
            profiles[slot][5] = 1;
        else if(sms.targetKey == 3)
        {
            // This is applied to the live player array, so it takes effect when offerClosed
            // resumes play.
            player[9] = 4;
            player[10] = 1;
            player[8] = 7;
            for(int i = 0; i < 3; i++)
                profiles[slot][2 + i] = 5;
            powerRows();
        }
        saveProfiles();
    }

    /**
     * Routes control after an offer closes. The map offer (0) returns to stage selection whether
     * it was paid or not. A paid revive offer (3) resumes play in place. An unpaid revive offer
     * leads to game over, and any other offer leads to the menu.
     */
    void offerClosed(int offer, boolean paid)
    {
        if(offer == 0)
        {
            enter(MAP);
            openMap();
            state[0] = 12;
        } else if(offer == 3 && paid)
        {
            // The screen is set directly instead of through enter(), because offer() also left
            // state untouched, so the play counters and board survive.
            screen = PLAY;
            state[2] = 4;
            player[13] = 0;
            player[5] = 0;
            // This gives 20 frames of invulnerability after the revive. The player's cell is not
            // reset.
            player[12] = 20;
            playStageMusic();
        } else if(offer == 3)
        {
            // Game over starts in result phase -1, where state[5] counts up to state[15] and
            // state[0] up to state[10] before a confirm is accepted.
            enter(GAME_OVER);
            state[9] = -1;
            state[10] = 5;
            state[15] = 6;
            state[17] = 11;
            playMusic(6);
        } else
            toMenu(2);
    }

    /**
     * Switches to the offer screen without enter(), so state[] keeps the values of the screen that
     * made the offer.
     */
    void offer(int kind)
    {
        int price = 0;
        try
        {
            // A price that does not parse is left at 0.
            price = Integer.parseInt(DataUtil.price);
        }
        catch(Exception exception) { }
        sms.start(kind, price);
        screen = OFFER;
    }

    // ---------------------------------------------------------------- menu

    void toMenu(int titleState)
    {
        // Title state 0 plays the intro, 1 the short transition and 2 opens the item list straight
        // away; updateMenu reads it from state[5].
        enter(MENU);
        state[5] = titleState;
        menuState[0] = 0;
        selection[0] = 0;
        canvas.releaseMapBuffers();
        playMusic(0);
    }

    /**
     * menuState[0] of 0 means the title or the main list; any other value is an open page that
     * updatePage handles.
     */
    void updateMenu()
    {
        state[1] = frame % 4;
        state[3] = frame / 4 % 2;
        // state[5] title phases: 0 counts state[0] up to 14 and waits for any key, 1 waits 8
        // frames in state[4], 2 takes menu input.
        if(menuState[0] == 0)
        {
            if(state[5] == 0)
            {
                if(state[0] < 14)
                    state[0]++;
                if(keys != 0)
                    state[5] = 1;
            } else if(state[5] == 1)
            {
                if(++state[4] > 7)
                    state[5] = 2;
            } else
            {
                // In a menu row, -1 marks an entry to skip, a positive value is a page number, and
                // any other entry acts by its position: 0 starts a game, 7 opens more games, and
                // the rest exit.
                byte[] items = DataUtil.menuItems[0][0];
                if(pressed(UP) || pressed(LEFT) || pressed(DOWN) || pressed(RIGHT))
                {
                    // Stepping by length - 1 moves back one place with wrapping: with 8 entries,
                    // Up from 0 gives 7. The row must contain at least one entry that is not -1
                    // for this loop to end.
                    int step = pressed(UP) || pressed(LEFT) ? items.length - 1 : 1;
                    do
                        selection[0] = (byte)((selection[0] + step) % items.length);
                    while(items[selection[0]] == -1);
                }
                if(confirmed())
                {
                    int target = items[selection[0]];
                    if(target > 0)
                        openPage(target);
                    else if(selection[0] == 0)
                    {
                        enter(SLOTS);
                        // The slot screen gets its preset value after enter() has cleared state.
                        state[8] = 1;
                    } else if(selection[0] == 7)
                        canvas.openMoreGames();
                    else
                        canvas.exitGame();
                }
            }
        } else if(!updatePage(0))
            menuState[0] = 0;
        // A confirm may have switched screens, and then this menu must not be drawn.
        if(screen == MENU)
        canvas.drawMenuScreen(titleImages, menuState, selection, settings, sprites, helpTexts, aboutTexts,
            highScores, digitImages, CHARSET, null, itemImages, HELP_FRAMES, ITEM_FRAMES);
    }

    void openPage(int page)
    {
        menuState[0] = (byte)page;
        menuState[1] = 0;
        selection[1] = 0;
        selection[2] = 0;
    }

    /**
     * Help, settings, high scores and about, for the main menu (mode 0) and the pause menu (mode
     * 1). Returns false when the page is left.
     */
    boolean updatePage(int mode)
    {
        // The right soft key leaves any page. Pages other than 1, 2 and 5 react to nothing else.
        if(pressed(SOFT_RIGHT))
            return false;
        // Up or Left pages back; Down, Right or Fire pages forward.
        int step = pressed(UP) || pressed(LEFT) ? -1 : pressed(DOWN) || pressed(RIGHT) || pressed(FIRE) ? 1 : 0;
        switch(menuState[0])
        {
        case 1:
            // The page index is clamped to 0 to (lines - 1) / linesPerPage. With 25 lines and 6
            // per page, that is pages 0 to 4.
            selection[1] = (byte)Math.max(0, Math.min(selection[1] + step, (helpTexts[0].length - 1) / DataUtil.helpPageLines[0][0]));
            break;
        case 5:
            selection[1] = (byte)Math.max(0, Math.min(selection[1] + step, (aboutTexts.length - 1) / DataUtil.aboutPageLines[0][0]));
            break;
        case 2:
            // Each settings row indexes settings[] directly, so row 0 is the music volume and row
            // 5 the key setting.
            byte[] rows = DataUtil.menuItems[mode][2];
            int row = selection[1];
            if(pressed(UP) || pressed(DOWN))
            {
                do
                    row = (row + (pressed(UP) ? rows.length - 1 : 1)) % rows.length;
                while(rows[row] == -1);
                selection[1] = (byte)row;
            } else if(pressed(LEFT) || pressed(RIGHT))
            {
                // Left and Right change the value by one within 0 and the row's level limit;
                // nothing is saved when the value is already at a limit.
                int value = Math.max(0, Math.min(settings[row] + (pressed(LEFT) ? -1 : 1), DataUtil.optionLevels[mode][2][row]));
                if(value != settings[row])
                {
                    settings[row] = (byte)value;
                    // Volume changes are heard at once, but only if some track has been started.
                    if(row == 0 && track >= 0)
                        music.restartWithVolume(value);
                    // The key setting is passed on to the input and, during a teaching stage, to
                    // the teaching progress.
                    if(row == 5)
                    {
                        input.setState((byte)value);
                        if(teach != null)
                            teach.setKind((byte)value);
                    }
                    saveSettings();
                }
            }
            break;
        }
        return true;
    }

    // ---------------------------------------------------------------- save slots

    void updateSlots()
    {
        // state[5] is the chosen slot (0 or 1). state[2] = 1 opens its sub-menu, where state[3]
        // picks 0 play, 1 reset or 2 back.
        state[4] = frame / 3 % 2;
        if(state[2] == 1)
        {
            if(state[0] < 3)
                state[0]++;
            // Adding 2 modulo 3 steps up with wrapping, so Up from 0 gives 2.
            if(pressed(UP) || pressed(DOWN))
                state[3] = (state[3] + (pressed(UP) ? 2 : 1)) % 3;
            // Back, or a confirm on row 2, closes the sub-menu. Because && binds tighter than ||,
            // the row check applies only to the confirm.
            if(pressed(SOFT_RIGHT) || confirmed() && state[3] == 2)
                state[2] = 0;
            else if(confirmed() && state[3] == 1)
            {
                profiles[state[5]] = newProfile();
                saveProfiles();
                state[2] = 0;
            } else if(confirmed())
            {
                // A new game always starts with 3 lives, 1 revive and zero scores.
                slot = state[5];
                score = 0;
                itemScore = 0;
                lives = 3;
                revives = 1;
                // A profile with no stage cleared goes through the story intro at map phase 0; any
                // other starts at phase 8, which skips it.
                boolean story = profiles[slot][0] == 0;
                enter(MAP);
                openMap();
                state[0] = story ? 0 : 8;
                playMusic(1);
            }
        } else if(pressed(SOFT_RIGHT))
            toMenu(2);
        else if(pressed(UP) || pressed(DOWN))
            state[5] ^= 1;
        else if(confirmed())
        {
            state[2] = 1;
            state[3] = 0;
            state[0] = 0;
        }
        if(screen == SLOTS)
        {
            // The power rows for both slots are rebuilt each frame from the profile bytes.
            byte[][][] rows = {powerRows(profiles[0]), powerRows(profiles[1])};
            canvas.drawSaveSlots(settings, sprites, profiles, itemImages, ITEM_FRAMES, playerImages, PLAYER_FRAMES,
                ZERO_BOUNDS, rows);
        }
    }

    /**
     * Profile bytes: [0] highest stage cleared, [1] card count (recomputed by openMap), [2] to [4]
     * the speed, flame power and bomb count levels (1 to 5), [5] the unlock bought through offer
     * 0, [6] to [15] one card flag per card stage.
     */
    static byte[] newProfile()
    {
        return new byte[] {0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    /** The three power rows of a profile: frame, last filled box, last box. */
    static byte[][] powerRows(byte[] profile)
    {
        // A level of n fills boxes 0 to n-1, so level 1 gives a last filled box of 0 and level 5
        // gives 4, out of five boxes.
        byte[][] rows = new byte[3][];
        for(int i = 0; i < 3; i++)
            rows[i] = new byte[] {0, (byte)(profile[2 + i] - 1), 4};
        return rows;
    }

    void powerRows()
    {
        // Copies into the rows powerLevels already holds instead of replacing them.
        byte[][] rows = powerRows(profiles[slot]);
        for(int i = 0; i < 3; i++)
            System.arraycopy(rows[i], 0, powerLevels[i], 0, 3);
    }

    // ---------------------------------------------------------------- story and map

    static final short[][] ZERO_BOUNDS = {{0, 0, 0, 0, 0, 0, 0, 0}};
    static final short[][] MAP_BOUNDS = {{0, 0, 0, -20, 0, 0, 15, 5}};
    /**
     * mapGrid holds 6 rows of 16 cells; -128 is an empty cell, and a node is positive when cleared
     * and negative when not.
     */
    byte[][] mapGrid = new byte[6][16];
    byte[][] mapPlace = new byte[2][2];
    /**
     * cardRow[i] is -1 when the profile holds card i and 0 when it does not.
     */
    byte[] cardRow = new byte[10];
    short[][] layerX;
    static final short[][] LAYERS = {
        {0, 1, 0, 80}, {1, 1, 0, 120}, {2, 1, 0, 130}, {3, 1, 0, 140}, {4, 1, 24, 150}, {5, 1, 0, 160}
    };

    /**
     * Builds the map for the current slot: the card row and card count, the stage nodes, the links
     * between bands and the start stage. It also resets the scroll of the scene layers.
     */
    void openMap()
    {
        byte[] profile = profiles[slot];
        profile[1] = 0;
        // profile[1] is recounted by subtracting the -1 entries; three cards held give 3.
        for(int i = 0; i < 10; i++)
        {
            cardRow[i] = (byte)-profile[6 + i];
            profile[1] -= cardRow[i];
        }
        for(int r = 0; r < 6; r++)
            for(int c = 0; c < 16; c++)
                mapGrid[r][c] = -128;
        for(int n = 1; n <= 41; n++)
        {
            if(n == 41 && profile[1] < 10)
                break;
            // A card stage shows as 40 + n (stage 7 gives 47), the hidden stage as 81, and any
            // other stage as n.
            int value = STAGES[n - 1][5] == 1 ? 40 + n : n == 41 ? 81 : n;
            mapGrid[NODE_PLACES[n][1]][NODE_PLACES[n][0]] = (byte)(n <= profile[0] ? value : -value);
        }
        // These cells join the end of one band to the start of the next: (14, 0) to (14, 2), and
        // (0, 2) to (0, 4).
        mapGrid[1][14] = 0;
        mapGrid[3][0] = 0;
        // With all 10 cards, the two cells between stage 40 and the hidden stage are opened.
        if(profile[1] >= 10)
            mapGrid[4][10] = mapGrid[4][11] = 0;
        // The cursor starts on the first uncleared stage, capped at 40. It moves to the hidden
        // stage once 40 is cleared and all 10 cards are held.
        stage = Math.min(profile[0] + 1, 40);
        if(profile[1] >= 10 && profile[0] >= 40)
            stage = 41;
        placeOnMap();
        layerX = new short[LAYERS.length][2];
    }

    void placeOnMap()
    {
        // mapPlace[1] holds the cursor's (column, row) taken from NODE_PLACES.
        mapPlace[1][0] = NODE_PLACES[stage][0];
        mapPlace[1][1] = NODE_PLACES[stage][1];
    }

    /** Whether a stage can be entered from the map by this profile. */
    boolean open(int number)
    {
        // With 12 stages cleared, stages 1 to 13 can be entered; stage 41 needs 10 cards.
        return number >= 1 && (number <= Math.min(profiles[slot][0] + 1, 40) || number == 41 && profiles[slot][1] >= 10);
    }

    /** Scrolls the scene layers left, each by its depth, wrapping at low by the 48 pixel repeat. */
    void scrollScene(int low)
    {
        // Layer i moves i + 1 pixels a frame. With low = -48, layer 0 counts 0, -1, ... -48 and
        // then jumps back to 0.
        for(int i = 0; i < layerX.length; i++)
        {
            // The layer positions are shorts; only index 1 of each layer is changed.
            layerX[i][1] -= i + 1;
            if(layerX[i][1] <= low)
                layerX[i][1] += 48;
        }
        state[1] = 3;
        state[6] = 1;
        state[7] = frame % 2;
    }

    /**
     * state[0] runs the map phases: 0 to 3 count, 4 waits on intro pages, 5 to 11 count, 12 is
     * stage selection, 13 to 15 count, and 16 acts on the choice. Only phases below 8 scroll the
     * scene.
     */
    void updateMap()
    {
        state[8] = frame / 3 % 2;
        if(state[0] < 8)
            scrollScene(-48);
        else
        {
            state[1] = 1;
            state[6] = 0;
            state[7] = 0;
        }
        // Each Fire press shows another page. With 5 lines a page and 12 intro lines, the third
        // press (15 >= 12) ends the intro.
        if(state[0] == 4)
        {
            if(pressed(FIRE))
                if(++state[4] * DataUtil.hintPageLines[0][0] >= beginTexts.length)
                    state[0]++;
        } else if(state[0] == 12)
        {
            // In selection, state[2] is 1 or 2, and 3 - state[2] toggles between them. The right
            // soft key forces 2 and leaves, which at phase 16 returns to the menu.
            if(state[2] == 0)
                state[2] = 1;
            // Left and Right move the cursor only onto stages open() allows.
            if(pressed(UP) || pressed(DOWN))
                state[2] = 3 - state[2];
            int next = stage + (pressed(LEFT) ? -1 : pressed(RIGHT) ? 1 : 0);
            if(next != stage && open(next))
            {
                stage = next;
                placeOnMap();
            }
            if(pressed(SOFT_RIGHT))
                state[2] = 2;
            if(confirmed() || pressed(SOFT_RIGHT))
                state[0]++;
        } else if(state[0] == 16)
        {
            // From stage 6 on, a profile without the unlock byte is sent to offer 0 instead of the
            // stage.
            if(state[2] == 2)
                toMenu(2);
            else if(stage > 5 && profiles[slot][5] == 0)
                offer(0);
            else
            {
                buildStage();
                enter(STAGE_LOAD);
                state[10] = 4;
            }
            // The screen has changed at this point, so the map is not drawn.
            return;
        } else
            state[0]++;
        canvas.drawStoryAndMap(sprites, 48, layerX, LAYERS, sceneImages, beginTexts, nodeImages, mapGrid, mapPlace,
            MAP_BOUNDS, playerImages, PLAYER_FRAMES, itemImages, ITEM_FRAMES, cardRow, settings, (byte)slot, profiles);
    }

    // ---------------------------------------------------------------- play: the board

    static final byte[][] LAYER_INFO = {{0, 0, COLS, ROWS, 16, 16}, {0, 0, COLS, ROWS, 16, 16}};
    // per tile: kind, image set, image, transform
    static final byte[][] TILE_DEFS = {{0, 0, 0, 0}, {0, 0, 1, 0, 1, 0, 2, 0}};
    // enemy kinds: speed, points in tens, chases the player
    static final byte[][] ENEMY_DEFS = {{2, 10, 0}, {2, 20, 1}, {4, 40, 0}, {4, 80, 1}};
    /**
     * Indexed by an enemy's byte 6: kind * 2 is its moving frames and kind * 2 + 1 its dying
     * frame.
     */
    static final byte[][] ENEMY_FRAMES = {{0, 0}, {1}, {2, 2}, {3}, {4, 4}, {5}, {6, 6}, {7}};
    /**
     * Indexed by bomb kind: 0 normal, 1 remote, and 12 or 13 for the two bosses. A boss row is
     * then indexed by its state in byte 6, and state 2 has six frames to match the counter that
     * stops at 5.
     */
    static final byte[][][] BOMB_FRAMES = {
        {{0, 1}}, {{0, 1}}, null, null, null, null, null, null, null, null, null, null,
        {{2}, {2}, {3, 3, 3, 3, 3, 3}, {3}}, {{4}, {4}, {5, 5, 5, 5, 5, 5}, {5}}
    };
    static final byte[] FLAME_FRAMES = {3, 4};
    static final byte[][] ITEM_FRAMES = {{0}, {1}, {2}, {3}, {4}, {5}, {6}, {7}, {7, 8}};
    static final byte[] HELP_FRAMES = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Direction d and pose a give image a * 4 + d; direction 2 and pose 1 give image 6.
     */
    static final byte[][][] PLAYER_FRAMES = new byte[4][7][];
    static final int[] PORTRAITS = {0, 1};
    /**
     * Index 12 and 13 get the board size from buildStage and are reset to 0 after each drawn play
     * frame.
     */
    static final short[][] PLAY_BOUNDS = new short[2][14];

    static
    {
        for(int d = 0; d < 4; d++)
            for(int a = 0; a < 7; a++)
                PLAYER_FRAMES[d][a] = new byte[] {(byte)(a * 4 + d), (byte)(a * 4 + d)};
        PLAY_BOUNDS[0][3] = PLAY_BOUNDS[1][3] = PLAY_BOUNDS[0][9] = 12;
        PLAY_BOUNDS[0][6] = COLS;
        PLAY_BOUNDS[0][7] = ROWS;
    }

    /**
     * Layer 0 is all floor (0). In layer 1, 0 is a hard wall, 1 a soft wall and -1 open ground.
     */
    byte[][] tileMaps = new byte[2][COLS * ROWS];
    /**
     * The item kind hidden under each soft wall, or -1 where there is none.
     */
    byte[] hidden = new byte[COLS * ROWS];
    /**
     * Enemy bytes: kind, column, row, x and y offsets (centred at 8 and 16), dying flag, frame
     * set, direction, ..., animation frame, death countdown.
     */
    ByteList enemies = new ByteList();
    /**
     * Bomb bytes: kind, column, row, offsets, boss state, animation, fuse or boss hit points,
     * flame power or boss timer, then the kick direction (or boss direction), which is -1 when
     * still.
     */
    ByteList bombs = new ByteList();
    /**
     * Item bytes start with kind, column and row; breakWall adds them when a wall hiding an item
     * breaks.
     */
    ByteList items = new ByteList();
    ByteList changedTiles = new ByteList();
    IntList effects = new IntList();
    /**
     * Per cell: [0] frames left, [1] column, [2] row, [3] type (0 none, 1 fire, 3 water), [4]
     * animation. Only types 1 and 2 burn.
     */
    int[][] flames = new int[COLS * ROWS][6];
    /**
     * Debris per cell: [2] frames shown, [3] and [4] the cell, [5] 1 while active (4 frames).
     */
    int[][] debris = new int[COLS * ROWS][6];
    /**
     * Player bytes: [0] and [1] cell, [2] and [3] offsets, [4] facing, [5] pose, [6] animation,
     * [8] ability bits, [9] revives, [10] lives, [11] blink, [12] invulnerable frames, [13] death
     * countdown (negative after a time-out), [21..24] score, [25..28] item score.
     */
    byte[] player = new byte[29];
    /**
     * [0] kind, [1] frames left on a timed stage, [2] boss sub, [4] sub less one, floored at 0.
     */
    int[] stageInfo = new int[5];
    byte[][] powerLevels = new byte[3][3];
    byte[] teachIcon = new byte[2];
    int[][] drawOrder = new int[0][];
    TeachProgress teach;
    String[] dialog;
    int deaths, stageEnemyScore, stageItemScore, cardTaken;

    /** Sets up the board, the player and the enemies of the current stage. */
    void buildStage()
    {
        // Builds the current stage from its STAGES row. Seeding the random generator with the
        // stage number makes the same stage give the same walls, items and enemy places each time
        // it is built.
        byte[] row = STAGES[stage - 1];
        java.util.Random random = new java.util.Random(stage);
        stageInfo[0] = row[0];
        // Stage 5's 18 gives 1800 frames, counted down once per play frame.
        stageInfo[1] = row[2] * 100;
        stageInfo[2] = row[1];
        stageInfo[4] = Math.max(0, row[1] - 1);
        enemies.clear();
        bombs.clear();
        items.clear();
        changedTiles.clear();
        effects.clear();
        for(int i = 0; i < COLS * ROWS; i++)
        {
            int c = i % COLS, r = i / COLS;
            flames[i][3] = 0;
            debris[i][5] = 0;
            hidden[i] = -1;
            tileMaps[0][i] = 0;
            // The border and every cell with both coordinates even are hard walls. Elsewhere a
            // soft wall appears with a chance of 4 in 10, except where c + r <= 3, which keeps
            // (1,1), (2,1) and (1,2) open around the player's start.
            tileMaps[1][i] = (byte)(c == 0 || r == 0 || c == COLS - 1 || r == ROWS - 1 || c % 2 == 0 && r % 2 == 0 ? 0
                : c + r > 3 && random.nextInt(10) < 4 ? 1 : -1);
        }
        // the power items, then a life and the card, under soft walls
        int[] drops = {0, 1, 2, random.nextInt(3) + 3, 6, row[5] == 1 ? 7 : 1};
        // Each drop takes up to 200 tries for a soft wall that hides nothing yet; if every try
        // fails, that drop is left out.
        for(int k = 0; k < drops.length; k++)
            for(int tries = 0; tries < 200; tries++)
            {
                int i = random.nextInt(COLS * ROWS);
                if(tileMaps[1][i] == 1 && hidden[i] == -1)
                {
                    hidden[i] = (byte)drops[k];
                    break;
                }
            }
        // Enemies appear only on open cells with c + r > 6, away from the start. Kinds cycle from
        // 0 up to the row's highest kind, so highest kind 1 gives 0, 1, 0, 1 and so on.
        for(int k = 0; k < row[3]; k++)
            for(int tries = 0; tries < 200; tries++)
            {
                int i = random.nextInt(COLS * ROWS);
                if(tileMaps[1][i] == -1 && i % COLS + i / COLS > 6 && enemyAt(i % COLS, i / COLS) == null)
                {
                    // If every try fails, the enemy is left out, so fewer than row[3] may appear.
                    addEnemy(k % (row[4] + 1), i % COLS, i / COLS);
                    break;
                }
            }
        // A boss stage puts the boss at (11, 7) in the bomb list with kind 11 + sub, 5 hit points
        // and no direction, and clears any wall in that cell.
        if(row[1] > 0)
        {
            int c = COLS - 4, r = ROWS - 4;
            tileMaps[1][r * COLS + c] = -1;
            // Byte 9 is the boss timer; updateBoss counts it down in its hurt and dying states.
            bombs.add(new byte[] {(byte)(11 + row[1]), (byte)c, (byte)r, 8, 16, 0, 0, 0, 5, 0, -1, 0});
            dialog = DataUtil.loadStrings("0bossdie" + (row[1] - 1));
        }
        // Only the teaching stage (kind 2) gets teaching progress; a null here is what later code
        // checks to tell a normal stage.
        teach = row[0] == 2 ? new TeachProgress(23, settings[5], (byte)0) : null;
        powerRows();
        deaths = 0;
        stageEnemyScore = 0;
        stageItemScore = 0;
        cardTaken = 0;
        // The three ability bits last one stage. Revives, lives and both scores carry over in the
        // fields and are written back by showResults.
        player[8] = 0;
        player[9] = (byte)revives;
        player[10] = (byte)lives;
        putInt(player, 21, score);
        putInt(player, 25, itemScore);
        restartPlayer();
        PLAY_BOUNDS[0][12] = PLAY_BOUNDS[1][12] = COLS;
        PLAY_BOUNDS[0][13] = PLAY_BOUNDS[1][13] = ROWS;
    }

    void addEnemy(int kind, int c, int r)
    {
        // A new enemy is centred in its cell, starts with its kind's moving frames, and faces down
        // (direction 1).
        enemies.add(new byte[] {(byte)kind, (byte)c, (byte)r, 8, 16, 0, (byte)(kind * 2), 1, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 1});
    }

    void restartPlayer()
    {
        // Returns the player to cell (1, 1), centred, facing down.
        player[0] = 1;
        player[1] = 1;
        player[2] = 8;
        player[3] = 16;
        player[4] = 1;
        player[5] = 0;
        player[6] = 0;
        // 20 frames of invulnerability; burnAll and kill both check this counter.
        player[12] = 20;
        player[13] = 0;
    }

    int wall(int c, int r)
    {
        // Any cell off the board counts as hard wall, so moves and flames stop at the edge.
        if(c < 0 || r < 0 || c >= COLS || r >= ROWS)
            return 0;
        return tileMaps[1][r * COLS + c];
    }

    byte[] bombAt(int c, int r)
    {
        for(int i = 0; i < bombs.count(); i++)
        {
            byte[] b = bombs.get(i);
            // Only kinds 0 and 1 count, so the boss never blocks movement or placement as a bomb
            // would.
            if(b[0] <= 1 && cell(b, 1, 0) == c && cell(b, 1, 1) == r)
                return b;
        }
        return null;
    }

    byte[] enemyAt(int c, int r)
    {
        for(int i = 0; i < enemies.count(); i++)
        {
            byte[] e = enemies.get(i);
            if(e[5] == 0 && cell(e, 1, 0) == c && cell(e, 1, 1) == r)
                return e;
        }
        return null;
    }

    /** The cell a mover stands in, axis 0 column or 1 row, rounded by its pixel offset. */
    static int cell(byte[] a, int base, int axis)
    {
        // The offset is measured from the cell centre (8 across, 16 down), and half a cell or more
        // rounds into the next cell. Column 3 with x offset 16 (8 from centre) reads as column 4;
        // offset 0 reads as column 2.
        int offset = a[base + 2 + axis] - (axis == 0 ? 8 : 16);
        return a[base + axis] + (offset >= 8 ? 1 : offset <= -8 ? -1 : 0);
    }

    boolean free(int c, int r, boolean pass)
    {
        // A cell is passable when open, or when a soft wall and pass is set, and holds no bomb.
        int w = wall(c, r);
        return (w == -1 || w == 1 && pass) && bombAt(c, r) == null;
    }

    /**
     * Moves a mover (column, row, x and y offsets from base) one frame toward dir, cell to cell:
     * between cells it can only go on or turn back. Returns the direction it moved in, or -1.
     */
    int move(byte[] a, int base, int dir, int speed, boolean pass)
    {
        // At the centre, a move needs a free target cell. Between cells, no direction or a
        // perpendicular one (dot product 0) keeps going the way the offset points, while the
        // opposite direction turns back.
        int ox = a[base + 2] - 8, oy = a[base + 3] - 16;
        if(ox == 0 && oy == 0)
        {
            if(dir < 0 || !free(a[base] + DX[dir], a[base + 1] + DY[dir], pass))
                return -1;
        } else if(dir < 0 || DX[dir] * ox + DY[dir] * oy == 0)
            dir = ox < 0 ? 2 : ox > 0 ? 3 : oy < 0 ? 0 : 1;
        // Moving back past the centre snaps to it: offset 2 moving left at speed 4 would give -2,
        // so it becomes 0.
        int nx = ox + DX[dir] * speed, ny = oy + DY[dir] * speed;
        if(ox * nx < 0 || oy * ny < 0)
            nx = ny = 0;
        // A full cell of travel moves the mover into the next cell and recentres it. Offset 14
        // moving right at speed 2 reaches 16, so the column goes up by one and the offset becomes
        // 0.
        if(nx >= 16 || nx <= -16 || ny >= 16 || ny <= -16)
        {
            a[base] += DX[dir];
            a[base + 1] += DY[dir];
            nx = ny = 0;
        }
        a[base + 2] = (byte)(8 + nx);
        a[base + 3] = (byte)(16 + ny);
        return dir;
    }

    // ---------------------------------------------------------------- play: the frame

    void updatePlay()
    {
        // Overlay 1 is the pause menu and overlay 2 closes on the right soft key. state[2] counts
        // 0 to 4 before play, stays at 4 during play, and after a clear runs from 5 past 8, four
        // frames, before the results.
        if(overlay == 1)
            updatePause();
        else if(overlay == 2)
        {
            if(pressed(SOFT_RIGHT))
                overlay = 0;
        } else if(state[2] < 4)
            state[2]++;
        else if(state[2] > 4)
        {
            // playFrame sets state[2] to 5 on a clear, so the results come four frames later.
            if(++state[2] > 8)
                showResults();
        } else if(state[3] == 1)
            updateDialog();
        else if(pressed(SOFT_RIGHT))
        {
            overlay = 1;
            state[0] = 0;
            menuState[0] = 0;
            selection[0] = 0;
        } else if(pressed(SOFT_LEFT))
            overlay = 2;
        else
            playFrame();
        // The results, a menu return or an offer may have replaced the screen.
        if(screen != PLAY)
            return;
        sortDrawOrder();
        canvas.drawPlay(LAYER_INFO, TILE_DEFS, tileMaps, PLAY_BOUNDS, tileImages, sprites, menuState, selection,
            settings, sprites, (byte)overlay, helpTexts, player, playerImages, PLAYER_FRAMES, enemies, enemyImages,
            ENEMY_FRAMES, digitImages, bombs, bombImages, effectImages, BOMB_FRAMES, null, null, null, items,
            ITEM_FRAMES, itemImages, debris, flames, objectImages, FLAME_FRAMES, effects, null, null, null, null, null,
            stageInfo, dialog, PORTRAITS, null, drawOrder, teach, teachIcon, changedTiles, powerLevels, stageTexts,
            HELP_FRAMES, stage);
        // Each broken wall is passed to the view in exactly one frame.
        changedTiles.clear();
        PLAY_BOUNDS[0][12] = PLAY_BOUNDS[1][12] = 0;
        PLAY_BOUNDS[0][13] = PLAY_BOUNDS[1][13] = 0;
    }

    void updatePause()
    {
        if(menuState[0] != 0)
        {
            // An open page takes all input until it is left.
            if(!updatePage(1))
                menuState[0] = 0;
            return;
        }
        if(state[0] < 3)
            state[0]++;
        byte[] rows = DataUtil.menuItems[1][0];
        if(pressed(UP) || pressed(DOWN))
            do
                selection[0] = (byte)((selection[0] + (pressed(UP) ? rows.length - 1 : 1)) % rows.length);
            while(rows[selection[0]] == -1);
        // Entry 0 resumes the game. Other entries open their page, or quit to the menu when they
        // hold no page.
        if(pressed(SOFT_RIGHT) || confirmed() && selection[0] == 0)
            overlay = 0;
        else if(confirmed())
        {
            if(rows[selection[0]] > 0)
                openPage(rows[selection[0]]);
            else
            {
                overlay = 0;
                toMenu(2);
            }
        }
    }

    void playFrame()
    {
        // While teaching, the teaching progress takes the keys at steps 1 to 11, and at other
        // steps Fire advances it. That Fire press is then not used to drop a bomb.
        boolean teaching = teach != null && !teach.isFinished();
        boolean fireUsed = false;
        if(teaching)
        {
            int step = teach.getStep();
            if(step >= 1 && step <= 11)
                teach.handleKeys(new int[] {keys, held});
            else if(pressed(FIRE))
            {
                teach.advance();
                fireUsed = true;
            }
            // Steps 14 to 21 select teaching icons 0 to 7.
            if(teach.getStep() >= 14 && teach.getStep() < 22)
                teachIcon[0] = (byte)(teach.getStep() - 14);
        }
        // A dying player does not move or act until dying() finishes.
        if(player[13] != 0)
            dying();
        else
            movePlayer(fireUsed);
        // This runs backwards because a bomb can remove itself while the loop is on it. A bomb
        // whose fuse a flame set to 1 bursts in this loop if its index is lower, otherwise in the
        // next frame.
        for(int i = bombs.count() - 1; i >= 0; i--)
            updateBomb(bombs.get(i));
        for(int i = 0; i < COLS * ROWS; i++)
        {
            if(flames[i][3] > 0 && --flames[i][0] <= 0)
                flames[i][3] = 0;
            flames[i][4] = frame % 2;
            // Debris shows for 4 frames after a wall breaks.
            if(debris[i][5] == 1 && ++debris[i][2] >= 4)
                debris[i][5] = 0;
        }
        // Enemies stay still during the teaching stage.
        if(!teaching)
            for(int i = enemies.count() - 1; i >= 0; i--)
                updateEnemy(i);
        burnAll();
        // The timer runs only while the player is alive. Running out resets it and costs a life,
        // since a time-out never uses a revive.
        if(stageInfo[0] == 1 && !teaching && player[13] == 0 && --stageInfo[1] <= 0)
        {
            stageInfo[1] = STAGES[stage - 1][2] * 100;
            kill(true);
        }
        // The stage is clear once no enemy or boss remains and no boss dialog is showing.
        if(enemies.count() == 0 && boss() == null && !teaching && player[13] == 0 && state[3] == 0)
        {
            state[2] = 5;
            playMusic(5);
        }
    }

    void movePlayer(boolean fireUsed)
    {
        // Invulnerability counts down, and the player blinks on odd frames while it lasts.
        if(player[12] > 0)
            player[12]--;
        player[11] = (byte)(player[12] > 0 && frame % 2 == 1 ? 1 : 0);
        // A negative value means no direction; then the player keeps facing its last direction.
        int dir = input.findLowestCounter();
        if(dir >= 0)
            player[4] = (byte)dir;
        int c = player[0], r = player[1];
        // With the kick bit, a still bomb in the cell ahead is given the player's direction when
        // the player is centred.
        if(dir >= 0 && player[2] == 8 && player[3] == 16 && (player[8] & 1) != 0)
        {
            byte[] b = bombAt(c + DX[dir], r + DY[dir]);
            if(b != null && b[10] < 0)
                b[10] = (byte)dir;
        }
        // Speed is 2 plus the speed level, so level 1 gives 3 pixels a frame; ability bit 2 lets
        // the player pass soft walls.
        int moved = move(player, 0, dir, 2 + profiles[slot][2], (player[8] & 2) != 0);
        player[5] = (byte)(moved >= 0 ? 1 : 0);
        player[6] = (byte)(moved >= 0 ? frame % 2 : 0);
        c = cell(player, 0, 0);
        r = cell(player, 0, 1);
        // A bomb goes down only on open floor in the player's rounded cell, when no bomb is there
        // and fewer than the bomb level are on the board. It gets a 30-frame fuse and the power
        // level as its flame power. With the remote bit it is kind 1, which only the remote key
        // sets off.
        if(pressed(FIRE) && !fireUsed && countBombs() < profiles[slot][4] && bombAt(c, r) == null && wall(c, r) == -1)
            bombs.add(new byte[] {(byte)((player[8] & 4) != 0 ? 1 : 0), (byte)c, (byte)r, 8, 16, 0, 0, 0, 30,
                profiles[slot][3], -1, 0});
        // Water removes the bomb in the facing cell without a burst and leaves a 3-frame water
        // flame (type 3), which burns nothing.
        if(pressed(WATER))
        {
            byte[] b = bombAt(c + DX[player[4]], r + DY[player[4]]);
            if(b != null)
            {
                bombs.removeAt(indexOf(b));
                // The bomb is already out of the list, so its column and row are read from the
                // removed entry.
                int i = b[2] * COLS + b[1];
                flames[i] = new int[] {3, b[1], b[2], 3, 0, b[2]};
                player[5] = 3;
            }
        }
        // Setting every player bomb's fuse to 1 makes them burst in this frame's bomb loop, which
        // runs after this method.
        if(pressed(REMOTE) && (player[8] & 4) != 0)
            for(int i = 0; i < bombs.count(); i++)
                if(bombs.get(i)[0] <= 1)
                    bombs.get(i)[8] = 1;
        // The loop runs backwards because a taken item is removed during it.
        for(int i = items.count() - 1; i >= 0; i--)
        {
            byte[] item = items.get(i);
            if(item[1] == c && item[2] == r)
            {
                take(item[0]);
                items.removeAt(i);
            }
        }
        // Touching a live enemy or the boss kills the player; a dying boss (state 3) is harmless.
        byte[] e = enemyAt(c, r);
        byte[] b = boss();
        // kill() itself ignores the contact while the player is invulnerable.
        if(e != null || b != null && b[6] != 3 && cell(b, 1, 0) == c && cell(b, 1, 1) == r)
            kill(false);
    }

    int countBombs()
    {
        int n = 0;
        for(int i = 0; i < bombs.count(); i++)
            if(bombs.get(i)[0] <= 1)
                n++;
        return n;
    }

    int indexOf(byte[] entry)
    {
        for(int i = 0; i < bombs.count(); i++)
            if(bombs.get(i) == entry)
                return i;
        return -1;
    }

    /** Item effects: 0 speed, 1 power, 2 bomb count, 3 kick, 4 wall pass, 5 remote, 6 life, 7 card. */
    void take(int kind)
    {
        // Levels stop at 5. Kinds 3, 4 and 5 set ability bits 1, 2 and 4, so kind 4 gives wall
        // pass (2).
        if(kind < 3)
            profiles[slot][2 + kind] = (byte)Math.min(5, profiles[slot][2 + kind] + 1);
        else if(kind < 6)
            player[8] |= 1 << kind - 3;
        else if(kind == 6)
            player[10]++;
        else
            cardTaken = 1;
        powerRows();
        stageItemScore += 50;
        // Every item adds 50 to the stage item score and to the player's running item score.
        putInt(player, 25, DataUtil.readInt(player, 25) + 50);
    }

    void updateBomb(byte[] b)
    {
        // Boss entries share this list but use their own update.
        if(b[0] >= 12)
        {
            updateBoss(b);
            return;
        }
        b[7] = (byte)(frame / 2 % 2);
        // A kicked bomb stops at a cell centre when the next cell is blocked or holds an enemy;
        // otherwise it slides 4 pixels a frame.
        if(b[10] >= 0)
        {
            int c = cell(b, 1, 0), r = cell(b, 1, 1);
            // This check runs only at the centre; between cells the slide goes on.
            if(b[3] == 8 && b[4] == 16 && (!free(c + DX[b[10]], r + DY[b[10]], false)
                || enemyAt(c + DX[b[10]], r + DY[b[10]]) != null))
                b[10] = -1;
            else
                move(b, 1, b[10], 4, false);
        }
        // The fuse also runs while the bomb slides, and the burst uses the cell stored in bytes 1
        // and 2.
        if(--b[8] <= 0)
            burst(b);
    }

    /** Bursts a bomb: flames in four directions as far as its power, stopped by walls. */
    void burst(byte[] b)
    {
        // A bomb already removed, for example by water, is not burst a second time.
        int index = indexOf(b);
        if(index < 0)
            return;
        bombs.removeAt(index);
        int c = b[1], r = b[2];
        flame(c, r, 1);
        // Flames reach up to power cells each way. A hard wall stops them before its cell, and a
        // soft wall takes a flame, breaks and stops them. Power 2 at (3, 3) going right, with open
        // ground at (4, 3) and a soft wall at (5, 3), flames both cells and breaks the wall.
        for(int d = 0; d < 4; d++)
            for(int k = 1; k <= b[9]; k++)
            {
                int x = c + DX[d] * k, y = r + DY[d] * k;
                int w = wall(x, y);
                // A hard wall, or the board edge through wall(), ends this direction.
                if(w == 0)
                    break;
                flame(x, y, 1);
                if(w == 1)
                {
                    breakWall(x, y);
                    break;
                }
                byte[] other = bombAt(x, y);
                // Bombs the flames reach get a fuse of 1, so they chain.
                if(other != null && other[8] > 1)
                    other[8] = 1;
            }
    }

    void flame(int c, int r, int type)
    {
        int[] f = flames[r * COLS + c];
        // A flame lasts 5 frames and replaces whatever flame the cell held.
        f[0] = 5;
        f[1] = c;
        f[2] = r;
        f[3] = type;
        f[5] = r;
    }

    void breakWall(int c, int r)
    {
        int i = r * COLS + c;
        tileMaps[1][i] = -1;
        changedTiles.add(new byte[] {(byte)c, (byte)r, 0});
        debris[i] = new int[] {0, 0, 0, c, r, 1};
        // A hidden item appears as the wall breaks and is cleared from hidden so it cannot drop
        // twice.
        if(hidden[i] >= 0)
            items.add(new byte[] {hidden[i], (byte)c, (byte)r, 0, 0, 1});
        hidden[i] = -1;
    }

    /** Flames kill enemies and the player in their cells and hit the boss. */
    void burnAll()
    {
        // Enemies, the boss and the player are each checked against the burning cells.
        for(int i = enemies.count() - 1; i >= 0; i--)
        {
            byte[] e = enemies.get(i);
            if(e[5] == 0 && burning(cell(e, 1, 0), cell(e, 1, 1)))
            {
                e[5] = 1;
                // Switches the enemy to its dying frame and starts an 8-frame countdown before
                // updateEnemy removes it.
                e[6] = (byte)(e[0] * 2 + 1);
                e[9] = 0;
                e[10] = 8;
                // Enemy points are listed in tens, so kind 2's 40 gives 400.
                int points = ENEMY_DEFS[e[0]][1] * 10;
                stageEnemyScore += points;
                putInt(player, 21, DataUtil.readInt(player, 21) + points);
            }
        }
        byte[] b = boss();
        // The boss can be hit only in states 0 and 1, so the flame of one burst hits it once.
        if(b != null && b[6] < 2 && burning(cell(b, 1, 0), cell(b, 1, 1)))
        {
            // With 5 hit points, four hits give the 6-frame hurt state and the fifth starts the
            // 10-frame dying state.
            b[6] = (byte)(--b[8] > 0 ? 2 : 3);
            b[9] = (byte)(b[6] == 2 ? 6 : 10);
            b[7] = 0;
        }
        // The player burns only when alive and not invulnerable.
        if(player[13] == 0 && player[12] == 0 && burning(cell(player, 0, 0), cell(player, 0, 1)))
            kill(false);
    }

    boolean burning(int c, int r)
    {
        // Flames of type 3 (water) do not burn.
        return c >= 0 && r >= 0 && c < COLS && r < ROWS && flames[r * COLS + c][3] > 0 && flames[r * COLS + c][3] < 3;
    }

    void updateEnemy(int index)
    {
        byte[] e = enemies.get(index);
        // Animation frames are taken from the enemy's current frame set.
        e[9] = (byte)(frame / 2 % ENEMY_FRAMES[e[6]].length);
        if(e[5] == 1)
        {
            // Removal is safe here because playFrame walks the enemy list backwards.
            if(--e[10] <= 0)
                enemies.removeAt(index);
            return;
        }
        // settings[1] is added to every enemy's speed.
        int speed = ENEMY_DEFS[e[0]][0] + settings[1];
        // Directions are chosen only at cell centres; between cells move() carries the enemy on.
        if(e[3] == 8 && e[4] == 16)
            e[7] = (byte)chooseDirection(e[1], e[2], e[7], ENEMY_DEFS[e[0]][2] == 1);
        move(e, 1, e[7], speed, false);
    }

    /**
     * At a cell centre: chasers take the first step of MazeSolver's path to the player, the
     * others keep on and turn at random where they must.
     */
    int chooseDirection(int c, int r, int dir, boolean chase)
    {
        // Chasers build a fresh grid each call, where any wall or bomb cell is 0 and open ground
        // is -1. They take MazeSolver's first path entry less one as the direction, unless the
        // solve returns a negative.
        if(chase && (c != player[0] || r != player[1]))
        {
            byte[][][] terrain = new byte[ROWS][COLS][1];
            for(int i = 0; i < COLS * ROWS; i++)
                terrain[i / COLS][i % COLS][0] = (byte)(tileMaps[1][i] >= 0 ? 0 : bombAt(i % COLS, i / COLS) != null ? 0 : -1);
            byte[] path = new byte[24];
            if(MazeSolver.solve((byte)c, (byte)r, player[0], player[1], terrain, path, (byte)1, (byte)1, new byte[] {0}) >= 0)
                return path[0] - 1;
        }
        // Otherwise an enemy keeps a free direction 3 times in 4 and turns only on the fourth.
        if(dir >= 0 && dir < 4 && free(c + DX[dir], r + DY[dir], false) && DataUtil.nextRandomAbs() % 4 != 0)
            return dir;
        // A turn tries all four directions from a random start and keeps the old direction if none
        // is free, in which case move() does not move it.
        int start = DataUtil.nextRandomAbs() % 4;
        for(int k = 0; k < 4; k++)
            if(free(c + DX[(start + k) % 4], r + DY[(start + k) % 4], false))
                return (start + k) % 4;
        // The boss starts with direction -1, which is returned here if it is boxed in; move() then
        // leaves it still.
        return dir;
    }

    byte[] boss()
    {
        // Only the first boss in the list is returned.
        for(int i = 0; i < bombs.count(); i++)
            if(bombs.get(i)[0] >= 12)
                return bombs.get(i);
        return null;
    }

    void updateBoss(byte[] b)
    {
        // In states 2 (hurt) and 3 (dying), the timer in byte 9 counts down and the boss does not
        // move.
        if(b[6] >= 2)
        {
            // The hurt animation stops at frame 5, the last of its six frames.
            b[7] = (byte)(b[6] == 2 ? Math.min(5, b[7] + 1) : 0);
            if(--b[9] > 0)
                return;
            // When the dying state ends, the boss and every remaining enemy are removed and the
            // boss dialog opens.
            if(b[6] == 3)
            {
                bombs.removeAt(indexOf(b));
                enemies.clear();
                state[3] = 1;
                state[4] = 1;
                state[14] = 8 + dialog.length;
                return;
            }
            // When the hurt state ends, the boss returns to its normal state.
            b[6] = 0;
            b[7] = 0;
        }
        // The boss moves 2 pixels every other frame, and not at all during teaching.
        if(teach == null && frame % 2 == 0)
        {
            if(b[3] == 8 && b[4] == 16)
                b[10] = (byte)chooseDirection(b[1], b[2], b[10], false);
            move(b, 1, b[10], 2, false);
        }
    }

    void updateDialog()
    {
        // The dialog waits 8 frames and then needs one Fire press per line: with 3 lines,
        // state[14] is 11, and the presses take state[4] through 9, 10 and 11.
        if(state[4] < 8)
            state[4]++;
        else if(pressed(FIRE) && ++state[4] >= state[14])
        {
            // Clearing state[3] lets the clear check in playFrame end the stage.
            state[3] = 0;
            state[14] = 0;
        }
    }

    /** The player dies: a revive in place while any are left, else a life. */
    void kill(boolean timeOut)
    {
        // Invulnerability blocks every death except a time-out.
        if(player[12] > 0 && !timeOut)
            return;
        deaths++;
        player[5] = 2;
        // The sign marks a time-out; dying() counts the value toward 1 or -1 over 7 frames.
        player[13] = (byte)(timeOut ? -8 : 8);
    }

    void dying()
    {
        player[6] = (byte)(frame % 2);
        // While the countdown runs, the player stays dying and nothing else happens to it.
        if(player[13] > 1)
        {
            player[13]--;
            return;
        }
        if(player[13] < -1)
        {
            player[13]++;
            return;
        }
        // Every outcome grants 20 frames of invulnerability. A revive keeps the player where they
        // died, while losing a life sends them back to the start.
        boolean timeOut = player[13] < 0;
        player[13] = 0;
        player[5] = 0;
        player[12] = 20;
        // Revives are spent only while more than one is left, so with 1 revive a death costs a
        // life.
        if(player[9] > 1 && !timeOut)
            player[9]--;
        else if(--player[10] > 0)
            restartPlayer();
        else
        {
            // With no lives left, the game offers the revive pack (offer 3) before any game over.
            music.stop();
            offer(3);
        }
    }

    void sortDrawOrder()
    {
        // Draw entries are {0, 0} for the player, {2, i} for bomb i and {1, cell} for each active
        // flame. Each is sorted by depth, row * 16 plus its y offset, with flames at row * 16 +
        // 15.
        int n = 1 + bombs.count();
        for(int i = 0; i < COLS * ROWS; i++)
            if(flames[i][3] > 0)
                n++;
        int[][] order = new int[n][];
        int[] depth = new int[n];
        n = 0;
        order[n] = new int[] {0, 0};
        // A centred player on row 3 has depth 3 * 16 + 16 = 64.
        depth[n++] = player[1] * 16 + player[3];
        for(int i = 0; i < bombs.count(); i++)
        {
            order[n] = new int[] {2, i};
            depth[n++] = bombs.get(i)[2] * 16 + bombs.get(i)[4];
        }
        for(int i = 0; i < COLS * ROWS; i++)
            if(flames[i][3] > 0)
            {
                order[n] = new int[] {1, i};
                // Water flames (type 3) are included as well, since the test is only for a type
                // above 0.
                depth[n++] = flames[i][2] * 16 + 15;
            }
        // An insertion sort keeps equal depths in their order, so a player and a bomb at the same
        // depth keep the player first.
        for(int i = 1; i < n; i++)
            for(int j = i; j > 0 && depth[j] < depth[j - 1]; j--)
            {
                int d = depth[j];
                depth[j] = depth[j - 1];
                depth[j - 1] = d;
                int[] o = order[j];
                order[j] = order[j - 1];
                order[j - 1] = o;
            }
        drawOrder = order;
    }

    // ---------------------------------------------------------------- results

    int[] scores = new int[6];
    /**
     * Twelve offsets around a circle of radius about 30, clockwise on screen from the top; the
     * game-over phase cycles state[7] through 0 to 11.
     */
    static final byte[][] SPARKS = {{0, -30}, {15, -26}, {26, -15}, {30, 0}, {26, 15}, {15, 26}, {0, 30},
        {-15, 26}, {-26, 15}, {-30, 0}, {-26, -15}, {-15, -26}};

    void showResults()
    {
        byte[] profile = profiles[slot];
        // A timed stage's remaining frames count as bonus, rounded down to tens: 1234 gives 1230.
        int timeBonus = stageInfo[0] == 1 ? stageInfo[1] / 10 * 10 : 0;
        int deduction = deaths * 100;
        // Each death takes 100 from the enemy score, floored at 0; the item score is not reduced.
        score = Math.max(0, DataUtil.readInt(player, 21) - deduction);
        itemScore = DataUtil.readInt(player, 25) + timeBonus;
        lives = player[10];
        revives = player[9];
        // Progress only rises, and clearing the hidden stage does not count as progress.
        if(stage <= 40)
            profile[0] = (byte)Math.max(profile[0], stage);
        // Card stages 3, 7, ... 39 map to card flags 0 to 9; stage 19 gives (19 - 3) / 4 = 4, so
        // profile byte 10.
        if(cardTaken == 1)
            profile[6 + (stage - 3) / 4] = 1;
        saveProfiles();
        enter(RESULT);
        canvas.releaseMapBuffers();
        // scores holds the enemy score, item score, time bonus, deduction, total and lives less
        // one, in that order.
        scores = new int[] {stageEnemyScore, stageItemScore, timeBonus, deduction, score + itemScore, lives - 1};
    }

    void updateResult()
    {
        // state[9] = 1 is name entry, whose animation advances every frame; the other phases blink
        // every 3 frames.
        state[3] = state[9] == 1 ? frame % 4 : frame / 3 % 2;
        // Phase -1 is the game-over animation set up by offerClosed. After it, a confirm
        // recomputes the totals without a time bonus or lives.
        if(state[9] == -1)
        {
            state[7] = (state[7] + 1) % 12;
            if(state[5] < state[15])
                state[5]++;
            if(state[0] < state[10])
                state[0]++;
            else if(confirmed())
            {
                // This repeats showResults' total but reads from the player array, because
                // showResults has not run on this path.
                scores = new int[] {stageEnemyScore, stageItemScore, 0, deaths * 100,
                    Math.max(0, DataUtil.readInt(player, 21) - deaths * 100) + DataUtil.readInt(player, 25), 0};
                state[9] = 0;
                state[4] = 1;
            }
        } else if(state[9] == 0)
        {
            state[4] = 1;
            if(confirmed())
            {
                // Clearing stage 40 plays the ending scroll in phase 3. Other clears go back to
                // the map past its intro, and game over goes to the score table.
                if(screen == RESULT && stage == 40)
                {
                    state[9] = 3;
                    state[0] = 0;
                    state[4] = 0;
                    layerX = new short[LAYERS.length][2];
                    for(int i = 0; i < LAYERS.length; i++)
                        layerX[i][1] = 240;
                } else if(screen == RESULT)
                {
                    // Phase 8 skips the map intro.
                    enter(MAP);
                    openMap();
                    state[0] = 8;
                    playMusic(1);
                } else
                    nameOrTable(scores[4]);
            }
        } else if(state[9] == 1)
        {
            if(pressed(UP) || pressed(DOWN))
                state[5 + state[0]] = (state[5 + state[0]] + (pressed(UP) ? CHARSET.length() - 1 : 1)) % CHARSET.length();
            if(pressed(LEFT) || pressed(RIGHT))
                state[0] = Math.max(0, Math.min(2, state[0] + (pressed(LEFT) ? -1 : 1)));
            if(confirmed())
            {
                // state[2] keeps the new row, which later decides whether the score offer (1) is
                // shown.
                state[2] = insertScore(new byte[] {(byte)state[5], (byte)state[6], (byte)state[7]}, scores[4]);
                store.writeRecord(4, packScores(), 0, 35);
                state[9] = 2;
            }
        } else if(state[9] == 2)
        {
            if(confirmed() || pressed(SOFT_RIGHT))
            {
                // nameOrTable leaves state[2] at -1 when no name was entered, which leads straight
                // to the menu.
                if(state[2] >= 0)
                    offer(1);
                else
                    toMenu(2);
            }
        } else
        {
            // The ending starts its layers at 240 and wraps them at 192. Phase 4 waits on win-text
            // pages; the other phases count up until state[0] passes 8, which leads to the score
            // table.
            scrollScene(192);
            // state[0] counts up at every phase but 4, where each Fire press shows a win-text page
            // until the text runs out.
            if(state[0] != 4)
            {
                if(++state[0] > 8)
                    nameOrTable(score + itemScore);
            } else if(pressed(FIRE) && ++state[4] * DataUtil.hintPageLines[0][0] >= winTexts.length)
                state[0]++;
        }
        if(screen == RESULT)
            canvas.drawStageResult(scores, sprites, settings, sprites, highScores, digitImages, playerImages,
                PLAYER_FRAMES, CHARSET, 48, layerX, LAYERS, sceneImages, winTexts, ZERO_BOUNDS);
        else if(screen == GAME_OVER)
            canvas.drawGameResult(scores, sprites, settings, sprites, highScores, digitImages, playerImages, CHARSET,
                overImages, SPARKS);
    }

    /** Name entry when the score enters the table, else the table as it is. */
    void nameOrTable(int total)
    {
        scores[4] = total;
        state[0] = 0;
        state[5] = state[6] = state[7] = 0;
        state[2] = -1;
        // Name entry is opened only for a total strictly above the fifth row's score, read from
        // bytes 3 to 6 of that row.
        state[9] = total > DataUtil.readInt(highScores[4], 3) ? 1 : 2;
    }

    /** Puts a name and score into the table in order; returns its row. */
    int insertScore(byte[] name, int total)
    {
        int row = 4;
        // The row moves up while the total beats the row above, so a tie stays below the existing
        // entry. Totals 900, 700, 500, 300 and 100 with a new 600 give row 2.
        while(row > 0 && total > DataUtil.readInt(highScores[row - 1], 3))
            row--;
        // Rows below the insert point shift down by reference, and the old fifth row drops out.
        for(int i = 4; i > row; i--)
            highScores[i] = highScores[i - 1];
        highScores[row] = new byte[7];
        System.arraycopy(name, 0, highScores[row], 0, 3);
        putInt(highScores[row], 3, total);
        return row;
    }

    // ---------------------------------------------------------------- fields

    SpriteSheetLoader canvas;
    Image[] sprites;
    byte[][] enemyDefs = ENEMY_DEFS;
    KeyState input;
    MusicPlayer music;
    SmsController sms;
    RecordStoreHelper store;
    /**
     * Each screen gives its own meaning to these 20 slots; enter() clears them.
     */
    int[] state = new int[20];
    /**
     * track stays -1 until music is first played. slot is the active profile (0 or 1), and stage
     * is the map cursor or the stage in play.
     */
    int screen, frame, keys, held, track = -1, overlay, slot, stage = 1, score, itemScore, lives, revives;
    boolean paused;
    /**
     * settings[0] is the music volume (0 off) and settings[5] the key setting; each index also
     * matches a row of the settings page.
     */
    byte[] settings = {3, 0, 0, 1, 0, 0};
    /**
     * These defaults are written to the records on the first run.
     */
    byte[][] profiles = {newProfile(), newProfile()};
    /**
     * Each row holds three charset letter indices and a 4-byte score starting at byte 3.
     */
    byte[][] highScores = new byte[5][7];
    /**
     * menuState[0] is the open page, or 0 for none; the menus reset it when a page is left.
     */
    byte[] menuState = new byte[2];
    /**
     * selection[0] is the row in the main or pause list and selection[1] the page or settings row;
     * openPage resets selection[1] and selection[2].
     */
    byte[] selection = new byte[3];
    Image[] logoImages, loadImages, titleImages, itemImages, playerImages, enemyImages, objectImages,
        effectImages, nodeImages, sceneImages, overImages;
    Image[][] digitImages, tileImages, bombImages;
    String[][] helpTexts;
    String[] aboutTexts, beginTexts, stageTexts, winTexts;
}
