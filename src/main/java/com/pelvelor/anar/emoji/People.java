/*
 * Holds a fixed table of 60 emoji entries, each made once by Emojicon.fromCodePoint from a Unicode
 * code point, which other code reads through the public static DATA array.
 */
package com.pelvelor.anar.emoji;

/**
 * Only holds the static table; it has no instance state and no methods.
 */
public class People {
    /**
     * Entries keep the order they are written in, which is not ascending by code point: for
     * example 0x1F637 comes before 0x1F60a, and 0x1F31F comes after 0x1F4A5. The array is built
     * once, when People is first initialized, and every reader shares that same instance.
     */
    public static final Emojicon[] DATA = new Emojicon[] {
            Emojicon.fromCodePoint(0x1F600),
            Emojicon.fromCodePoint(0x1F601),
            Emojicon.fromCodePoint(0x1F602),
            Emojicon.fromCodePoint(0x1F603),
            Emojicon.fromCodePoint(0x1F604),
            Emojicon.fromCodePoint(0x1F605),
            Emojicon.fromCodePoint(0x1F607),
            Emojicon.fromCodePoint(0x1F608),
            Emojicon.fromCodePoint(0x1F609),
            Emojicon.fromCodePoint(0x1F610),
            Emojicon.fromCodePoint(0x1F611),
            Emojicon.fromCodePoint(0x1F612),
            Emojicon.fromCodePoint(0x1F613),
            Emojicon.fromCodePoint(0x1F614),
            Emojicon.fromCodePoint(0x1F615),
            Emojicon.fromCodePoint(0x1F616),
            Emojicon.fromCodePoint(0x1F617),
            Emojicon.fromCodePoint(0x1F618),
            Emojicon.fromCodePoint(0x1F619),
            Emojicon.fromCodePoint(0x1F620),
            Emojicon.fromCodePoint(0x1F621),
            Emojicon.fromCodePoint(0x1F622),
            Emojicon.fromCodePoint(0x1F623),
            Emojicon.fromCodePoint(0x1F624),
            Emojicon.fromCodePoint(0x1F625),
            Emojicon.fromCodePoint(0x1F626),
            Emojicon.fromCodePoint(0x1F627),
            Emojicon.fromCodePoint(0x1F628),
            Emojicon.fromCodePoint(0x1F629),
            Emojicon.fromCodePoint(0x1F630),
            Emojicon.fromCodePoint(0x1F631),
            Emojicon.fromCodePoint(0x1F632),
            Emojicon.fromCodePoint(0x1F633),
            Emojicon.fromCodePoint(0x1F634),
            Emojicon.fromCodePoint(0x1F635),
            Emojicon.fromCodePoint(0x1F637),
            Emojicon.fromCodePoint(0x1F60a),
            Emojicon.fromCodePoint(0x1F60b),
            Emojicon.fromCodePoint(0x1F60d),
            Emojicon.fromCodePoint(0x1F60e),
            Emojicon.fromCodePoint(0x1F60f),
            Emojicon.fromCodePoint(0x1F61b),
            Emojicon.fromCodePoint(0x1F61c),
            Emojicon.fromCodePoint(0x1F61d),
            Emojicon.fromCodePoint(0x1F479),
            Emojicon.fromCodePoint(0x1F480),
            Emojicon.fromCodePoint(0x1F47D),
            Emojicon.fromCodePoint(0x1F47B),
            Emojicon.fromCodePoint(0x1F494),
            Emojicon.fromCodePoint(0x1F495),
            Emojicon.fromCodePoint(0x1F498),
            Emojicon.fromCodePoint(0x1F4A5),
            Emojicon.fromCodePoint(0x1F31F),
            Emojicon.fromCodePoint(0x1F4A3),
            Emojicon.fromCodePoint(0x1F4A1),
            Emojicon.fromCodePoint(0x1F381),
            Emojicon.fromCodePoint(0x1F382),
            Emojicon.fromCodePoint(0x1F388),
            Emojicon.fromCodePoint(0x1F339),
            Emojicon.fromCodePoint(0x1F525)
    };

}
