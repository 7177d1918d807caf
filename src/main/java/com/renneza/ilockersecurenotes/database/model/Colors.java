package com.renneza.ilockersecurenotes.database.model;

/**
 * These colors are added to note depending upon user's selection.
 */
public interface Colors {

    /**
     * Stored in the note's color column. The defined values run from 1 to 7.
     */
    int COLOR_1 = 1;

    int COLOR_2 = 2;

    int COLOR_3 = 3;

    int COLOR_4 = 4;

    int COLOR_5 = 5;

    int COLOR_6 = 6;

    int COLOR_7 = 7;
}
