/*
 * Holds the rendering side of the game and its frame loop. A background thread calls logic.update,
 * then repaint and serviceRepaints, and pads each pass to about 100 ms. It stops once stopGame
 * raises the stopped flag, after which the MIDlet is destroyed. Each public draw method paints one
 * screen and reads its counters from the int table installed by loadIntTable, whose slots change
 * meaning from screen to screen. The play screen keeps its tile map in a separate 240x200 image
 * that is scrolled, patched and copied in at y 48, between a 48-pixel top band and a 72-pixel
 * bottom band. Throughout, settings[4] picks the row of every text table, and bounds rows add
 * camera offsets to world positions.
 */
import app.game.scene.ByteList;
import app.game.scene.GameCanvas;
import app.game.scene.IntList;
import app.game.scene.TeachProgress;
import app.game.scene.SpriteSheetLoader;
import app.ui.BaseCanvas;
import app.ui.GraphicsWrapper;
import app.ui.SpriteDrawer;
import game.core.DataUtil;
import game.core.GameConstants;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws every screen of the game into one 240x320 off-screen buffer, which paint copies to the
 * display. The GameCanvas logic is updated on a thread started in the constructor.
 */
public class GameScreen extends BaseCanvas implements GameConstants, SpriteSheetLoader, Runnable {
    /**
     * Game logic built with this screen; run calls its update once per pass, and key and show/hide
     * events are forwarded to it.
     */
    GameCanvas logic;
    GameMIDlet midlet;
    /**
     * Checked at the top of each loop pass and in paint. It is volatile so that a write from
     * another thread, such as a key handler or the URL openers, is seen by the loop thread.
     * Nothing here clears it again, so once set the loop ends and the MIDlet is destroyed.
     */
    private volatile boolean stopped;
    long frameStartTime;
    long lastFrameTime;
    Font font;
    /**
     * Shared counter table set through loadIntTable. Each draw method reads its own slots. For
     * example, state[0] is an animation step on most screens, state[10] the total for progress
     * bars, and state[1] and state[11] move the pairs of arrow images.
     */
    int[] state;
    /**
     * Graphics of the off-screen image; every draw method writes here, and paint only copies the
     * finished image to the display.
     */
    Graphics bufferGraphics;
    /**
     * Wrapper over bufferGraphics used wherever an image is drawn with a transform code through
     * drawFrame instead of drawImage.
     */
    SpriteDrawer spriteRenderer;
    Image buffer;
    /**
     * Cached tile map of the play area; mapGraphics draws into it and mapRenderer wraps
     * mapGraphics for transformed tiles.
     */
    Image mapBuffer;
    Graphics mapGraphics;
    SpriteDrawer mapRenderer;
    Image tempBuffer;
    Graphics tempGraphics;
    int scrollY;

    public GameScreen(GameMIDlet ownerApp) {
        // Face, style and size codes 0, 0 and 8 ask for the system face, plain style and small
        // size.
        font = Font.getFont(0, 0, 8);
        // A starting value; drawStoryAndMap later sets it to -22.
        scrollY = -44;
        midlet = ownerApp;
        // The GameCanvas is built before the buffer exists, so any drawing it asked for during its
        // own construction would find bufferGraphics null; drawNotice and drawLogo return early in
        // that case.
        logic = new GameCanvas(this);
        buffer = Image.createImage(240, 320);
        bufferGraphics = buffer.getGraphics();
        spriteRenderer = GraphicsWrapper.wrap(bufferGraphics);
        // Started last, so the loop never calls update or paint before the buffer, its Graphics
        // and the sprite wrapper are ready.
        startThread();
    }

