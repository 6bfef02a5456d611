/*
 * Holds shared numeric constants as interface fields, which are implicitly public static final.
 * Any implementing class can use them without qualification. They are compile-time constants and
 * are inlined where used, so changing a value means recompiling every user.
 */
package game.core;

/**
 * Общие игровые константы.
 */
public interface GameConstants {
    int CONST_01_GAMECANVAS_5 = 1;
    int CONST_02 = 2;
    int CONST_03 = 3;
    int CONST_04 = 4;
    int CONST_05 = 5;
    int CONST_06 = 6;
    int CONST_07 = 7;
    int CONST_08 = 8;
    int CONST_09 = 9;
    int CONST_10_GAMECANVAS_6 = 10;
    int CONST_11_GAMECANVAS_7 = 11;
    int CONST_12 = 12;
    int CONST_13 = 13;
    int CONST_14 = 14;
    int CONST_15 = 15;
    int CONST_16_PAUSE = 16;
    int CONST_17 = 17;
    int CONST_18_LIFEBAR = 18;
    int CONST_19 = 19;
    int CONST_20 = 20;
    int CONST_21 = 21;
    int CONST_22 = 22;
    int CONST_23 = 23;
    int CONST_24 = 24;
    int CONST_25 = 25;
    int CONST_26 = 26;
    int CONST_27 = 27;
    int CONST_28 = 28;
    int CONST_29_STAGE = 29;
    int CONST_30_KILLS = 30;
    /**
     * These three are typed byte, so they can be stored in byte variables or arrays without a
     * cast.
     */
    byte CONST_31 = 5;
    byte CONST_32_MAP = 2;
    byte CONST_33 = 2;

    int CONST_34 = 60;
    int CONST_35_WORLD = 500;
    int CONST_36_WORLD = 10000;
    int CONST_37 = 100;
    int CONST_38_WORLD = 240;
    int CONST_39_WORLD = 320;

    int CONST_40 = 120;
    int CONST_41_WORLD = 160;
    int CONST_42_WORLD = 22;
    int CONST_43_WORLD = 16;
    int CONST_44_WORLD = 0;
    int CONST_45_WORLD = 0;
    /**
     * This repeats CONST_38_WORLD's value, but it is a separate constant, so editing one leaves
     * the other unchanged.
     */
    int CONST_46_WORLD = 240;
    int CONST_47_WORLD = 200;

    int CONST_48 = 0;
    int CONST_49 = 48;
    int CONST_50 = 3;
    int CONST_51 = -9;
}
