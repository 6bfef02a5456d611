/*
 * Declares the screens and actions that a game implementation must supply: notice, logo, loading,
 * music question, menu, save slots, story and map, stage info, play, SMS dialog and results, plus
 * setting image sets, camera and animation updates, releasing map buffers, exit and link actions.
 * The larger drawing methods receive their images, byte, short and int tables and texts as
 * parameters. Methods such as drawNotice, showMenu and exitGame take no arguments.
 */
package app.game.scene;

import javax.microedition.lcdui.Image;

public interface SpriteSheetLoader {

  void loadIntTable(int[] table);

  void drawNotice();

  void drawLogo(Image[] images);

  void drawLoadingImage(Image[] images);

  void drawMusicQuestion(byte[] table);

  /**
   * Arguments are matched by position only. Several parameters share a type, such as the byte[]
   * and Image[] groups, so a call that swaps two of them still compiles. The order here must stay
   * in step with every implementation and call site.
   */
  void drawMenuScreen(Image[] firstImages, byte[] firstBytes, byte[] secondBytes, byte[] thirdBytes,
      Image[] secondImages, String[][] textTable, String[] texts, byte[][] firstByteTable, Image[][] imageTable,
      String text, Image image, Image[] thirdImages, byte[] fourthBytes, byte[][] secondByteTable);

  void setDoorImages(Image[] images);

  void setIntroImages(Image[] images);

  void drawSaveSlots(byte[] bytes, Image[] firstImages, byte[][] firstByteTable, Image[] secondImages,
      byte[][] secondByteTable, Image[] thirdImages, byte[][][] firstByteCube, short[][] shortTable,
      byte[][][] secondByteCube);

  void drawStoryAndMap(Image[] firstImages, int value, short[][] firstShortTable, short[][] secondShortTable,
      Image[] secondImages, String[] texts, Image[] thirdImages, byte[][] firstByteTable, byte[][] secondByteTable,
      short[][] thirdShortTable, Image[] fourthImages, byte[][][] byteCube, Image[] fifthImages,
      byte[][] thirdByteTable, byte[] firstBytes, byte[] secondBytes, byte flag, byte[][] fourthByteTable);

  void drawLoadingText(Image[] images);

  void drawStageInfo(int[] values, String[] texts, Image[] images, byte[] bytes, int count);

  /**
   * Takes 51 arguments in a fixed order, with ByteList, IntList and TeachProgress objects mixed
   * among the arrays. Runs of same-typed parameters, like the three leading byte[][] tables, let a
   * misordered call compile without error, so change the signature together with its
   * implementations and callers.
   */
  void drawPlay(byte[][] firstByteTable, byte[][] secondByteTable, byte[][] thirdByteTable, short[][] shortTable,
      Image[][] firstImageTable, Image[] firstImages, byte[] firstBytes, byte[] secondBytes, byte[] thirdBytes,
      Image[] secondImages, byte flag, String[][] textTable, byte[] fourthBytes, Image[] thirdImages,
      byte[][][] firstByteCube, ByteList firstEntity, Image[] fourthImages, byte[][] fourthByteTable,
      Image[][] secondImageTable, ByteList secondEntity, Image[][] thirdImageTable, Image[] fifthImages,
      byte[][][] secondByteCube, byte[][][] thirdByteCube, byte[][] fifthByteTable, Image[] sixthImages,
      ByteList thirdEntity, byte[][] sixthByteTable, Image[] seventhImages, int[][] firstIntTable,
      int[][] secondIntTable, Image[] eighthImages, byte[] fifthBytes, IntList firstGroup,
      byte[][][] fourthByteCube, IntList secondGroup, byte[][][] fifthByteCube, IntList thirdGroup,
      byte[] sixthBytes, int[] firstInts, String[] firstTexts, int[] secondInts, int[][] thirdIntTable,
      int[][] fourthIntTable, TeachProgress handler, byte[] seventhBytes, ByteList fourthEntity,
      byte[][] seventhByteTable, String[] secondTexts, byte[] eighthBytes, int value);

  void drawGameResult(int[] values, Image[] firstImages, byte[] bytes, Image[] secondImages, byte[][] firstByteTable,
      Image[][] imageTable, Image[] thirdImages, String text, Image[] fourthImages, byte[][] secondByteTable);

  /**
   * Begins with the same seven parameter types, in the same order, as drawGameResult, then adds a
   * byte cube, an int and three short tables.
   */
  void drawStageResult(int[] values, Image[] firstImages, byte[] bytes, Image[] secondImages, byte[][] byteTable,
      Image[][] imageTable, Image[] thirdImages, byte[][][] byteCube, String text, int value,
      short[][] firstShortTable, short[][] secondShortTable, Image[] fourthImages, String[] texts,
      short[][] thirdShortTable);

  void openUpdateUrl();

  void setSkinImage(Image image, byte[] bytes, Image[] firstImages, Image[] secondImages);

  void releaseMapBuffers();

  void showMenu();

  void updateAnimations();

  void updateCamera();

  void drawSmsDialog(int index, byte value, Image[] images, byte[][] byteTable);

  void exitGame();

  void openMoreGames();

  void drawPressAnyKey();
}