    /**
     * Frame loop on the thread from startThread. serviceRepaints waits for the requested paint, so
     * this pass's copy to the display finishes before the next update begins.
     */
    public void run() {
        try {
            while (!stopped) {
                long frameStart = currentTime();
                logic.update();
                repaint();
                serviceRepaints();
                // Example: if update and painting take 30 ms, the loop sleeps 70 ms. A pass of 100
                // ms or more gets no sleep, so the rate is capped near ten passes per second.
                long frameDuration = currentTime() - frameStart;
                Thread.yield();
                if (frameDuration < 100L) {
                    Thread.sleep(100L - frameDuration);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached both after stopGame and after any exception in the loop, including an
        // interrupted sleep, so ending the loop is how this class shuts the application down.
        midlet.destroyApp(true);
    }

    /**
     * Copies the whole buffer with its top-left corner at the origin (0x10 | 4 is top and left);
     * once stopped is set nothing is copied.
     */
    public void paint(Graphics g) {
        if (!stopped) {
            // The font is applied here instead of where it is chosen, so a font set while drawing
            // a frame affects text from the next frame on.
            bufferGraphics.setFont(font);
            g.drawImage(buffer, 0, 0, 0x10 | 4);
        }
    }

    public void keyPressed(int keyCode) {
        logic.pressKey(keyCode);
    }

    public void keyReleased(int keyCode) {
        logic.releaseKey(keyCode);
    }

    /**
     * Keeps the caller's array itself, so changes the caller makes to it are seen by the next draw
     * call.
     */
    public void loadIntTable(int[] values) {
        state = values;
    }

    /**
     * Fills a 240x320 rectangle through g; on the 240x200 map image the part below its height is
     * clipped away.
     */
    public void clearScreen(int color, Graphics g) {
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    public void startThread() {
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Only sets the flag; the loop thread sees it on its next pass and then calls destroyApp.
     */
    public void stopGame() {
        stopped = true;
    }

    protected long currentTime() {
        return System.currentTimeMillis();
    }

    public void drawNotice() {
        if (null == bufferGraphics) {
            return;
        }
        // Medium size (code 0); it reaches bufferGraphics at the next paint, so the lines below
        // still use the font applied by the previous paint.
        font = Font.getFont(0, 0, 0);
        clearScreen(0, bufferGraphics);
        String[] notice = {"Contoso Mobile", "\u4e26\u4e0d\u64c1\u6709\u6b64\u61c9\u7528\u7a0b\u5f0f\u7684", "\u8457\u4f5c\u6b0a\u6216\u667a\u6167\u8ca1\u7522\u6b0a\u3002", "\u56e0\u6b64\uff0c\u5c0d\u65bc\u672c\u7a0b\u5f0f\u7684\u4efb", "\u4f55\u4e00\u822c\u4f7f\u7528\u8005\u652f\u63f4\u6216\u529f", "\u80fd\uff0c\u4ee5\u53ca\u5728\u672c\u7a0b\u5f0f\u5167\u6240", "\u51fa\u73fe\u7684\u8cc7\u6599\uff0c", "Contoso Mobile\u6055\u4e0d\u8ca0\u8cac\uff0c", "\u540c\u6642Contoso Mobile\u4ea6\u7121", "\u6cd5\u70ba\u672c\u7a0b\u5f0f\u63d0\u4f9b\u4efb\u4f55\u4fdd", "\u8b49\u3002"};
        bufferGraphics.setColor(0xFFFFFF);
        for (int i = 0; i < notice.length; i++) {
            // The block is centred vertically: 11 lines of 22 pixels give (320 - 242) >> 1 = 39
            // for the first top edge. Subtraction binds tighter than the shift, so no extra
            // brackets are needed.
            bufferGraphics.drawString(notice[i], 20, 0 + (320 - notice.length * 22 >> 1) + i * 22, 0x10 | 4);
        }
        bufferGraphics.drawString("\u78ba\u8a8d", 5, 320, 4 | 0x20);
    }

    public void drawLogo(Image[] images) {
        if (null == bufferGraphics) {
            return;
        }
        clearScreen(0, bufferGraphics);
        // The logo image shows only while state[0] is below 20; after that the screen stays black.
        if (state[0] < 20) {
            bufferGraphics.drawImage(images[0], 120, 160, 2 | 1);
        }
    }

    public void drawLoadingImage(Image[] images) {
        // Mode 0 is the sliding-image box. setDoorImages, setIntroImages and drawLoadingText all
        // use the text-and-line mode 1.
        drawLoadingBar(images, 0);
    }

    public void drawMusicQuestion(byte[] settings) {
        // Only one row of labels exists, so settings[4] must be 0. The question is centred, and
        // its two answers sit in the bottom corners.
        String[][] labels = {{"\u958b\u5553\u97f3\u6a02\uff1f", "\u958b", "\u95dc"}};
        clearScreen(0, bufferGraphics);
        bufferGraphics.setColor(0xFF0000);
        bufferGraphics.drawString(labels[settings[4]][0], 120, 160, 0x20 | 1);
        drawText(labels[settings[4]][1], 5, 315, 0x20 | 4);
        drawText(labels[settings[4]][2], 235, 315, 0x20 | 8);
    }

    public void drawMenuScreen(Image[] screenImages, byte[] menuState, byte[] selection, byte[] settings, Image[] menuImages, String[][] helpTexts, String[] aboutTexts, byte[][] highScores, Image[][] digitImages, String charset, Image logo, Image[] itemImages, byte[] helpImageIndices, byte[][] itemFrames) {
        // Public entry for the full-screen menu: forwards with mode 0, which selects the main-menu
        // layouts rather than the list drawn over the play screen by drawPlay.
        drawMenuScreen(screenImages, menuState, selection, settings, menuImages, (byte) 0, helpTexts, aboutTexts, highScores, digitImages, charset, logo, itemImages, helpImageIndices, itemFrames);
    }

    public void setDoorImages(Image[] images) {
        drawLoadingBar(images, 1);
    }

    public void setIntroImages(Image[] images) {
        drawLoadingBar(images, 1);
    }

    public void drawSaveSlots(byte[] settings, Image[] uiImages, byte[][] profiles, Image[] itemImages, byte[][] itemFrames, Image[] playerImages, byte[][][] playerFrames, short[][] bounds, byte[][][] powerRows) {
        String[][] menuTitles = {{"\u5b58\u6a94\u4e00", "\u5b58\u6a94\u4e8c"}};
        String[] emptyName = {"\u7a7a\u5b58\u6a94", ""};
        drawTexturedFrame(0, 0, 240, 320, 32, 32, (byte) 0, uiImages);
        for (int saveButtonIndex = 0; saveButtonIndex < menuTitles[settings[4]].length; saveButtonIndex++) {
            int centerX = 120;
            // Slots are 120 pixels apart below the header image: slot 0 at h + 35 and slot 1 at h
            // + 155, where h is the height of uiImages[3].
            int slotY = uiImages[3].getHeight() + 35 + saveButtonIndex * 120;
            bufferGraphics.drawImage(uiImages[3], centerX, slotY + 8, 0x20 | 1);
            // A slot whose profiles[i][0] is 0 shows the emptyName label, otherwise its title. The
            // percentage maps profiles[i][0] by 100/40: 20 gives 50% and 40 gives 100%.
            drawShadowText(profiles[saveButtonIndex][0] == 0 ? emptyName[settings[4]] : menuTitles[settings[4]][saveButtonIndex], centerX, slotY - 9 + 8, 0, 16580352, 1 | 0x20);
            drawShadowText(profiles[saveButtonIndex][0] * 100 / 40 + "%", centerX - 10, slotY + 5, 0, 16580352, 8 | 0x10);
            drawShadowText(profiles[saveButtonIndex][1] + "/10", centerX + 20, slotY + 5, 0, 16580352, 4 | 0x10);
            // The last row of itemFrames is an animation whose frame is state[4], drawn between
            // the percentage and the count.
            bufferGraphics.drawImage(itemImages[itemFrames[itemFrames.length - 1][state[4]]], centerX + 10, slotY + 5, 0x10 | 1);
            // Only the slot equal to state[5] gets the unit sprite to the left of its image;
            // state[8], state[6] and state[7] give its direction, action and frame.
            if (saveButtonIndex == state[5]) {
                drawUnitSprite(centerX - (uiImages[3].getWidth() >> 1) - 10, slotY, 0x20 | 1, state[8], state[6], state[7], playerImages, playerFrames, bounds, (byte) 0);
            }
            int xc = 75;
            int yc = 0 + slotY + 10 + 22;
            // Each power row is [frame index into itemFrames[row], last filled box, last box].
            // Boxes 0..[2] are outlined and boxes 0..[1] get the image, so [0, 1, 2] gives three
            // boxes with the first two filled. Rows are 18 pixels apart, starting 32 pixels below
            // the slot.
            for (int i2 = 0; i2 < powerRows[saveButtonIndex].length; i2++) {
                for (int j2 = 0; j2 <= powerRows[saveButtonIndex][i2][2]; j2++) {
                    bufferGraphics.setColor(0xFFFFFF);
                    bufferGraphics.drawRect(xc + j2 * 18, yc + i2 * 18, 16, 16);
                    if (j2 <= powerRows[saveButtonIndex][i2][1]) {
                        bufferGraphics.drawImage(itemImages[itemFrames[i2][powerRows[saveButtonIndex][i2][0]]], xc + j2 * 18 + 1, yc + i2 * 18 + 1, 0x10 | 4);
                    }
                }
            }
        }
        // Arrow pair on the right edge: as state[1] grows the top arrow rises and the bottom one
        // falls, while a larger state[11] moves both toward the centre.
        drawButton(240 - (uiImages[8].getWidth() >> 1), 10 + uiImages[8].getHeight() + state[11] - state[1], 320 - uiImages[9].getHeight() - uiImages[8].getHeight() - state[11] + state[1], uiImages[8]);
        // A state[2] of 1 opens a three-option list over the slots. The option equal to state[3]
        // uses image 3 instead of image 2.
        if (state[2] == 1) {
            String[][] labels = {{"\u7e7c\u7e8c\u904a\u6232", "\u6e05\u9664\u5b58\u6a94", "\u53d6  \u6d88"}};
            for (int i = 0; i < labels[settings[4]].length; i++) {
                int selected = state[3] == i ? 1 : 0;
                // Row spacing is 12 * (state[0] + 1), so the list unfolds as state[0] grows: 12
                // pixels per row at 0, 48 at 3.
                bufferGraphics.drawImage(uiImages[2 + selected], 0, i * 12 * (state[0] + 1) + uiImages[2 + selected].getHeight(), 0x20 | 4);
                drawShadowText(labels[settings[4]][i], uiImages[2].getWidth() / 2, i * 12 * (state[0] + 1) + uiImages[2 + selected].getHeight() - 9, 0, 16580352, 1 | 0x20);
            }
        }
        drawTouchButtonsLabel(0, settings, uiImages);
    }

    public void drawStoryAndMap(Image[] uiImages, int speed, short[][] layerX, short[][] layers, Image[] sceneImages, String[] beginTexts, Image[] nodeImages, byte[][] mapGrid, byte[][] mapPlace, short[][] bounds, Image[] playerImages, byte[][][] playerFrames, Image[] itemImages, byte[][] itemFrames, byte[] cardRow, byte[] settings, byte slot, byte[][] profiles) {
        scrollY = -22;
        clearScreen(0, bufferGraphics);
        // Both parts sit 90 pixels down. state[0] walks the sequence: 0..7 is the scrolling story
        // strip, 8..16 the map, each opened and closed by a gauge.
        int yAdd = 90;
        if (state[0] > 0 && state[0] < 8) {
            drawScrollingLayer(speed, layerX, layers, sceneImages, playerImages, playerFrames, bounds, (byte) 0);
        } else if (state[0] > 8 && state[0] < 16) {
            // Map cells are 16 pixels. i runs over columns bounds[0][4]..[6) and j2 over rows
            // bounds[0][5]..[7); mapGrid is indexed row first, and -128 marks an empty cell.
            for (int i = bounds[0][4]; i < bounds[0][6]; i++) {
                for (int j2 = bounds[0][5]; j2 < bounds[0][7]; j2++) {
                    byte b = mapGrid[j2][i];
                    // A 0 cell is a path. It draws a 4x20 vertical bar when the cell below is not
                    // empty, otherwise a 20x4 horizontal bar when the cell to the right is not
                    // empty; both overhang the cell by 2 pixels at each end. The row below and the
                    // column to the right must exist in mapGrid.
                    if (b == 0) {
                        bufferGraphics.setColor(0xFFFFFF);
                        if (mapGrid[j2 + 1][i] != -128) {
                            bufferGraphics.fillRect(bounds[0][2] + i * 16 + 6, yAdd + bounds[0][3] + j2 * 16 - 2, 4, 20);
                        } else if (mapGrid[j2][i + 1] != -128) {
                            bufferGraphics.fillRect(bounds[0][2] + i * 16 - 2, yAdd + bounds[0][3] + j2 * 16 + 6, 20, 4);
                        }
                    } else if (b != -128) {
                        // The magnitude picks the node image and the sign picks between two. 1..40
                        // gives 3 or 4, 41..80 gives 0 or 1, and 81..120 gives 2 for either sign.
                        // For example, -50 gives image 1; a magnitude above 120 keeps image 0.
                        byte absValue = DataUtil.absByte(b);
                        int imageIndex = 0;
                        if (absValue > 0 && absValue <= 40) {
                            imageIndex = b > 0 ? 3 : 4;
                        } else if (absValue > 40 && absValue <= 80) {
                            imageIndex = b > 0 ? 0 : 1;
                        } else if (absValue > 80 && absValue <= 120) {
                            imageIndex = 2;
                        }
                        bufferGraphics.drawImage(nodeImages[imageIndex], bounds[0][2] + i * 16 + 8, yAdd + bounds[0][3] + j2 * 16 + 8, 2 | 1);
                    }
                }
            }
            // The unit stands bottom-centred on cell mapPlace[1]; drawUnitSprite then adds the
            // bounds[0] camera offset.
            drawUnitSprite(mapPlace[1][0] * 16 + 8, yAdd + (mapPlace[1][1] * 16 + 16), 0x20 | 1, state[1], state[6], state[7], playerImages, playerFrames, bounds, (byte) 0);
            for (int i = 0; i < cardRow.length; i++) {
                bufferGraphics.setColor(0xFFFFFF);
                // Cards are 14-pixel slots centred as a row, so 10 cards start at (240 - 140) >> 1
                // = 50. A negative entry gets the animated item from the last itemFrames row at
                // frame state[8].
                bufferGraphics.drawRect((240 - 14 * cardRow.length >> 1) + i * 14, yAdd + 80 - 20 + uiImages[3].getHeight() - 1, 13, 17);
                if (cardRow[i] < 0) {
                    bufferGraphics.drawImage(itemImages[itemFrames[itemFrames.length - 1][state[8]]], (240 - 14 * cardRow.length >> 1) + i * 14 + 1 + 6, yAdd + 80 - 20 + uiImages[3].getHeight(), 0x10 | 1);
                }
            }
            int centerX = 120;
            int rowY = 60 + uiImages[3].getHeight();
            // Same percentage and out-of-ten count as in the save slot list, for the profile of
            // slot.
            drawShadowText(profiles[slot][0] * 100 / 40 + "%", centerX - 10, yAdd + rowY, 0, 16580352, 8 | 0x20);
            drawShadowText(profiles[slot][1] + "/10", centerX + 20, yAdd + rowY, 0, 16580352, 4 | 0x20);
        }
        // The strip gauge opens during 0..3 and closes during 5..7. At 4 nothing covers the strip,
        // and the help page and counter box are shown. The map gauge is 120 pixels tall, starts 20
        // pixels higher, opens during 8..11 and closes during 13..16, leaving step 12 open for the
        // button.
        if (state[0] >= 0 && state[0] < 4) {
            drawGauge(0, yAdd, 80, 4, state[0], 1, 0);
        } else if (state[0] > 4 && state[0] < 8) {
            drawGauge(0, yAdd, 80, 4, state[0] - 4, 0, 0);
        } else if (state[0] >= 8 && state[0] < 12) {
            drawGauge(0, yAdd - 20, 120, 4, state[0] - 8, 1, 0);
        } else if (state[0] > 12 && state[0] <= 16) {
            drawGauge(0, yAdd - 20, 120, 4, state[0] - 12, 0, 0);
        }
        if (state[0] == 4) {
            drawHelpText(beginTexts, settings);
        }
        // At step 12, a state[2] of 1 or 2 picks the button label; 0 shows no button.
        if (state[0] == 12 && state[2] > 0) {
            int buttonY = yAdd + 80 - 16;
            String[][] buttonLabels = {{"\u9032\u5165\u6230\u9b25"}, {"\u8fd4\u56de\u9078\u55ae"}};
            bufferGraphics.drawImage(uiImages[3], 120, buttonY + uiImages[3].getHeight(), 0x20 | 1);
            drawShadowText(buttonLabels[state[2] - 1][settings[4]], 120, buttonY + uiImages[3].getHeight() - 9, 0, 16580352, 0x20 | 1);
        }
        if (state[0] > 8 && state[0] < 16) {
            drawTouchButtonsLabel(0, settings, uiImages);
        }
    }

    /**
     * Draws the layered strip inside the band from y 90 to 170. Direction 0 repeats each image
     * rightward from layerX[i][1] in steps of speed until its x passes 240. Direction 1 repeats it
     * leftward down to -speed. speed must be positive, or these loops never end.
     */
    private void drawScrollingLayer(int speed, short[][] layerX, short[][] layers, Image[] layerImages, Image[] playerImages, byte[][][] playerFrames, short[][] bounds, byte direction) {
        int yAdd = 90;
        bufferGraphics.setClip(0, 0 + yAdd, 240, 80);
        for (int i = 0; i < layers.length; i++) {
            // Each row of layers holds n image indices, n visibility flags and n x offsets,
            // where n = (length-1)/3, followed by one y offset.
            for (int j = 0; j < (layers[i].length - 1) / 3; j++) {
                if (1 == layers[i][(layers[i].length - 1) / 3 * 1 + j]) {
                    // While state[0] is 4, the unit is drawn just before the images of row length
                    // - 5, once for each visible element there, so that row and the later rows
                    // cover it.
                    if (i == layers.length - 5 && state[0] == 4) {
                        drawUnitSprite(120, yAdd + 48, 0x20 | 1, state[1], state[6], state[7], playerImages, playerFrames, bounds, (byte) 0);
                    }
                    if (direction == 0) {
                        for (int k = layerX[i][1]; k + layers[i][(layers[i].length - 1) / 3 * 2 + j] <= 240; k += speed) {
                            // The last five rows also rise by half the step value: an image drawn
                            // at k = 40 sits 20 pixels above its row's y offset, which gives a
                            // slope.
                            bufferGraphics.drawImage(layerImages[layers[i][j]], k + layers[i][(layers[i].length - 1) / 3 * 2 + j], yAdd + layers[i][layers[i].length - 1] - (i >= layers.length - 5 ? k / 2 : 0), 0x20 | 4);
                        }
                    } else if (direction == 1) {
                        for (int k2 = layerX[i][1]; k2 >= -speed; k2 -= speed) {
                            bufferGraphics.drawImage(layerImages[layers[i][j]], k2 + layers[i][(layers[i].length - 1) / 3 * 2 + j], yAdd + layers[i][layers[i].length - 1] - (i >= layers.length - 5 ? k2 / 2 : 0), 0x20 | 4);
                        }
                    }
                }
            }
        }
        // Resets the clip to the full screen rather than to any earlier clip.
        bufferGraphics.setClip(0, 0, 240, 320);
    }

    private void drawHelpText(String[] texts, byte[] settings) {
        // The counter box ends at y 182, and the text page starts at that same y, 30 pixels from
        // the left.
        int i = 182;
        drawCounterBox(i, settings);
        if (texts != null) {
            drawWrappedText(30, i, texts, state[4] * DataUtil.hintPageLines[settings[4]][0], DataUtil.min((state[4] + 1) * DataUtil.hintPageLines[settings[4]][0], texts.length));
        }
    }

    public void drawLoadingText(Image[] images) {
        drawLoadingBar(images, 1);
    }

    public void drawStageInfo(int[] stageInfo, String[] stageTexts, Image[] uiImages, byte[] settings, int stage) {
        // The stage title page is drawn only at step 0; later steps draw nothing here but still
        // make sure the map buffers exist.
        if (state[0] == 0) {
            drawTexturedFrame(0, 0, 240, 320, 32, 32, (byte) 0, uiImages);
            int yAdd = 10 + uiImages[3].getHeight();
            int yAdd2 = 96;
            bufferGraphics.drawImage(uiImages[3], 120, yAdd2 + yAdd - 10, 0x20 | 1);
            drawShadowText("\u7b2c" + stage + "\u95dc", 120, yAdd2 + yAdd - 10 - 9, 0, 16580352, 0x20 | 1);
            if (stageTexts != null) {
                // The start line is stageTextPage times the lines per page. The end is the next
                // page boundary without clamping, so stageTexts must hold every line of that page.
                drawWrappedText(66, yAdd2 + 10 + yAdd, stageTexts, stageTextPage(stageInfo) * DataUtil.stageTextLines[settings[4]][0], (stageTextPage(stageInfo) + 1) * DataUtil.stageTextLines[settings[4]][0]);
            }
            drawTouchButtonsLabel(3, settings, uiImages);
        }
        // The map buffers are created lazily here, and releaseCaches sets them to null again.
        // drawMap in mode 0 needs them, so this method must run again after any release before
        // the map is drawn.
        if (mapBuffer == null) {
            mapBuffer = Image.createImage(240, 200);
            mapGraphics = mapBuffer.getGraphics();
            mapRenderer = GraphicsWrapper.wrap(mapGraphics);
            // The new map image starts filled with colour 5584938, which shows wherever no tile is
            // drawn.
            clearScreen(5584938, mapGraphics);
            tempBuffer = Image.createImage(240, 200);
            tempGraphics = tempBuffer.getGraphics();
        }
    }

    /**
     * Composes one play frame in a fixed order, each later layer covering earlier ones. The order
     * is the map, enemies, debris, overlay tiles, items, the depth-sorted player and effects,
     * markers, bombs and bullets. After them come the dialog, teaching panel, HUD, band gauge and,
     * for overlayMode 1 or 2, the menu list or stage text.
     */
    public void drawPlay(byte[][] layerInfo, byte[][] tileDefs, byte[][] tileMaps, short[][] layerBounds, Image[][] tileImages, Image[] menuImages, byte[] menuState, byte[] menuSelection, byte[] settings, Image[] uiImages, byte overlayMode, String[][] helpTexts, byte[] playerData, Image[] playerImages, byte[][][] playerFrames, ByteList enemyList, Image[] enemyImages, byte[][] enemyFrames, Image[][] digitImages, ByteList bombList, Image[][] effectImageSets, Image[] effectImages, byte[][][] bombFrames, byte[][][] overlayMap, byte[][] overlayFrames, Image[] overlayImages, ByteList itemList, byte[][] itemFrames, Image[] itemImages, int[][] pickupData, int[][] flameData, Image[] objectImages, byte[] flameFrames, IntList effectList, byte[][][] effectFrames, IntList markerList, byte[][][] markerFrames, IntList bulletList, byte[] bulletFrames, int[] stageInfo, String[] dialogTexts, int[] portraitIndices, int[][] bombData, int[][] drawOrder, TeachProgress teachProgress, byte[] teachIcon, ByteList changedTiles, byte[][] cardData, String[] stageTexts, byte[] helpImageIndices, int stageNum) {
        // overlayMode also reaches drawMap: only mode 0 scrolls and patches the cached map, so
        // under an overlay the map image stays as it was.
        drawMap(layerInfo, tileDefs, tileMaps, layerBounds, tileImages, changedTiles, overlayMode);
        drawEnemies(enemyList, enemyImages, enemyFrames, layerBounds, layerInfo);
        drawDebris(pickupData, objectImages, layerBounds, layerInfo);
        drawOverlayTiles(overlayMap, overlayFrames, overlayImages, layerBounds, layerInfo);
        drawItems(itemList, itemFrames, itemImages, layerBounds, layerInfo);
        drawDepthSorted(drawOrder, playerData, playerImages, playerFrames, flameData, objectImages, flameFrames, bombList, effectList, effectImageSets, effectImages, bombFrames, effectFrames, layerInfo, layerBounds);
        drawMarkers(markerList, markerFrames, effectImageSets, effectImages, layerBounds);
        drawBombs(bombData, layerBounds, objectImages);
        drawBullets(effectImages, bulletList, bulletFrames, layerBounds);
        drawBossDialog(effectImages, bombList, playerImages, dialogTexts, uiImages, stageInfo, portraitIndices, settings);
        drawTeaching(stageInfo, teachProgress, layerBounds, itemImages, itemFrames, teachIcon, uiImages, settings);
        drawHud(playerData, uiImages, digitImages, stageInfo, cardData, itemFrames, itemImages);
        drawStageBands();
        if (overlayMode == 1) {
            drawMenuScreen(menuImages, menuState, menuSelection, settings, uiImages, (byte) 1, helpTexts, null, null, digitImages, null, null, itemImages, helpImageIndices, itemFrames);
        } else if (overlayMode == 2) {
            drawStageText(stageInfo, cardData, stageTexts, uiImages, settings, itemFrames, itemImages, stageNum);
        }
    }

    private void drawMap(byte[][] layerInfo, byte[][] tileDefs, byte[][] tileMaps, short[][] bounds, Image[][] images, ByteList changedTiles, byte mode) {
        if (mode == 0) {
            // The cache shifts by the camera change: bounds[0][2] - bounds[0][8] across and
            // bounds[0][3] - bounds[0][9] down. Each layer then redraws only the tiles in columns
            // [10]..[12) and rows [11]..[13) of its bounds row.
            scrollMapBuffer(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight(), bounds[0][2] - bounds[0][8], bounds[0][3] - bounds[0][9], 0x10 | 4);
            for (int i = 0; i < tileMaps.length; i++) {
                for (int i2 = bounds[i][10]; i2 < bounds[i][12]; i2++) {
                    for (int i3 = bounds[i][11]; i3 < bounds[i][13]; i3++) {
                        drawTile(i, i2, i3, tileMaps, layerInfo, tileDefs, bounds, images, mapGraphics, mapRenderer, 0, 0);
                    }
                }
            }
            // Entries of changedTiles are [column, row, layer]. Each one inside the layer's
            // visible range [4]..[6) by [5]..[7) is redrawn over the cached image, so tile changes
            // show without redrawing the whole map.
            if (changedTiles != null && changedTiles.count() > 0) {
                for (int i = 0; i < changedTiles.count(); i++) {
                    byte[] temp = changedTiles.get(i);
                    byte layer = temp[2];
                    byte column = temp[0];
                    byte row = temp[1];
                    if (column >= bounds[layer][4] && column < bounds[layer][6] && row >= bounds[layer][5] && row < bounds[layer][7]) {
                        drawTile(layer, column, row, tileMaps, layerInfo, tileDefs, bounds, images, mapGraphics, mapRenderer, 0, 0);
                    }
                }
            }
        }
        if (mapBuffer != null) {
            // The map sits under the 48-pixel top band; every world sprite drawn after it adds the
            // same 48 to its y.
            bufferGraphics.drawImage(mapBuffer, 0, 48, 0x10 | 4);
        }
    }

    private void drawTile(int layer, int column, int row, byte[][] tileMaps, byte[][] layerInfo, byte[][] tileDefs, short[][] bounds, Image[][] images, Graphics g, SpriteDrawer s, int xAdd, int yAdd) {
        // Tile maps are row-major per layer, measured from the origin layerInfo[layer][0] and [1]
        // with width [2]. With origin (2, 1) and width 10, column 5 row 3 reads entry 2 * 10 + 3 =
        // 23. A negative entry means no tile.
        byte tileIdx = tileMaps[layer][(row - layerInfo[layer][1]) * layerInfo[layer][2] + (column - layerInfo[layer][0])];
        if (tileIdx < 0) {
            return;
        }
        // the ground layer is only drawn where the upper layer is empty
        boolean visible = layer == 1 || (layer == 0 && tileMaps[1][(row - layerInfo[1][1]) * layerInfo[1][2] + (column - layerInfo[1][0])] == -1);
        // Only layers 0 and 1 can pass this test; any other layer number draws nothing.
        if (!visible) {
            return;
        }
        // Each tile definition takes four bytes: entry +1 is the image set, +2 the image in that
        // set and +3 the transform index, where 0 means a plain draw.
        int fid = tileDefs[layer][tileIdx * 4 + 3];
        int mid = tileDefs[layer][tileIdx * 4 + 1];
        int sid = tileDefs[layer][tileIdx * 4 + 2];
        if (fid == 0) {
            // Anchored bottom-centre at the bottom of its cell, using the layer's cell width [4]
            // and height [5], so an image taller than a cell reaches into the row above.
            g.drawImage(images[mid][sid], bounds[layer][2] + xAdd + column * layerInfo[layer][4] + (layerInfo[layer][4] >> 1), bounds[layer][3] + yAdd + row * layerInfo[layer][5] + layerInfo[layer][5], 0x20 | 1);
        } else {
            s.drawFrame(images[mid][sid], bounds[layer][2] + xAdd + column * layerInfo[layer][4] + (layerInfo[layer][4] >> 1), bounds[layer][3] + yAdd + row * layerInfo[layer][5] + layerInfo[layer][5], 0x20 | 1, DataUtil.transforms[fid]);
        }
    }

    private void drawHud(byte[] playerData, Image[] hudImages, Image[][] digitImages, int[] stageInfo, byte[][] powerLevels, byte[][] itemFrames, Image[] itemImages) {
        // The top 48 and bottom 72 pixels are filled with tiles, while the 200-pixel play area
        // only gets side and bottom borders so the map stays visible.
        drawTiles(hudImages, 0, 0, 240, 48, 0, 3);
        drawTiles(hudImages, 0, 48, 240, 200, 1, 2);
        drawTiles(hudImages, 0, 248, 240, 72, 0, 2);
        bufferGraphics.drawImage(hudImages[5], 8, 13, 0x10 | 4);
        // Two digits for playerData[10] - 1, drawn only while playerData[10] is positive.
        byte[] lives = toDigits(playerData[10] - 1, 2);
        if (playerData[10] > 0) {
            for (int i = 0; i < lives.length; i++) {
                bufferGraphics.drawImage(digitImages[0][lives[i]], 38 + i * 10, 21, 0x10 | 4);
            }
        }
        // One hudImages[4] icon for each unit of playerData[9] above 1, 12 pixels apart.
        for (int i = 0; i < playerData[9] - 1; i++) {
            bufferGraphics.drawImage(hudImages[4], 65 + 12 * i, 21, 0x10 | 4);
        }
        // The score is the sum of the two integers DataUtil.readInt reads at offsets 21 and 25. It
        // is shown as six zero-padded digits ending 5 pixels from the right edge.
        byte[] score = toDigits(DataUtil.readInt(playerData, 21) + DataUtil.readInt(playerData, 25), 6);
        for (int i = 0; i < score.length; i++) {
            bufferGraphics.drawImage(digitImages[0][score[i]], 240 - digitImages[0][score[i]].getWidth() * score.length - 5 + i * digitImages[0][score[i]].getWidth(), 21, 0x10 | 4);
        }
        // The timer shows only when stageInfo[0] is 1; at 300 or less it is drawn on even values
        // only, so it blinks. stageInfo[1] counts tenths of a second: 1234 gives 1234 / 600 = 2
        // minutes and 1234 % 600 / 10 = 3 seconds, shown as 02 and 03. Digit set 0 is used above
        // 600, set 1 from 600 down.
        if (stageInfo[0] == 1 && (stageInfo[1] > 300 || (stageInfo[1] <= 300 && stageInfo[1] % 2 == 0))) {
            int c = stageInfo[1] > 600 ? 0 : 1;
            byte[] minutes = toDigits(stageInfo[1] / 600, 2);
            for (int i = 0; i < minutes.length; i++) {
                // Five digit-width slots end 5 pixels from the right edge. Minutes fill slots 0
                // and 1, the glyph digitImages[c][10] is centred in slot 2, and seconds fill slots
                // 3 and 4.
                bufferGraphics.drawImage(digitImages[c][minutes[i]], 240 - digitImages[c][0].getWidth() * 5 + i * digitImages[c][0].getWidth() - 5, 237, 0x20 | 4);
            }
            bufferGraphics.drawImage(digitImages[c][10], 240 - digitImages[c][0].getWidth() * 5 + 2 * digitImages[c][0].getWidth() + (digitImages[c][0].getWidth() - digitImages[c][10].getWidth() >> 1) - 5, 248 - (digitImages[c][0].getHeight() - digitImages[c][10].getHeight() >> 1) - 10, 0x20 | 4);
            byte[] seconds = toDigits(stageInfo[1] % 600 / 10, 2);
            for (int i = 0; i < seconds.length; i++) {
                bufferGraphics.drawImage(digitImages[c][seconds[i]], 240 - digitImages[c][0].getWidth() * 5 + (3 + i) * digitImages[c][0].getWidth() - 5, 237, 0x20 | 4);
            }
        }
        int rowsX = 75;
        // The power rows stack upward so the last one ends at y 310; each row uses the same box
        // layout as the save slots.
        int rowsY = 310 - 18 * powerLevels.length;
        for (int i6 = 0; i6 < powerLevels.length; i6++) {
            for (int i7 = 0; i7 <= powerLevels[i6][2]; i7++) {
                bufferGraphics.setColor(0xFFFFFF);
                bufferGraphics.drawRect(rowsX + i7 * 18, rowsY + i6 * 18, 16, 16);
                if (i7 <= powerLevels[i6][1]) {
                    bufferGraphics.drawImage(itemImages[itemFrames[i6][powerLevels[i6][0]]], rowsX + i7 * 18 + 1, rowsY + i6 * 18 + 1, 0x10 | 4);
                }
            }
        }
    }

    /**
     * Right-aligns the decimal digits of value in an n-byte array and leaves the rest 0, so 42
     * with n = 6 gives 0,0,0,0,4,2. value must be non-negative with at most n digits. More digits
     * make the index negative and throw ArrayIndexOutOfBoundsException.
     */
    private byte[] toDigits(int value, int n) {
        byte[] digits = new byte[n];
        String s = "" + value;
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            digits[(digits.length - chars.length) + i] = (byte) (chars[i] - 48);
        }
        return digits;
    }

    private void drawDebris(int[][] debris, Image[] objectImages, short[][] bounds, byte[][] layerInfo) {
        if (debris != null) {
            for (int i = 0; i < debris.length; i++) {
                // Entries with [5] == 1 are drawn centred on cell ([3], [4]) with layer 1 cell
                // sizes and the bounds[0] camera. The image is objectImages[[2] / 2], so values 4
                // and 5 both show image 2.
                if (debris[i][5] == 1) {
                    bufferGraphics.drawImage(objectImages[debris[i][2] / 2], (bounds[0][2] + (debris[i][3] * layerInfo[1][4])) + (layerInfo[1][4] >> 1), (48 + bounds[0][3]) + (debris[i][4] * layerInfo[1][5]) + (layerInfo[1][5] >> 1), 1 | 2);
                }
            }
        }
    }

    private void drawDepthSorted(int[][] drawOrder, byte[] player, Image[] playerImages, byte[][][] playerFrames, int[][] flames, Image[] flameImages, byte[] flameFrames, ByteList bombList, IntList effectList, Image[][] effectImageSets, Image[] effectImages, byte[][][] bombFrames, byte[][][] effectFrames, byte[][] layerInfo, short[][] bounds) {
        if (drawOrder != null) {
            for (int i = 0; i < drawOrder.length; i++) {
                // Each drawOrder row is [kind, index]: 0 is the player, 1 flames[index], 2 a
                // bombList entry and 3 an effectList entry; other kinds are skipped. Rows are
                // drawn in array order, so the caller's order decides what overlaps what.
                switch (drawOrder[i][0]) {
                    case 0:
                        // Cell position times the layer 1 cell size plus pixel offsets [2] and
                        // [3]. Bytes [4], [5] and [6] are direction, action and frame, and [11] is
                        // the type passed on.
                        drawUnitSprite(0 + (player[0] * layerInfo[1][4] + player[2]), 48 + (player[1] * layerInfo[1][5] + player[3]), 0x20 | 1, player[4], player[5], player[6], playerImages, playerFrames, bounds, player[11]);
                        break;
                    case 1:
                        drawEffect(flames[drawOrder[i][1]], flameImages, bounds, layerInfo, flameFrames);
                        break;
                    case 2:
                        drawCell(bombList.get(drawOrder[i][1]), effectImageSets, effectImages, bombFrames, bounds, layerInfo, playerImages);
                        break;
                    case 3:
                        drawSprite(effectList.get(drawOrder[i][1]), effectFrames, effectImageSets, effectImages, bounds, layerInfo);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void drawEffect(int[] effect, Image[] images, short[][] bounds, byte[][] layerInfo, byte[] iconIndices) {
        // effect[3] picks what is drawn, and 0 or below draws nothing. 3 and 4 draw images[5]
        // centred on cell ([1], [5]). 1 and 2 draw images[2] bottom-centred at the bottom of cell
        // ([1], [2]), and 4 draws it there with transform 1 instead. 2 also hangs
        // images[iconIndices[[4]]] below that point.
        if (effect[3] > 0) {
            if (effect[3] == 3 || effect[3] == 4) {
                bufferGraphics.drawImage(images[5], 0 + bounds[0][2] + effect[1] * layerInfo[1][4] + (layerInfo[1][4] >> 1), 48 + bounds[0][3] + effect[5] * layerInfo[1][5] + (layerInfo[1][5] >> 1), 1 | 2);
            }
            if (effect[3] == 1 || effect[3] == 2) {
                bufferGraphics.drawImage(images[2], 0 + bounds[0][2] + effect[1] * layerInfo[1][4] + (layerInfo[1][4] >> 1), 48 + bounds[0][3] + effect[2] * layerInfo[1][5] + layerInfo[1][5], 0x20 | 1);
            } else if (effect[3] == 4) {
                spriteRenderer.drawFrame(images[2], 0 + bounds[0][2] + effect[1] * layerInfo[1][4] + (layerInfo[1][4] >> 1), 48 + bounds[0][3] + effect[2] * layerInfo[1][5] + layerInfo[1][5], 0x20 | 1, 1);
            }
            if (effect[3] == 2) {
                bufferGraphics.drawImage(images[iconIndices[effect[4]]], 0 + bounds[0][2] + effect[1] * layerInfo[1][4] + (layerInfo[1][4] >> 1), 48 + bounds[0][3] + effect[2] * layerInfo[1][5] + layerInfo[1][5], 0x10 | 1);
            }
        }
    }

    private void drawEnemies(ByteList enemies, Image[] enemyImages, byte[][] enemyFrames, short[][] bounds, byte[][] layerInfo) {
        for (int i = 0; i < enemies.count(); i++) {
            byte[] sv = enemies.get(i);
            // Only entries whose byte 20 is 1 are drawn. Normally the frame enemyFrames[[6]][[9]]
            // is bottom-centred at cell ([1], [2]) of 16 pixels, plus pixel offsets [3] and [4].
            if (sv[20] == 1) {
                if (sv[5] != 4) {
                    bufferGraphics.drawImage(enemyImages[enemyFrames[sv[6]][sv[9]]], bounds[0][2] + (sv[1] * 16) + sv[3], (48 + bounds[0][3]) + (sv[2] * 16) + sv[4], 0x20 | 1);
                } else {
                    // In state 4 the sprite is pushed 4 pixels along direction [7]: 0 up, 1 down,
                    // 2 left, 3 right.
                    byte[][] nudge = {{0, -4}, {0, 4}, {-4, 0}, {4, 0}};
                    bufferGraphics.drawImage(enemyImages[enemyFrames[sv[6]][sv[9]]], bounds[0][2] + (sv[1] * layerInfo[1][4]) + sv[3] + nudge[sv[7]][0], (48 + bounds[0][3]) + (sv[2] * layerInfo[1][5]) + sv[4] + nudge[sv[7]][1], 0x20 | 1);
                }
                // Odd values of byte 6 add the last enemy image 3 pixels above the sprite.
                if (sv[6] % 2 == 1) {
                    bufferGraphics.drawImage(enemyImages[enemyImages.length - 1], bounds[0][2] + (sv[1] * layerInfo[1][4]) + sv[3], (48 + bounds[0][3]) + (sv[2] * layerInfo[1][5]) + sv[4] - 3, 0x20 | 1);
                }
            }
        }
    }

    private void drawItems(ByteList items, byte[][] itemFrames, Image[] itemImages, short[][] bounds, byte[][] layerInfo) {
        for (int i = 0; i < items.count(); i++) {
            byte[] sv = items.get(i);
            // Visible when byte 5 is 1; the frame itemFrames[[0]][[4]] is centred on cell ([1],
            // [2]).
            if (sv[5] == 1) {
                bufferGraphics.drawImage(itemImages[itemFrames[sv[0]][sv[4]]], (bounds[0][2] + (sv[1] * layerInfo[1][4])) + (layerInfo[1][4] >> 1), ((48 + bounds[0][3]) + (sv[2] * layerInfo[1][5])) + (layerInfo[1][5] >> 1), 1 | 2);
            }
        }
    }

    private void drawOverlayTiles(byte[][][] overlayMap, byte[][] overlayFrames, Image[] overlayImages, short[][] bounds, byte[][] layerInfo) {
        // Columns bounds[1][4]..[6) and rows [5]..[7) are drawn with the layer 1 camera.
        // overlayMap is indexed [row][column], and each cell holds [frame set, frame], where -1
        // means empty.
        for (int j = bounds[1][4]; j < bounds[1][6]; j++) {
            for (int i = bounds[1][5]; i < bounds[1][7]; i++) {
                byte s = overlayMap[i][j][0];
                if (s != -1) {
                    bufferGraphics.drawImage(overlayImages[overlayFrames[s][overlayMap[i][j][1]]], (bounds[1][2] + (j * layerInfo[1][4])) + (layerInfo[1][4] >> 1), ((48 + bounds[1][3]) + (i * layerInfo[1][5])) + (layerInfo[1][5] >> 1), 1 | 2);
                }
            }
        }
    }

    private void drawCell(byte[] cell, Image[][] frameSets, Image[] images, byte[][][] frames, short[][] bounds, byte[][] layerInfo, Image[] unitImages) {
        // Cell layout: [0] kind, [1] and [2] the cell, [3] and [4] pixel offsets, [5] orientation,
        // [6] animation, [7] frame. Kinds 0..5 take images from frameSets[kind] and need [5] >= 0.
        // Kinds above 5 take them from images.
        if (cell[0] <= 5 && cell[5] >= 0) {
            if (cell[0] == 3 || cell[0] == 4) {
                // Kinds 3 and 4 map [5] through their row of this table to a transform index: kind
                // 4 with [5] = 1 uses transforms[2].
                int[][] orientations = {{0, 0, 0, 4}, {0, 2, 1, 3}};
                spriteRenderer.drawFrame(frameSets[cell[0]][frames[cell[0]][cell[6]][cell[7]]], 0 + bounds[0][2] + (cell[1] * layerInfo[1][4] + cell[3]), 48 + bounds[0][3] + (cell[2] * layerInfo[1][5] + cell[4]), 0x20 | 1, DataUtil.transforms[orientations[cell[0] - 3][cell[5]]]);
            } else if (cell[0] == 5 && cell[6] == 2) {
                // Kind 5 in animation 2 adds a per-orientation offset, for example 18 pixels down
                // for [5] = 0. It uses the next image in the set when [5] is 0 or 1.
                int[] orientations = {0, 2, 0, 2};
                int[][] offsets = {{0, 18}, {0, 0}, {9, 0}, {-9, 0}};
                spriteRenderer.drawFrame(frameSets[cell[0]][frames[cell[0]][cell[6]][cell[7]] + (cell[5] >= 2 ? 0 : 1)], 0 + bounds[0][2] + (cell[1] * layerInfo[1][4] + cell[3]) + offsets[cell[5]][0], 48 + bounds[0][3] + (cell[2] * layerInfo[1][5] + cell[4]) + offsets[cell[5]][1], 0x20 | 1, DataUtil.transforms[orientations[cell[5]]]);
            } else {
                bufferGraphics.drawImage(frameSets[cell[0]][frames[cell[0]][cell[6]][cell[7]]], 0 + bounds[0][2] + (cell[1] * layerInfo[1][4] + cell[3]), 48 + bounds[0][3] + (cell[2] * layerInfo[1][5] + cell[4]), 0x20 | 1);
            }
        } else if (cell[0] > 5) {
            if (cell[0] >= 12 && cell[0] <= 14 && cell[6] == 2) {
                // Kinds 12 to 14 in animation 2 shake sideways by -2, 0 and 2 pixels as [7] steps,
                // so [7] must stay below 6.
                int[] shake = {-2, 0, 2, 0, -2, 0};
                bufferGraphics.drawImage(images[frames[cell[0]][cell[6]][cell[7]]], 0 + bounds[0][2] + (cell[1] * layerInfo[1][4] + cell[3]) + shake[cell[7]], 48 + bounds[0][3] + (cell[2] * layerInfo[1][5] + cell[4]), 0x20 | 1);
            } else {
                bufferGraphics.drawImage(images[frames[cell[0]][cell[6]][cell[7]]], 0 + bounds[0][2] + (cell[1] * layerInfo[1][4] + cell[3]), 48 + bounds[0][3] + (cell[2] * layerInfo[1][5] + cell[4]), 0x20 | 1);
                // Kind 13 in animation 3 adds unitImages[33] 40 pixels above the cell.
                if (cell[0] == 13 && cell[6] == 3) {
                    bufferGraphics.drawImage(unitImages[33], 0 + bounds[0][2] + (cell[1] * layerInfo[1][4] + cell[3]), 48 + bounds[0][3] + (cell[2] * layerInfo[1][5] + cell[4]) - 40, 0x20 | 1);
                }
            }
        }
    }

    private void drawSprite(int[] buffer, byte[][][] frames, Image[][] imageSets, Image[] images, short[][] bounds, byte[][] layerInfo) {
        // Here buffer is the int[] parameter, which hides the image field of the same name. Its
        // layout is [0] kind, [1] animation, [2] frame, [3] and [4] pixel position from the camera
        // origin, and [5] orientation for kind 0. Kind 0 uses imageSets[4] with a transform, kinds
        // 1 and 2 draw images centred or bottom-centred, and kind 3 uses imageSets[0].
        switch (buffer[0]) {
            case 0: {
                int[] orientations = {0, 2, 1, 3};
                spriteRenderer.drawFrame(imageSets[4][frames[buffer[0]][buffer[1]][buffer[2]]], bounds[0][2] + buffer[3], bounds[0][3] + 48 + buffer[4], 1 | 2, DataUtil.transforms[orientations[buffer[5]]]);
                break;
            }
            case 1:
                bufferGraphics.drawImage(images[frames[buffer[0]][buffer[1]][buffer[2]]], bounds[0][2] + buffer[3], bounds[0][3] + 48 + buffer[4], 1 | 2);
                break;
            case 2:
                bufferGraphics.drawImage(images[frames[buffer[0]][buffer[1]][buffer[2]]], bounds[0][2] + buffer[3], bounds[0][3] + 48 + buffer[4], 0x20 | 1);
                break;
            case 3:
                bufferGraphics.drawImage(imageSets[0][frames[buffer[0]][buffer[1]][buffer[2]]], bounds[0][2] + buffer[3], bounds[0][3] + 48 + buffer[4], 0x20 | 1);
                break;
            default:
                break;
        }
    }

    private void drawMarkers(IntList markers, byte[][][] frames, Image[][] imageSets, Image[] images, short[][] bounds) {
        if (markers == null)
            return;
        for (int i = 0; i < markers.count(); i++) {
            int[] p = markers.get(i);
            // Entries with a negative animation or an empty frame list are skipped. Kinds 0..2 use
            // the matching image set bottom-centred, and kinds 3..5 use images centred with
            // transform index p[6].
            if (p[1] < 0 || frames[p[0]][p[1]].length <= 0) {
                continue;
            }
            switch (p[0]) {
                case 0:
                case 1:
                case 2:
                    bufferGraphics.drawImage(imageSets[p[0]][frames[p[0]][p[1]][p[2]]], bounds[0][2] + p[3], (48 + bounds[0][3]) + p[4], 0x20 | 1);
                    break;
                case 3:
                case 4:
                case 5:
                    spriteRenderer.drawFrame(images[frames[p[0]][p[1]][p[2]]], bounds[0][2] + p[3], (48 + bounds[0][3]) + p[4], 1 | 2, DataUtil.transforms[p[6]]);
                    break;
                default:
                    break;
            }
        }
    }

    private void drawBullets(Image[] images, IntList bullets, byte[] frames, short[][] bounds) {
        if (bullets == null)
            return;
        for (int i = 0; i < bullets.count(); i++) {
            int[] bullet = bullets.get(i);
            // Each bullet is [frame kind, x, y], in pixels from the camera origin, drawn centred.
            bufferGraphics.drawImage(images[frames[bullet[0]]], bounds[0][2] + bullet[1], (48 + bounds[0][3]) + bullet[2], 1 | 2);
        }
    }

    private void drawBombs(int[][] bombBuf, short[][] bounds, Image[] objectImages) {
        if (bombBuf == null) {
            return;
        }
        for (int i = 0; i < bombBuf.length; i++) {
            // Visible when [4] is 1; drawn as objectImages[6] centred at pixel position ([5], [6])
            // with transform index [3].
            if (bombBuf[i][4] == 1) {
                spriteRenderer.drawFrame(objectImages[6], bounds[0][2] + bombBuf[i][5], (48 + bounds[0][3]) + bombBuf[i][6], 1 | 2, DataUtil.transforms[bombBuf[i][3]]);
            }
        }
    }

    private void drawBossDialog(Image[] portraitImages, ByteList bombList, Image[] unitImages, String[] dialogTexts, Image[] uiImages, int[] stageInfo, int[] portraitIndices, byte[] settings) {
        int[][] lowerBoxLines = {{1, 1}};
        // Runs while state[14] is non-zero and state[3] is 1; state[4] steps through the sequence
        // and state[14] marks where the text ends. Steps 1..4 close the play area with a 200-pixel
        // gauge of 50-pixel steps. After 4, the two dialog frames, the unit image and the portrait
        // appear, and steps 5..7 open the gauge again.
        if (state[14] != 0 && state[3] == 1) {
            if (state[4] > 0 && state[4] <= 4) {
                drawGauge(0, 48, 200, 4, state[4], 0, 0);
            } else if (state[4] > 4) {
                drawTexturedFrame(0, 48, 240, 40, 32, 32, (byte) 0, uiImages);
                drawTexturedFrame(0, 208, 240, 40, 32, 32, (byte) 0, uiImages);
                bufferGraphics.drawImage(unitImages[17], 0 + uiImages[9].getWidth(), 208, 0x10 | 4);
                bufferGraphics.drawImage(portraitImages[portraitIndices[stageInfo[4]]], 235, 88, 0x20 | 8);
                if (state[4] >= 8 && state[4] < 8 + lowerBoxLines[settings[4]][stageInfo[4]]) {
                    if (dialogTexts != null) {
                        drawWrappedText(50, 219, dialogTexts, state[4] - 8, state[4] - 8 + 1);
                    }
                } else if (state[4] >= 8 + lowerBoxLines[settings[4]][stageInfo[4]] && state[4] < state[14] && dialogTexts != null) {
                    drawWrappedText(15, 61, dialogTexts, state[4] - 8, state[4] - 8 + 1);
                }
                // From step 8 on, the counter box sits in the bottom frame instead of a gauge.
                if (state[4] < 8) {
                    drawGauge(0, 48, 200, 4, state[4] - 4, 1, 0);
                } else {
                    drawCounterBox(219, settings);
                }
            }
        }
    }

    private void drawTeaching(int[] stageInfo, TeachProgress teachProgress, short[][] bounds, Image[] itemImages, byte[][] itemFrames, byte[] teachIcon, Image[] uiImages, byte[] settings) {
        int yAdd = 123;
        // Only stage mode 2 with teaching not finished draws anything. The panel covers the lower
        // 77 pixels of the play area, from y 171 to 248.
        if (stageInfo[0] != 2 || teachProgress.isFinished()) {
            return;
        }
        if (teachProgress.getLines() != null) {
            drawTexturedFrame(0, 48 + yAdd, 240, 200 - yAdd, 32, 32, (byte) 0, uiImages);
            // Lines from getTotal() up to getTotal() + getCurrent() are shown, so getCurrent()
            // acts as the number of lines.
            drawWrappedText(13, 48 + yAdd + 11, teachProgress.getLines(), teachProgress.getTotal(), teachProgress.getTotal() + teachProgress.getCurrent());
        }
        // Steps 14..21 add the icon itemFrames[teachIcon[0]][teachIcon[1]] beside the first line.
        if (teachProgress.getStep() >= 14 && teachProgress.getStep() < 22) {
            bufferGraphics.drawImage(itemImages[itemFrames[teachIcon[0]][teachIcon[1]]], 32, 48 + yAdd + 11 - 2, 0x20 | 1);
        }
        // The counter box appears at step 0 and from step 12 on.
        if (teachProgress.getStep() == 0 || teachProgress.getStep() >= 12) {
            drawCounterBox(48 + yAdd + 11 - 1, settings);
        }
    }

    private void drawStageBands() {
        // state[2] 0..3 opens the play area with the 200-pixel gauge and 5..8 closes it again; at
        // 4 the area is clear.
        if (state[2] >= 0 && state[2] < 4) {
            drawGauge(0, 48, 200, 4, state[2], 1, 0);
        } else if (state[2] > 4 && state[2] <= 8) {
            drawGauge(0, 48, 200, 4, state[2] - 4, 0, 0);
        }
    }

    public void drawLoadingBar(Image[] images, int mode) {
        // Mode 0 slides images[1] down inside a box the size of images[0], centred on screen;
        // other modes draw a percentage text and a line. Progress in both is state[0] out of
        // state[10], which must not be 0.
        clearScreen(0, bufferGraphics);
        if (mode == 0) {
            bufferGraphics.setClip(0, 0, 240, 320);
            int width = images[0].getWidth();
            int height = images[0].getHeight();
            int left = 0 + ((240 - width) >> 1);
            int top = 0 + ((320 - height) >> 1);
            bufferGraphics.setClip(left, top, width, height);
            bufferGraphics.setColor(mode == 0 ? 16518161 : 10027008);
            bufferGraphics.fillRect(left, top, width, height);
            bufferGraphics.setColor(0);
            // With a box 100 high, state[0] 30 and state[10] 60 put the slide point 50 pixels
            // below the box top. The black fill runs from there to the box bottom, and the clip
            // keeps images[1] inside the box.
            bufferGraphics.fillRect(left, top + state[0] * height / state[10], width, 0 + ((320 - height) >> 1) + height - (top + state[0] * height / state[10]));
            bufferGraphics.drawImage(images[1], left, top + state[0] * height / state[10], 4 | 0x10);
            bufferGraphics.drawImage(images[0], left, top, 4 | 0x10);
        } else {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 240, 320);
            bufferGraphics.setClip(0, 0, 240, 320);
            bufferGraphics.setColor(0xFF0000);
            // Example: state[0] 30 of 60 shows 50% and a line from x 5 to x 115 at y 280.
            drawText("\u52a0\u8f09\u6578\u64da: " + state[0] * 100 / state[10] + "%", 120, 288, 1 | 0x10);
            bufferGraphics.drawLine(5, 280, 230 * state[0] / state[10], 280);
        }
        bufferGraphics.setClip(0, 0, 240, 320);
    }

    private void drawMenuScreen(Image[] screenImages, byte[] menuState, byte[] selection, byte[] settings, Image[] menuImages, byte mode, String[][] helpTexts, String[] aboutTexts, byte[][] highScores, Image[][] digitImages, String charset, Image logo, Image[] itemImages, byte[] helpImageIndices, byte[][] itemFrames) {
        // menuState[0] selects the screen: 0 the main menu in mode 0 or the list in mode 1, 1
        // help, 2 settings, 3 high scores, 4 an image screen, 5 about text. mode also selects the
        // DataUtil.menuItems table, whose -1 entries hide rows.
        switch (menuState[0]) {
            case 0: {
                if (mode == 0) {
                    // In mode 0, state[5] picks the phase: 0 the title animation, 1 a flash, 2 the
                    // menu showing one label at a time. Every case returns, so the list below runs
                    // only for other modes.
                    switch (state[5]) {
                        case 0: {
                            clearScreen(0, bufferGraphics);
                            int[] titleY = {22, 43, 78, 109, 126, 126, 126, 126, 126, 126, 126, 126, 126, 126, 126};
                            // titleY has 15 entries, so state[0] must stay within 0..14; the
                            // second image appears from step 6.
                            bufferGraphics.drawImage(screenImages[2 + state[2]], 48, 0 + titleY[state[0]], 0x20 | 4);
                            if (state[0] >= 6) {
                                bufferGraphics.drawImage(screenImages[4 + state[3]], 106, 60, 0x20 | 4);
                            }
                            return;
                        }
                        case 1:
                            // state[4] picks one of eight fill colours, which alternate, to flash
                            // the screen.
                            clearScreen((new int[]{16777215, 0, 16777215, 0, 16777215, 0, 16777215, 16777215})[state[4]], bufferGraphics);
                            return;
                        case 2: {
                            String[][] mainLabels = {{"\u958b\u59cb\u904a\u6232", "\u7e7c\u7e8c\u904a\u6232", "\u5e6b\u52a9", "\u8a2d\u5b9a", "\u9ad8\u5206\u699c", "\u65b0\u54c1\u63a8\u8350", "\u95dc\u65bc", "\u4e0b\u8f09\u66f4\u591a", "\u9000\u51fa\u904a\u6232"}};
                            clearScreen(0, bufferGraphics);
                            drawTexturedFrame(0, 0, 240, 320, 32, 32, (byte) 0, menuImages);
                            bufferGraphics.drawImage(screenImages[6], 120, 10, 0x10 | 1);
                            bufferGraphics.drawImage(screenImages[4 + state[3]], 60, 95, 0x20 | 4);
                            bufferGraphics.drawImage(menuImages[3], 120, 270, 0x20 | 1);
                            bufferGraphics.drawImage(screenImages[1], 0, 0 + screenImages[1].getHeight() >> 1, 0x20 | 4);
                            // The label for selection[0] sits between arrows that move apart as
                            // state[1] grows.
                            drawButton(120, 235 - state[1], 265 + state[1], menuImages[8]);
                            drawShadowText(mainLabels[settings[4]][selection[0]], 120, 261, 0, 16580352, 0x20 | 1);
                            drawTouchButtonsLabel(3, settings, menuImages);
                            return;
                        }
                        default:
                            return;
                    }
                }
                String[][] pauseLabels = {{"\u7e7c\u7e8c\u904a\u6232", "\u91cd\u73a9\u672c\u5173", "\u5e6b\u52a9", "\u8a2d\u5b9a", "\u8fd4\u56de\u9078\u55ae"}};
                int row = 0;
                // Rows whose menuItems entry is -1 are skipped and row counts only the shown ones,
                // so the list closes up. The spacing 8 * (state[0] + 1) unfolds it as state[0]
                // grows.
                for (int k = 0; k < DataUtil.menuItems[mode][menuState[0]].length; k++) {
                    if (DataUtil.menuItems[mode][menuState[0]][k] != -1) {
                        int selected = selection[0] == k ? 1 : 0;
                        bufferGraphics.drawImage(menuImages[2 + selected], 0, 0 + row * 8 * (state[0] + 1) + menuImages[2 + selected].getHeight(), 0x20 | 4);
                        drawShadowText(pauseLabels[settings[4]][k], 0 + menuImages[2].getWidth() / 2, row * 8 * (state[0] + 1) + menuImages[2 + selected].getHeight() - 9, 0, 16580352, 1 | 0x20);
                        row++;
                    }
                }
                drawTouchButtonsLabel(5, settings, menuImages);
                break;
            }
            case 1: {
                clearScreen(0, bufferGraphics);
                drawTexturedFrame(0, 0, 240, 320, 32, 32, (byte) 0, menuImages);
                // A help page table with more than one entry means sectioned help. At menuState[1]
                // 0 the sections are listed, and section n shows helpTexts[n - 1] paged by
                // selection[2]. With a single entry, help is one text paged by selection[1].
                if (DataUtil.helpPageLines[settings[4]].length != 1) {
                    if (menuState[1] == 0) {
                        String[][] sections = {{"\u6e38\u620f\u4ecb\u7ecd", "\u57fa\u672c\u64cd\u4f5c", "\u7279\u6b8a\u64cd\u4f5c"}};
                        String[] title = {"\u5e2e  \u52a9"};
                        bufferGraphics.drawImage(menuImages[3], 120, 40, 0x20 | 1);
                        drawShadowText(title[settings[4]], 120, 31, 0, 0xFFFFFF, 0x20 | 1);
                        int row = 0;
                        for (int n = 0; n < DataUtil.menuItems[mode][menuState[0]].length; n++) {
                            if (DataUtil.menuItems[mode][menuState[0]][n] != -1) {
                                drawShadowText(sections[settings[4]][n], 120, 60 + 30 * row, 0, 0xFFFFFF, 0x20 | 1);
                                if (n == selection[1]) {
                                    // The cursor image marks the row equal to selection[1].
                                    spriteRenderer.drawFrame(menuImages[6], 10, 60 + 30 * row, 0x20 | 4, 2);
                                }
                                row++;
                            }
                        }
                        drawButton(240 - (menuImages[8].getWidth() >> 1), 40 + menuImages[8].getHeight() + state[11] - state[1], 320 - menuImages[9].getHeight() - menuImages[8].getHeight() - state[11] + state[1], menuImages[8]);
                        drawTouchButtonsLabel(0, settings, menuImages);
                        break;
                    }
                    if (helpTexts[menuState[1] - 1] != null) {
                        drawWrappedText(10, 10, helpTexts[menuState[1] - 1], selection[2] * DataUtil.helpPageLines[settings[4]][menuState[1] - 1], DataUtil.min((selection[2] + 1) * DataUtil.helpPageLines[settings[4]][menuState[1] - 1], helpTexts[menuState[1] - 1].length));
                    }
                    drawButton(240 - (menuImages[8].getWidth() >> 1), menuImages[8].getHeight() + state[11] - state[1], 320 - menuImages[9].getHeight() - menuImages[8].getHeight() - state[11] + state[1], menuImages[8]);
                    drawTouchButtonsLabel(1, settings, menuImages);
                    break;
                }
                String[] title = {"\u5e6b\u52a9"};
                bufferGraphics.drawImage(menuImages[3], 120, 70, 0x20 | 1);
                drawShadowText(title[settings[4]], 120, 61, 0, 0xFFFFFF, 0x20 | 1);
                if (helpTexts[0] != null) {
                    drawWrappedText(20, 70, helpTexts[0], selection[1] * DataUtil.helpPageLines[settings[4]][0], DataUtil.min((selection[1] + 1) * DataUtil.helpPageLines[settings[4]][0], helpTexts[0].length));
                }
                // pages inside the range listed in helpImageRanges show item pictures
                if (selection[1] >= DataUtil.helpImageRanges[0] && selection[1] < DataUtil.helpImageRanges[0] + DataUtil.helpImageRanges.length - 2) {
                    // helpImageRanges[0] is the first page with pictures, and later entries are
                    // cumulative start items. With {2, 0, 3, 5}, page 2 shows items 0..2 and page
                    // 3 items 3..4. Each item draws itemFrames[item][helpImageIndices[item]]
                    // right-aligned at x 20, 48 pixels apart from y 128.
                    for (int n = 0; n < DataUtil.helpImageRanges[selection[1] - DataUtil.helpImageRanges[0] + 2] - DataUtil.helpImageRanges[selection[1] - DataUtil.helpImageRanges[0] + 1]; n++) {
                        bufferGraphics.drawImage(itemImages[itemFrames[n + DataUtil.helpImageRanges[selection[1] - DataUtil.helpImageRanges[0] + 1]][helpImageIndices[n + DataUtil.helpImageRanges[selection[1] - DataUtil.helpImageRanges[0] + 1]]]], 20, 128 + 48 * n, 2 | 8);
                    }
                }
                drawButton(240 - (menuImages[8].getWidth() >> 1), menuImages[8].getHeight() + state[11] - state[1], 320 - menuImages[9].getHeight() - menuImages[8].getHeight() - state[11] + state[1], menuImages[8]);
                drawTouchButtonsLabel(1, settings, menuImages);
                break;
            }
            case 2: {
                clearScreen(0, bufferGraphics);
                drawTexturedFrame(0, 0, 240, 320, 32, 32, (byte) 0, menuImages);
                String[][] rowLabels = {{"\u97f3\u91cf", "\u96e3\u5ea6", "\u9707\u52a8", "\u901f\u5ea6", "\u8bed\u8a00", "\u6309\u9375"}};
                String[] title = {"\u8a2d\u5b9a"};
                // Rows are drawn only at the top level, menuState[1] == 0; other values leave just
                // the frame.
                if (menuState[1] == 0) {
                    bufferGraphics.drawImage(menuImages[3], 120, 70, 0x20 | 1);
                    drawShadowText(title[settings[4]], 120, 61, 0, 0xFFFFFF, 0x20 | 1);
                    int row = 0;
                    for (int j = 0; j < DataUtil.menuItems[mode][menuState[0]].length; j++) {
                        if (DataUtil.menuItems[mode][menuState[0]][j] != -1) {
                            drawShadowText(rowLabels[settings[4]][j], 90, 110 + 27 * row, 0, 0xFFFFFF, 0x20 | 1);
                            if (j == selection[1]) {
                                spriteRenderer.drawFrame(menuImages[6], 10, 110 + 27 * row, 0x20 | 4, 2);
                            }
                            // The outer index is settings[4], and its second entry is empty, so
                            // only 0 works. Row j shows the value text at index settings[j].
                            String[][][] values = {{new String[0], {"\u666e\u901a", "\u56f0\u96e3"}, {"\u958b", "\u95dc"}, {"\u6162", "\u4e2d", "\u5feb"}, {"\u4e2d\u6587", "English"}, {"\u64cd\u4f5c1", "\u64cd\u4f5c2"}}, new String[0][]};
                            switch (j) {
                                case 0:
                                    bufferGraphics.setColor(0xFFFFFF);
                                    // Row 0 is a level bar: optionLevels gives the number of boxes
                                    // and settings[0] the number filled, 9 pixels apart.
                                    for (int k = 0; k < DataUtil.optionLevels[mode][menuState[0]][j]; k++) {
                                        bufferGraphics.drawRect(120 + 9 * k, 110 + 27 * row - 13, 6, 12);
                                    }
                                    for (int k = 0; k < settings[j]; k++) {
                                        bufferGraphics.drawImage(menuImages[7], 120 + 9 * k + 1, 110 + 27 * row - 12, 0x10 | 4);
                                    }
                                    break;
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                    drawShadowText(values[settings[4]][j][settings[j]], 140, 110 + 27 * row, 0, 0xFFFFFF, 0x20 | 1);
                                    break;
                                default:
                                    break;
                            }
                            row++;
                        }
                    }
                    // While row 5 is selected, four lines of key help for layout settings[5]
                    // appear below the list.
                    if (selection[1] == 5) {
                        String[][][] keyHelp = {{{"2,4,6,8\u65b9\u5411", "5\u653e\u96f7", "7/9\u9059\u63a7\u96f7", "1/3\u6f86\u6c34"}, {"1,4,5,7\u65b9\u5411", "6\u653e\u96f7", "8/9\u9059\u63a7\u96f7", "2/3\u6f86\u6c34"}}};
                        for (int k = 0; k < keyHelp[settings[4]][settings[5]].length; k++) {
                            drawShadowText(keyHelp[settings[4]][settings[5]][k], 120, 220 + 24 * k, 0, 0xFFFFFF, 0x20 | 1);
                        }
                    }
                    drawButton(240 - (menuImages[8].getWidth() >> 1), 20 + menuImages[8].getHeight() + state[11] - state[1], 320 - menuImages[9].getHeight() - menuImages[8].getHeight() - state[11] + state[1], menuImages[8]);
                    drawTouchButtonsLabel(1, settings, menuImages);
                }
                break;
            }
            case 3:
                drawHighScores(menuImages, highScores, -1, 0, digitImages, charset, settings);
                break;
            case 4:
                drawImageScreenMode(logo, settings, menuImages, (byte) 0, null);
                break;
            case 5:
                clearScreen(0, bufferGraphics);
                drawTexturedFrame(0, 0, 240, 320, 32, 32, (byte) 0, menuImages);
                bufferGraphics.drawImage(menuImages[3], 120, 70, 0x20 | 1);
                drawShadowText((new String[]{"\u95dc \u65bc"})[settings[4]], 120, 61, 0, 0xFFFFFF, 0x20 | 1);
                if (aboutTexts != null) {
                    drawWrappedText(10, 70, aboutTexts, selection[1] * DataUtil.aboutPageLines[settings[4]][0], DataUtil.min((selection[1] + 1) * DataUtil.aboutPageLines[settings[4]][0], aboutTexts.length));
                }
                // The arrows show only when the about text is longer than one page.
                if (aboutTexts != null && aboutTexts.length > DataUtil.aboutPageLines[settings[4]][0]) {
                    drawButton(240 - (menuImages[8].getWidth() >> 1), 40 + menuImages[8].getHeight() + state[11] - state[1], 320 - menuImages[9].getHeight() - menuImages[8].getHeight() - state[11] + state[1], menuImages[8]);
                }
                drawTouchButtonsLabel(1, settings, menuImages);
                break;
            default:
                break;
        }
    }

    private void drawStageText(int[] stageInfo, byte[][] cardData, String[] stageTexts, Image[] uiImages, byte[] settings, byte[][] itemFrames, Image[] itemImages, int stageNum) {
        // Overlay for overlayMode 2: a framed panel over the play area with the stage title and a
        // page of stage text, paged as in drawStageInfo.
        drawTexturedFrame(0, 48, 240, 200, 32, 32, (byte) 0, uiImages);
        drawTiles(uiImages, 0, 48, 240, 200, 1, 2);
        bufferGraphics.drawImage(uiImages[3], 120, 83 + uiImages[3].getHeight(), 0x20 | 1);
        String[] title = {"\u7b2c" + stageNum + "\u95dc"};
        drawShadowText(title[settings[4]], 120, 74 + uiImages[3].getHeight(), 0, 0xFFFFFF, 0x20 | 1);
        if (stageTexts != null) {
            drawWrappedText(66, 103 + uiImages[3].getHeight(), stageTexts, stageTextPage(stageInfo) * DataUtil.stageTextLines[settings[4]][0], (stageTextPage(stageInfo) + 1) * DataUtil.stageTextLines[settings[4]][0]);
        }
        drawTouchButtonsLabel(4, settings, uiImages);
    }

    private void drawShadowText(String text, int xPos, int yPos, int shadowColor, int textColor, int anchor) {
        bufferGraphics.setColor(shadowColor);
        // Shadow first, one pixel right and down, then the text over it in textColor.
        drawText(text, (0 + xPos) + 1, (0 + yPos) + 1, anchor);
        bufferGraphics.setColor(textColor);
        drawText(text, 0 + xPos, 0 + yPos, anchor);
    }

    private void drawTexturedFrame(int x, int y, int width, int height, int w, int h, byte style, Image[] images) {
        // Fills the rectangle with colors[style] and tiles images[style] outward from its centre
        // in four mirrored quadrants, clipped to the rectangle. Each side gets ceil(width / w)
        // columns: 240 / 32 gives 8 columns at 16, 48, ... 240 pixels either side of the centre,
        // more than the 120 needed, and the clip drops the rest.
        int[] colors = {7149419, 1644397};
        bufferGraphics.setClip(0 + x, 0 + y, width, height);
        bufferGraphics.setColor(colors[style]);
        bufferGraphics.fillRect(0 + x, 0 + y, width, height);
        for (int i2 = 0; i2 < (width / w) + (width % w == 0 ? 0 : 1); i2++) {
            for (int i3 = 0; i3 < (height / h) + (height % h == 0 ? 0 : 1); i3++) {
                int[] pn = {1, -1, -1, 1};
                int[] nn = {1, 1, -1, -1};
                for (int k = 0; k < pn.length; k++) {
                    bufferGraphics.drawImage(images[style], (x + (width >> 1)) + (i2 * w + (w >> 1)) * pn[k], (y + (height >> 1)) + (i3 * h + (h >> 1)) * nn[k], 1 | 2);
                }
            }
        }
        // Resets to the full screen, not to any earlier clip.
        bufferGraphics.setClip(0, 0, 240, 320);
    }

    private void drawTouchButtonsLabel(int i, byte[] settings, Image[] images) {
        // i picks a pair [left, right] of offsets from image 9, and -1 hides that corner. For i =
        // 1 only images[10] is drawn at the bottom-right, and for i = 3 only images[9] at the
        // bottom-left. The table has one row, so settings[4] must be 0 and i must be in 0..5.
        byte[][][] touchButtonsIndex = {{{0, 1}, {-1, 1}, {0, 1}, {0, -1}, {-1, 1}, {0, 1}}};
        if (-1 != touchButtonsIndex[settings[4]][i][0]) {
            bufferGraphics.drawImage(images[9 + touchButtonsIndex[settings[4]][i][0]], 0, 320, 0x20 | 4);
        }
        if (-1 != touchButtonsIndex[settings[4]][i][1]) {
            bufferGraphics.drawImage(images[9 + touchButtonsIndex[settings[4]][i][1]], 240, 320, 0x20 | 8);
        }
    }

    public void drawWrappedText(int x, int y, String[] str, int start, int end) {
        // Draws lines start..end-1 of str, 24 pixels apart and top-left anchored (20 is 16 | 4).
        // Lines without "%%" keep the current colour. In a marked line each "%%" is followed by
        // two skipped characters, six hex digits for the colour, and then the text up to the next
        // "%%". Text before the first marker is not drawn.
        String segment = "";
        int searchFrom = 0;
        for (int i = start; i < end; i++) {
            int lineX = x;
            if (countOccurrences(str[i], "%%") != 0) {
                // each "%%" marker carries a six-digit hex colour four characters after it
                int index = str[i].indexOf("%%", searchFrom);
                for (; index != -1; index = str[i].indexOf("%%", index + 1)) {
                    bufferGraphics.setColor(parseColor(str[i].substring(index + 4, index + 4 + 6)));
                    if (str[i].indexOf("%%", index + 1) != -1) {
                        segment = str[i].substring(index + 10, str[i].indexOf("%%", index + 1));
                        drawText(segment, lineX, y + (i - start) * 24, 20);
                        // Segments follow one another along the line, advanced by widths measured
                        // with the font field, which paint applies to bufferGraphics.
                        lineX += font.stringWidth(segment);
                    } else {
                        countOccurrences(segment, "%%");
                        segment = str[i].substring(index + 10);
                        drawText(segment, lineX, y + (i - start) * 24, 20);
                    }
                }
                searchFrom = 0;
            } else {
                drawText(str[i], 0 + x, 0 + y + (i - start) * 24, 20);
            }
        }
    }

    private int parseColor(String str) {
        // Reads six hex digits, in either case, into 0xRRGGBB. Digit i is shifted left by 20 - 4i,
        // so "1a2b3c" gives 0x1A2B3C.
        int rgb = 0;
        int colorValue = 0;
        str = str.toLowerCase();
        String c = "";
        for (int i = 0; i < str.length(); i++) {
            if (i == str.length() - 1) {
                c = str.substring(i);
            } else {
                c = str.substring(i, i + 1);
            }
            char ch = c.charAt(0);
            if (ch >= '0' && ch <= '9') {
                colorValue = ch - 48;
            } else if (ch >= 'a' && ch <= 'f') {
                colorValue = (ch - 97) + 10;
            }
            rgb += colorValue << 20 - 4 * i;
        }
        return rgb;
    }

    public int countOccurrences(String text, String str) {
        // Matches may overlap because each search resumes one character after a hit: "%%%" counts
        // 2.
        int count = 0;
        int index = text.indexOf(str, 0);
        while (index != -1) {
            count++;
            index = text.indexOf(str, index + 1);
        }
        return count;
    }

    private void drawButton(int x, int topY, int bottomY, Image arrow) {
        // Draws the arrow bottom-centred at topY and again with transform 3 top-centred at
        // bottomY; callers move the two ends with their animation counters.
        bufferGraphics.drawImage(arrow, x, topY, 0x20 | 1);
        spriteRenderer.drawFrame(arrow, x, bottomY, 0x10 | 1, 3);
    }

    private void drawGauge(int xAdd, int yAdd, int h, int step, int processState, int direction, int color) {
        // Two bars 240 wide cover the top and bottom of an h-pixel band in steps of h / step.
        // Direction 1 shrinks them as processState grows, and direction 0 grows them. With h 80
        // and step 4, direction 1 gives bars of 80, 60, 40 and 20 for 0..3. The band stays fully
        // covered through 2, and at 3 a 40-pixel gap opens.
        bufferGraphics.setColor(color);
        if (direction == 1) {
            bufferGraphics.fillRect(0 + xAdd, 0 + yAdd, 240, (step - processState) * (h / step));
            bufferGraphics.fillRect(0 + xAdd, (0 + yAdd) + h - ((step - processState) * (h / step)), 240, (step - processState) * (h / step));
        } else if (direction == 0) {
            bufferGraphics.fillRect(0 + xAdd, 0 + yAdd, 240, processState * (h / step));
            bufferGraphics.fillRect(0 + xAdd, (0 + yAdd) + h - (processState * (h / step)), 240, processState * (h / step));
        }
    }

    private void drawUnitSprite(int x, int y, int anchor, int direction, int action, int frame, Image[] images, byte[][][] frames, short[][] bounds, byte type) {
        // Nothing is drawn for a negative action or for a type that is not a multiple of 3.
        if (action < 0 || type % 3 != 0) {
            return;
        }
        if (action != 6) {
            // Direction 3 is drawn through the sprite wrapper with transform 2. Direction 1 with
            // action 2 is lowered 10 pixels. Every position adds the camera offset bounds[0][2],
            // bounds[0][3].
            if (direction == 3) {
                spriteRenderer.drawFrame(images[frames[direction][action][frame]], x + bounds[0][2], y + bounds[0][3], anchor, 2);
            } else {
                int yOffset = 0;
                if (direction == 1 && action == 2) {
                    yOffset = 10;
                }
                bufferGraphics.drawImage(images[frames[direction][action][frame]], x + bounds[0][2], y + bounds[0][3] + yOffset, anchor);
            }
            if (action == 3) {
                int[] waterTransforms = {3, 1, 0, 2};
                int[][] pos = {{-10, -16, 0x20 | 4}, {10, 0, 0x10 | 8}, {-8, 0, 0x20 | 8}, {8, 0, 0x20 | 4}};
                // The first half of the frame list uses image 34 and the second half image 35. The
                // position, anchor and transform follow the unit's direction index, which is assumed
                // to be 0 to 3.
                spriteRenderer.drawFrame(images[34 + (frame < frames[direction][action].length / 2 ? 0 : 1)], x + bounds[0][2] + pos[direction][0], y + bounds[0][3] + pos[direction][1], pos[direction][2], DataUtil.transforms[waterTransforms[direction]]);
            } else if (action == 4) {
                // Action 4 adds images[33] 30 pixels above the anchor point.
                bufferGraphics.drawImage(images[33], x + bounds[0][2], y + bounds[0][3] - 30, 0x20 | 1);
            }
        } else {
            // Action 6 uses only the first image of its frame list. Unmirrored frame 2 is drawn 16
            // right and 16 up, and frame 6 is held 24 right (or left when mirrored) and 16 below
            // y.
            int[][][] arcOffsets = {{{0, 0}, {8, -8}, {16, -16}, {24, -8}}, {{0, 0}, {-8, -8}, {-16, -16}, {-24, -8}}};
            // Picks the mirrored offset set when the sprite's x, less bounds[0][1], lies in the
            // right half of the 240-pixel screen.
            int mirrored = (x - bounds[0][1]) > 120 ? 1 : 0;
            // The first four frames follow the table offsets. Later frames hold the last x offset
            // and drop 8 pixels per frame.
            if (frame < 4) {
                bufferGraphics.drawImage(images[frames[direction][action][0]], x + bounds[0][2] + arcOffsets[mirrored][frame][0], y + bounds[0][3] + arcOffsets[mirrored][frame][1], anchor);
            } else {
                bufferGraphics.drawImage(images[frames[direction][action][0]], x + bounds[0][2] + arcOffsets[mirrored][arcOffsets[mirrored].length - 1][0], y + bounds[0][3] + (frame - 4) * 8, anchor);
            }
        }
    }

    public void exitGame() {
        // Stops the frame loop; destroyApp follows on the loop thread once it sees the flag.
        stopGame();
    }

    public void drawStageResult(int[] scores, Image[] screenImages, byte[] settings, Image[] uiImages, byte[][] highScores, Image[][] digitImages, Image[] effectImages, byte[][][] unitFrames, String charset, int speed, short[][] frameNums, short[][] frameStates, Image[] layerImages, String[] helpTexts, short[][] bounds) {
        // state[9] picks the phase. 0 is the score board with the lives line, 1 name entry, 2 high
        // scores with row state[2] blinking by state[3]. 3 is an outro strip scrolled in direction
        // 1, with its gauges and the help page at step 4.
        switch (state[9]) {
            case 0:
                drawScoreBoard(screenImages, digitImages, scores, effectImages, settings, true);
                break;
            case 1:
                drawNameEntry(screenImages, digitImages, scores, charset, settings, state[3]);
                break;
            case 2:
                drawHighScores(screenImages, highScores, state[2], state[3], digitImages, charset, settings);
                break;
            case 3:
                clearScreen(0, bufferGraphics);
                if (state[0] > 0 && state[0] < 8) {
                    drawScrollingLayer(speed, frameNums, frameStates, layerImages, effectImages, unitFrames, bounds, (byte) 1);
                }
                bufferGraphics.setClip(0, 0, 240, 320);
                if (state[0] >= 0 && state[0] < 4) {
                    drawGauge(0, 90, 80, 4, state[0], 1, 0);
                } else if (state[0] > 4 && state[0] < 8) {
                    drawGauge(0, 90, 80, 4, state[0] - 4, 0, 0);
                }
                if (state[0] == 4) {
                    drawHelpText(helpTexts, settings);
                }
                break;
            default:
                break;
        }
    }

    public void drawGameResult(int[] scores, Image[] screenImages, byte[] settings, Image[] uiImages, byte[][] highScores, Image[][] digitImages, Image[] effectImages, String charset, Image[] gameOverImages, byte[][] sparkOffsets) {
        // The same phases as drawStageResult without the outro, plus -1 for the game-over screen;
        // this score board leaves out the lives line.
        switch (state[9]) {
            case -1:
                drawGameOver(gameOverImages, screenImages, settings, sparkOffsets);
                break;
            case 0:
                drawScoreBoard(screenImages, digitImages, scores, effectImages, settings, false);
                break;
            case 1:
                drawNameEntry(screenImages, digitImages, scores, charset, settings, state[3]);
                break;
            case 2:
                drawHighScores(screenImages, highScores, state[2], state[3], digitImages, charset, settings);
                break;
            default:
                break;
        }
    }

    private void drawGameOver(Image[] gameOverImages, Image[] screenImages, byte[] settings, byte[][] sparkOffsets) {
        int[] titleY = {12, 25, 43, 59, 58, 59, 58};
        String[] title = {"\u904a\u6232\u5931\u6557"};
        int yAdd = 96;
        clearScreen(0, bufferGraphics);
        drawTexturedFrame(0, 0, 240, 320, 32, 32, (byte) 1, screenImages);
        bufferGraphics.drawImage(screenImages[3], 120, yAdd + 0 + titleY[state[5]], 0x20 | 1);
        drawShadowText(title[settings[4]], 120, yAdd - 9 + titleY[state[5]], 0, 0xFFFFFF, 0x20 | 1);
        bufferGraphics.drawImage(gameOverImages[0], 120, yAdd + 0 + 95, 0x20 | 1);
        for (int i = 0; i < 4; i++) {
            // Four sparks 3 apart run around a ring of state[17] + 1 positions from sparkOffsets.
            // With state[17] 9 and state[7] 5, spark 2 is at 11 and wraps to 1. Positions 0, 1 and
            // state[17] use the bright image.
            int spark = state[7] + 3 * i > state[17] ? state[7] + 3 * i - state[17] - 1 : state[7] + 3 * i;
            int bright = 0;
            if (spark == 0 || spark == 1 || spark == state[17]) {
                bright = 1;
            }
            bufferGraphics.drawImage(gameOverImages[1 + bright], 120 + sparkOffsets[spark][0], yAdd + 0 + 70 + sparkOffsets[spark][1], 0x20 | 1);
        }
        // Full-screen gauge of five 64-pixel steps; state[6] flips its direction.
        drawGauge(0, 0, 320, 5, state[0], 1 - state[6], 0);
        // The corner label appears once both the gauge and the title have reached their ends,
        // state[10] and state[15].
        if (state[0] == state[10] && state[5] == state[15]) {
            drawTouchButtonsLabel(3, settings, screenImages);
        }
    }

    private void drawScoreBoard(Image[] screenImages, Image[][] digitImages, int[] scores, Image[] effectImages, byte[] settings, boolean isFinish) {
        String[][] scoreInfo = {{"\u6575\u4eba\u5f97\u5206", "\u9053\u5177\u5f97\u5206", "\u6642\u9593\u5f97\u5206", "\u547d\u6578\u6e1b\u5206", "\u7e3d\u5f97\u5206"}};
        clearScreen(0, bufferGraphics);
        drawTexturedFrame(0, 0, 240, 320, 32, 32, (byte) 0, screenImages);
        int yAdd = 96;
        // Every score but the last gets a label and six digits ending 15 pixels from the right
        // edge, 24 pixels apart.
        for (int i = 0; i < scores.length - 1; i++) {
            drawShadowText(scoreInfo[settings[4]][i], 15, yAdd + 5 + i * 24, 0, 16580352, 0x10 | 4);
            byte[] digits = toDigits(scores[i], 6);
            for (int j = 0; j < digits.length; j++) {
                bufferGraphics.drawImage(digitImages[0][digits[j]], 240 - (15 + digits.length * digitImages[0][digits[j]].getWidth()) + digitImages[0][digits[j]].getWidth() * j, yAdd + 5 + i * 24, 0x10 | 4);
            }
        }
        // The finishing board shows the last score as two digits after effectImages[17], with an x
        // mark made of two crossing lines between them.
        if (isFinish) {
            bufferGraphics.drawImage(effectImages[17], 100, 300, 0x20 | 8);
            byte[] lives = toDigits(scores[scores.length - 1], 2);
            for (int j = 0; j < lives.length; j++) {
                bufferGraphics.drawImage(digitImages[1][lives[j]], 140 + j * digitImages[1][lives[j]].getWidth(), 300, 0x20 | 4);
            }
            drawRule(115, 290, 125, 300, 16580352);
            drawRule(125, 290, 115, 300, 16580352);
        }
        // The corner label waits for state[4] == 1.
        if (state[4] == 1) {
            drawTouchButtonsLabel(3, settings, screenImages);
        }
    }

    private void drawHighScores(Image[] screenImages, byte[][] highScores, int row, int blink, Image[][] digitImages, String charset, byte[] settings) {
        String[] title = {"\u9ad8\u5206\u699c"};
        clearScreen(0, bufferGraphics);
        drawTexturedFrame(0, 0, 240, 320, 32, 32, (byte) 0, screenImages);
        int yAdd = 96;
        bufferGraphics.drawImage(screenImages[3], 120, yAdd + 20, 0x20 | 1);
        drawShadowText(title[settings[4]], 120, yAdd + 20 - 9, 0, 0xFFFFFF, 0x20 | 1);
        for (int i = 0; i < highScores.length; i++) {
            // When blink is non-zero, the rank and name of the given row are left out, so that
            // row blinks while its score stays visible.
            if (i != row || blink == 0) {
                drawShadowText("" + (i + 1), 35, yAdd + 45 + 24 * i, 0, 16580352, 0x10 | 4);
                for (int j = 0; j <= 2; j++) {
                    // Each name is three charset indices in bytes 0..2 of its entry; the score
                    // comes from DataUtil.readInt at offset 3.
                    drawShadowText("" + charset.charAt(highScores[i][j]), 55 + j * 10, yAdd + 45 + 24 * i, 0, 16580352, 0x10 | 4);
                }
            }
            byte[] digits = toDigits(DataUtil.readInt(highScores[i], 3), 6);
            for (int j = 0; j < digits.length; j++) {
                bufferGraphics.drawImage(digitImages[0][digits[j]], 240 - (35 + digits.length * digitImages[0][digits[j]].getWidth()) + digitImages[0][digits[j]].getWidth() * j, yAdd + 50 + 24 * i, 0x10 | 4);
            }
        }
        drawTouchButtonsLabel(1, settings, screenImages);
    }

    private void drawNameEntry(Image[] screenImages, Image[][] digitImages, int[] scores, String charset, byte[] settings, int blink) {
        String[] input = {"\u8f38\u5165\u540d\u5b57"};
        clearScreen(0, bufferGraphics);
        drawTexturedFrame(0, 0, 240, 320, 32, 32, (byte) 0, screenImages);
        int yAdd = 96;
        bufferGraphics.drawImage(screenImages[3], 120, yAdd + 40, 0x20 | 1);
        drawShadowText(input[settings[4]], 120, yAdd + 40 - 9, 0, 0xFFFFFF, 0x20 | 1);
        for (int i = 0; i <= 2; i++) {
            drawShadowText("" + charset.charAt(state[5 + i]), 100 + i * 20, yAdd + 75, 0, 16580352, 0x20 | 1);
        }
        // The arrow pair marks letter state[0] of three, which are 20 pixels apart, and the side
        // arrows move outward by state[3].
        drawButton(100 + state[0] * 20, yAdd + 75 - 22 - state[3], yAdd + 75 + state[3], screenImages[8]);
        bufferGraphics.drawImage(screenImages[6], 90 - state[3], yAdd + 75 - 11, 8 | 2);
        spriteRenderer.drawFrame(screenImages[6], 150 + state[3], yAdd + 75 - 11, 4 | 2, 2);
        drawTouchButtonsLabel(3, settings, screenImages);
    }

    public void setSkinImage(Image image, byte[] settings, Image[] uiImages, Image[] loadImages) {
        drawImageScreenMode(image, settings, uiImages, (byte) 1, loadImages);
    }

    public void drawImageScreenMode(Image image, byte[] settings, Image[] uiImages, byte mode, Image[] loadImages) {
        // In mode 1 the loading bar shows until state[0] reaches state[10]; only then is the image
        // drawn centred.
        if (state[0] < state[10] && mode == 1) {
            drawLoadingBar(loadImages, 0);
            return;
        }
        clearScreen(0, bufferGraphics);
        if (image != null) {
            bufferGraphics.drawImage(image, (240 - image.getWidth()) >> 1, (320 - image.getHeight()) >> 1, 0x10 | 4);
        }
        drawTouchButtonsLabel(1, settings, uiImages);
    }

    private void drawRule(int startX, int startY, int endX, int endY, int color) {
        bufferGraphics.setColor(color);
        bufferGraphics.drawLine(startX, startY, endX, endY);
    }

    public void hideNotify() {
        // Canvas hide and show callbacks pause and resume the game logic; the frame loop itself
        // keeps running.
        logic.pause();
    }

    public void showNotify() {
        logic.resume();
    }

    public void releaseMapBuffers() {
        // releaseMapBuffers, showMenu, updateAnimations and updateCamera each just drop the map
        // caches.
        releaseCaches();
    }

    public void showMenu() {
        releaseCaches();
    }

    public void updateAnimations() {
        releaseCaches();
    }

    public void updateCamera() {
        releaseCaches();
    }

    /**
     * Drops the map buffers so their memory can be reclaimed. drawStageInfo recreates them before
     * the map is drawn again.
     */
    private void releaseCaches() {
        mapBuffer = null;
        mapGraphics = null;
        mapRenderer = null;
        tempBuffer = null;
        tempGraphics = null;
    }

    /**
     * Maps the stage state to a text page: 0 gives page 0, 1 gives page 1 plus stageInfo[2], and 2
     * gives page 4. Any other value gives -1, so callers would start reading at a negative line.
     */
    private int stageTextPage(int[] stageInfo) {
        int index = -1;
        switch (stageInfo[0]) {
            case 0:
                index = 0;
                break;
            case 1:
                index = 1 + stageInfo[2];
                break;
            case 2:
                index = 4;
                break;
            default:
                break;
        }
        return index;
    }

    public void drawCounterBox(int y, byte[] settings) {
        String[] number = {"5", "6"};
        int width = 18;
        int height = 24;
        // An 18x24 box centred on x 120, whose top edge is 24 pixels above y. settings[5]
        // selects which of the two strings is shown.
        int xPos = 120 - (width >> 1);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(xPos, y - 22 - 2, width, height);
        bufferGraphics.setColor(0xFFFFFF);
        drawText(number[settings[5]], 120, y - 22 - 1, 0x10 | 1);
    }

    private void drawTiles(Image[] images, int x, int y, int w, int h, int mode, int dir) {
        if (mode == 0) {
            bufferGraphics.setClip(0 + x, 0 + y, w, h);
            for (int i = 0; i < w; i += 16) {
                for (int j = 0; j < h; j += 16) {
                    bufferGraphics.drawImage(images[14], (0 + x) + i, (0 + y) + j, 0x10 | 4);
                }
            }
            bufferGraphics.setClip(0, 0, 240, 320);
        }
        for (int i = 0; i < h; i += 16) {
            bufferGraphics.drawImage(images[17], 0, (0 + y) + i, 0x10 | 4);
            spriteRenderer.drawFrame(images[17], 0 + w, (0 + y) + i, 0x10 | 8, 3);
        }
        for (int i = 0; i < w; i += 16) {
            if ((dir & 1) != 0) {
                spriteRenderer.drawFrame(images[15], (0 + x) + i, 0 + y, 0x10 | 4, 3);
            }
            if ((dir & 2) != 0) {
                bufferGraphics.drawImage(images[15], (0 + x) + i, 0 + y + h, 0x20 | 4);
            }
        }
        if ((dir & 1) != 0) {
            spriteRenderer.drawFrame(images[16], 0 + x, 0 + y, 0x10 | 4, 5);
            spriteRenderer.drawFrame(images[16], 0 + x + w, 0 + y, 0x10 | 8, 3);
        }
        if ((dir & 2) != 0) {
            bufferGraphics.drawImage(images[16], 0 + x, 0 + y + h, 0x20 | 4);
            spriteRenderer.drawFrame(images[16], 0 + x + w, 0 + y + h, 0x20 | 8, 6);
        }
    }

    private void scrollMapBuffer(int x, int y, int width, int height, int offsetX, int offsetY, int anchor) {
        // Copies the map image into tempBuffer and draws it back into mapGraphics shifted by
        // offsetX and offsetY. This moves what stays on screen without redrawing tiles. MIDP does
        // not let an image be drawn onto its own Graphics, hence the second image. The strip
        // opened by the shift keeps old pixels until drawMap redraws that range of tiles.
        tempGraphics.drawImage(mapBuffer, 0, 0, 0x10 | 4);
        mapGraphics.drawImage(tempBuffer, offsetX, offsetY, 0x10 | 4);
    }

    private void drawText(String text, int x, int y, int anchor) {
        bufferGraphics.drawString(text, x, y, anchor);
    }

    public void drawSmsDialog(int offer, byte phase, Image[] uiImages, byte[][] defs) {
        // offer picks the title and status text among four, and phase picks the body. 0 shows the
        // offer lines (none for offer 2), a line with DataUtil.price and two corner labels. 1
        // shows only a status line, and 2 and 3 a status line and the right corner label.
        String[] titles = {"\u958b\u5553\u95dc\u5361", "\u53d1\u9001\u9ad8\u5206", "\u83b7\u5f97\u9053\u5177", "\u83b7\u5f97\u751f\u547d"};
        clearScreen(0, bufferGraphics);
        drawTexturedFrame(0, 0, 240, 320, 32, 32, (byte) 0, uiImages);
        bufferGraphics.drawImage(uiImages[3], 120, 60, 0x20 | 1);
        drawShadowText(titles[offer], 120, 53, 0, 0xFFFFFF, 0x20 | 1);
        switch (phase) {
            case 0: {
                bufferGraphics.setColor(0xFFFFFF);
                String[][] status = {{"\u606d\u559c\uff01\u60a8\u5df2\u5b8c\u6210\u514d\u8cbb\u7248\u9ad4", "\u9a57\uff01\u60f3\u8981\u7e7c\u7e8c\u6311\u6230\u6b63\u5f0f\u7248", "\uff1f\u66f4\u591a\u7684\u8d85\u7d1a\u9053\u5177\uff0c\u66f4\u96aa", "\u7684\u9677\u9631\u6a5f\u95dc,\u66f4\u602a\u7684\u8b8a\u7a2e", "\u6575\u4eba\uff0c\u66f4\u72e0\u7684\u66b4\u529b\u95dc\u4e3b\u5c31", "\u5728\u524d\u65b9\u864e\u8996\u7708\u7708\uff0c\u53ea\u8981\u4e0b", "\u8f09\u6b63\u5f0f\u7248\uff0c\u60a8\u5c31\u53ef\u4ee5\u9ad4\u9a57", "\u591a\u905440\u500b\u7684\u5168\u65b0\u95dc\u5361\uff01\u6fc0", "\u60c5\u7121\u9650\u76e1\u5728\u300a\u7206\u7206\u963f\u7d66\u300b", "\u6b63\u5f0f\u7248\uff01"}, {"\u53d1\u9001\u9ad8\u5206,\u83b7\u53d6\u6392\u540d"}, {""}, {"\u83b7\u5f973\u6b21\u539f\u5730\u590d\u6d3b\u3002\u8d60\u9001\u901f", "\u5ea6\u5168\u6ee1\u3001\u5a01\u529b\u5168\u6ee1\u3001\u8fde\u96f7\u6570", "\u91cf\u6700\u5927\u3001\u5e76\u62e5\u6709\u8e22\u96f7\u3001\u7a7f", "\u5899\u3001\u9065\u63a7\u7684\u80fd\u529b\u3002\u4ec5\u9650\u672c\u5173\u3002"}};
                String[] cardNote = {"\u672c\u6b21\u6536\u8d39\u5c06\u6c38\u4e45\u663e\u793a\u672a\u83b7", "\u5f97\u5361\u7247\u6240\u5728\u7684\u5173\u5361,\u8be5\u5173", "\u5361\u5c06\u4ee5\u95ea\u70c1\u7684\u65b9\u5f0f\u63d0\u793a\u3002", "\u6536\u96c610\u5f20\u5361\u7247\u80fd\u591f\u5f00\u542f\u9690", "\u85cf\u5173\uff0c\u5e76\u83b7\u5f97\u672c\u6e38\u620f\u6700\u5f3a", "\u80fd\u529b:\u65e0\u9650\u5927\u7ea2\u96f7\u3002"};
                if (offer != 2) {
                    for (int line = 0; line < status[offer].length; line++) {
                        bufferGraphics.drawString(status[offer][line], 10, 110 + 22 * line - 20, 0x20 | 4);
                    }
                }
                bufferGraphics.drawString("\u6b63\u5f0f\u7248\u672c\u65b0\u53f0\u5e63" + DataUtil.price + "\u5143", 120, 315, 0x20 | 1);
                bufferGraphics.setColor(0xFF0000);
                bufferGraphics.drawString(offer == 0 ? "\u958b\u5553" : "\u958b\u5553", 5, 315, 0x20 | 4);
                bufferGraphics.drawString("\u8fd4\u56de", 235, 315, 0x20 | 8);
                break;
            }
            case 1: {
                bufferGraphics.setColor(0xFFFFFF);
                String[] statusNum = {"\u958b\u5553\u95dc\u5361\u4e2d", "\u53d1\u9001\u6700\u9ad8\u5206\u4e2d", "\u83b7\u5f97\u5347\u7ea7\u9053\u5177\u4e2d", "\u83b7\u5f97\u751f\u547d\u4e2d"};
                bufferGraphics.drawString(statusNum[offer], 120, 160, 0x20 | 1);
                break;
            }
            case 2: {
                bufferGraphics.setColor(0xFFFFFF);
                String[] statusType = {"\u958b\u5553\u95dc\u5361\u5931\u6557", "\u53d1\u9001\u6700\u9ad8\u5206\u5931\u8d25", "\u83b7\u5f97\u5347\u7ea7\u9053\u5177\u5931\u8d25", "\u83b7\u5f97\u751f\u547d\u5931\u8d25"};
                bufferGraphics.drawString(statusType[offer], 120, 160, 0x20 | 1);
                bufferGraphics.setColor(0xFF0000);
                bufferGraphics.drawString("\u8fd4\u56de", 235, 315, 0x20 | 8);
                break;
            }
            case 3: {
                bufferGraphics.setColor(0xFFFFFF);
                String[] statusInfo = {"\u958b\u5553\u95dc\u5361\u6210\u529f", "\u53d1\u9001\u6700\u9ad8\u5206\u6210\u529f", "\u83b7\u5f97\u5347\u7ea7\u9053\u5177\u6210\u529f", "\u83b7\u5f97\u751f\u547d\u6210\u529f"};
                bufferGraphics.drawString(statusInfo[offer], 120, 160, 0x20 | 1);
                bufferGraphics.setColor(0xFF0000);
                bufferGraphics.drawString("\u8fd4\u56de", 235, 315, 0x20 | 8);
                break;
            }
            default:
                break;
        }
    }

    public void openUpdateUrl() {
        try {
            // Stops the loop before asking the platform to open the URL in the updateUrl
            // application property. Any exception, such as ConnectionNotFoundException, is
            // ignored, so the application still shuts down.
            stopGame();
            if (midlet.platformRequest(midlet.getAppProperty("updateUrl"))) {
            }
        } catch (Exception e) {
        }
    }

    public void openMoreGames() {
        // Same as openUpdateUrl with the moreGameUrl property, except that stopGame runs outside
        // the try.
        stopGame();
        try {
            if (midlet.platformRequest(midlet.getAppProperty("moreGameUrl"))) {
            }
        } catch (Exception exception) {
        }
    }

    public void drawPressAnyKey() {
        String[] strs = {"\u8acb\u6309\u4efb\u610f\u9375", "\u7e7c\u7e8c\u904a\u6232"};
        clearScreen(7149419, bufferGraphics);
        bufferGraphics.setColor(0xFFFFFF);
        for (int i = 0; i < strs.length; i++) {
            drawText(strs[i], 120, 160 + 20 * i, 0x20 | 1);
        }
    }
}
