/*
 * Supplies a level's starting rows as an array of 10-bit values plus a seed color. Levels 1 to 4
 * use fixed tables. Higher levels, clamped to 400, are read from CMainApp.mSetting or, on first
 * request, built by the generator chosen by level modulo 6 and stored there, so each level keeps
 * its layout. Generated rows mirror a random 5-bit half into the upper 5 bits. The generators sit
 * in the singleton, so the counters and last seeds of the stateful ones carry over between levels.
 */
package com.soltarel.game;

import com.obmerel.facade.CMainApp;

import java.util.BitSet;
import java.util.Random;

public class CLevelManager {
    public static final String TAG = "CLevelManager";
    private static CLevelManager mInstance = null;
    private static final int S_VIRTUAL_MAX_LEVEL = 400;

    private static final int[][] LEVEL_MAPS_SEEDS = {
        { 120, 120, 120, 120, 120, 120, 120, 120, 120, 120, },
        { 819, 819, 204, 204, 819, 819, 204, 204, },
        { 819, 204, 819, 204, 819, 204, 819, },
        { 341, 522, 341, 522, 341, 522, 341, 522, },
    };

    private final CLevelMap LEVEL_MAPS[] = { new CLevelMap(LEVEL_MAPS_SEEDS[0], 13),
                                            new CLevelMap(LEVEL_MAPS_SEEDS[1], 12),
                                            new CLevelMap(LEVEL_MAPS_SEEDS[2], 11),
                                            new CLevelMap(LEVEL_MAPS_SEEDS[3], 10), };

    /**
     * Indexed by level % 6: 0 DoubleSym, 1 SingleHorizontal, 2 SingleVertical, 3 XorTwoStep, 4
     * TwoSameInColumn, 5 ThreeSameInColumn; level 5, for instance, uses
     * ThreeSameInColumnGenerator.
     */
    private final IGenerator S_GENERATORS[] = { new DoubleSymGenerator(), new SingleHorizontalSymGenerator(),
                                                new SingleVerticalSymGenerator(), new XorTwoStepGenerator(),
                                                new TwoSameInColumnGenerator(), new ThreeSameInColumnGenerator() };

    public static class CLevelMap {
        int[] mLevelMap;
        int   mSeedColor;

        CLevelMap(int[] map, int color) {
            mLevelMap = map;
            mSeedColor = color;
        }
    }

    public static CLevelManager make() {
        if (mInstance == null) {
            mInstance = new CLevelManager();
        }
        return mInstance;
    }

    public CLevelMap getLevelMap(int level) {
        if (level < 1) level = 1;
        if (level > S_VIRTUAL_MAX_LEVEL) level = S_VIRTUAL_MAX_LEVEL;
        CLevelMap lm;
        if (level <= LEVEL_MAPS.length) {
            lm = LEVEL_MAPS[level - 1];
        } else {
            // The cached value is cast to CLevelMap, so any other object stored under this key
            // fails the cast.
            Object levelMapObj = CMainApp.mSetting.getObject("K_LEVEL_MAP_BASE_" + level, null); 
            if (levelMapObj != null) {
                lm = (CLevelMap)levelMapObj;
            } else {
                int maxHeight = 16;
                // Height is minHeight plus 1 to 4, capped at 16, and minHeight grows by 2 every
                // 100 levels. Example: level 250 gives 10 and a height of 11 to 14.
                int minHeight = 6 + (((level-1)/100)*2);
                Random r = new Random();
                int height = minHeight + r.nextInt(4) + 1;
                height = Math.min(height, maxHeight);
                lm = new CLevelMap(null, 0);
                lm.mLevelMap = S_GENERATORS[level % S_GENERATORS.length].generate(height);
                // The seed color is 9 to 15. Storing the map sends later requests for this level
                // down the cached branch.
                lm.mSeedColor = r.nextInt(7) + 9;
                CMainApp.mSetting.setObject("K_LEVEL_MAP_BASE_" + level, lm);
            }
        }
        return lm;
    }

    /**
     * For the stateful generators, this call also advances the counters used for their next rows.
     */
    public int generateLevelMapSeed(int level) {
        return S_GENERATORS[level % S_GENERATORS.length].generateLevelMapSeed();
    }

    interface IGenerator {
        int[] generate(int height);

        int generateLevelMapSeed();
    }

    // reverses the lowest bitCnt bits of num
    static private int getSymmetryNum(int num, int bitCnt) {
        // Only bits 0 to 9 are read through getValueBitSet. Example: num 3 with bitCnt 5 sets bits
        // 4 and 3, giving 24.
        int symNum = 0;
        BitSet bs = getValueBitSet(num);
        int maxPow = bitCnt - 1;
        for (int i = 0; i < bitCnt; i++) {
            if (bs.get(i)) {
                symNum += (int) Math.pow(2, maxPow - i);
            }
        }
        return symNum;
    }

    public static BitSet getValueBitSet(int seed) {
        BitSet bs = new BitSet();
        for (int i = 9; i >= 0; i--) {
            if ((1 << i & seed) != 0) {
                bs.set(i);
            } else {
                bs.clear(i);
            }
        }
        return bs;
    }

    public static int getAutoGrowStep(int nLevel) {
        int maxStep = 40;
        // Falls from 40 toward 20 at level 400, truncated: level 250 gives 40 - 12 = 28.
        int step = maxStep - (int)(nLevel * 20 * 1.0 / 400.0);
        return step;

    }

    class DoubleSymGenerator implements IGenerator {

        @Override
        public int[] generate(int height) {
            int[] levelMap = new int[height];
            for (int i = 0; i < height; i++) {
                levelMap[i] = generateLevelMapSeed();
            }
            return levelMap;
        }

        @Override
        public int generateLevelMapSeed() {
            int num;
            int symNum;
            int bitCnt;
            Random r = new Random();

            // generate second 2 bits
            bitCnt = 2 + 1;
            // num is 1 to 6, and the reversed low 2 bits fill bits 3 and 4, making a 5-bit
            // palindrome.
            num = Math.max(r.nextInt((int) Math.pow(2, bitCnt) - 1), 1);
            symNum = getSymmetryNum(num, bitCnt - 1);
            num += ((int) Math.pow(2, bitCnt)) * symNum;
            // generate second 5 pairs
            int cnt = 10;
            bitCnt = cnt / 2;
            // Example: num 6 becomes 14 (01110), which reverses to itself, giving 14 + 32*14 =
            // 462.
            symNum = getSymmetryNum(num, bitCnt);
            num += ((int) Math.pow(2, bitCnt)) * symNum;

            return num;
        }

    }

    class SingleHorizontalSymGenerator implements IGenerator {

        @Override
        public int[] generate(int height) {
            int[] levelMap = new int[height];
            for (int i = 0; i < height; i++) {
                levelMap[i] = generateLevelMapSeed();
            }
            return levelMap;
        }

        @Override
        public int generateLevelMapSeed() {
            Random r = new Random();

            int cnt = 10;
            // The low half is 1 to 30, since nextInt(31) never yields 31 and max turns 0 into 1,
            // so no row is empty or full. Example: 3 reverses to 24, giving 771.
            int bitCnt = cnt / 2;
            // generate second value
            int num = Math.max(r.nextInt((int) Math.pow(2, bitCnt) - 1), 1);
            // generate first value based on the second value
            int symNum = getSymmetryNum(num, bitCnt);
            num += ((int) Math.pow(2, bitCnt)) * symNum;
            return num;
        }

    };

    class SingleVerticalSymGenerator implements IGenerator {

        @Override
        public int[] generate(int height) {
            int[] levelMap = new int[height];
            // Each pass writes a row and its mirror, so the rows stay symmetric top to bottom for
            // odd and even heights alike.
            for (int i = 0; i <= (height / 2); i++) {
                levelMap[i] = generateLevelMapSeed();
                levelMap[height - 1 - i] = levelMap[i];
            }
            return levelMap;
        }

        @Override
        public int generateLevelMapSeed() {
            Random r = new Random();

            int cnt = 10;
            int bitCnt = cnt / 2;
            // generate second value
            int num = Math.max(r.nextInt((int) Math.pow(2, bitCnt) - 1), 1);
            // generate first value based on the second value
            int symNum = getSymmetryNum(num, bitCnt);
            num += ((int) Math.pow(2, bitCnt)) * symNum;
            return num;
        }

    };

    // alternates a seed with its 10-bit complement every two rows
    class XorTwoStepGenerator implements IGenerator {
        private int mLastSeed = 0;
        private int mIndex = 0;

        @Override
        public int[] generate(int height) {
            int[] levelMap = new int[height];
            for (int i = 0; i < height; i++) {
                levelMap[i] = generateLevelMapSeed();
            }
            return levelMap;
        }

        @Override
        public int generateLevelMapSeed() {
            int num;
            Random r = new Random();

            mIndex++;
            if (mLastSeed > 0) {
                if ((mIndex % 2) == 0) {
                    // After the first seed S, rows run S, ~S, ~S, S, S, ~S, and a complemented row
                    // stays mirrored. S is never 0 or 1023, so mLastSeed stays nonzero and no new
                    // seed is drawn.
                    mLastSeed = (mLastSeed ^ 0x3ff) & 0x3ff;
                }
                num = mLastSeed;
            } else {
                int cnt = 10;
                int bitCnt = cnt / 2;
                // generate second value
                num = Math.max(r.nextInt((int) Math.pow(2, bitCnt) - 1), 1);

                // generate first value based on the second value
                int symNum = getSymmetryNum(num, bitCnt);
                num += ((int) Math.pow(2, bitCnt)) * symNum;
                mLastSeed = num;
            }

            return num;
        }

    };

    class TwoSameInColumnGenerator implements IGenerator {
        private int mLastSeed = 0;
        private int mIndex = 0;

        @Override
        public int[] generate(int height) {
            int[] levelMap = new int[height];
            for (int i = 0; i < height; i++) {
                levelMap[i] = generateLevelMapSeed();
            }
            return levelMap;
        }

        @Override
        public int generateLevelMapSeed() {
            int num;
            Random r = new Random();

            // A new seed is drawn whenever the counter is even, so each value fills two rows. The
            // counter is not reset between calls, so after an odd row count the next call repeats
            // the last value.
            if ((mIndex % 2) == 0) {
                mLastSeed = 0;
            }
            if (mLastSeed == 0) {
                int cnt = 10;
                int bitCnt = cnt / 2;
                // generate second value
                num = Math.max(r.nextInt((int) Math.pow(2, bitCnt) - 1), 1);

                // generate first value based on the second value
                int symNum = getSymmetryNum(num, bitCnt);
                num += ((int) Math.pow(2, bitCnt)) * symNum;
                mLastSeed = num;
            }
            mIndex++;

            return mLastSeed;
        }
    };

    class ThreeSameInColumnGenerator implements IGenerator {
        private int mLastSeed = 0;
        private int mIndex = 0;

        @Override
        public int[] generate(int height) {
            int[] levelMap = new int[height];
            for (int i = 0; i < height; i++) {
                levelMap[i] = generateLevelMapSeed();
            }
            return levelMap;
        }

        @Override
        public int generateLevelMapSeed() {
            int num;
            Random r = new Random();

            // The same scheme, with three rows per seed.
            if ((mIndex % 3) == 0) {
                mLastSeed = 0;
            }
            if (mLastSeed == 0) {
                int cnt = 10;
                int bitCnt = cnt / 2;
                // generate second value
                num = Math.max(r.nextInt((int) Math.pow(2, bitCnt) - 1), 1);

                // generate first value based on the second value
                int symNum = getSymmetryNum(num, bitCnt);
                num += ((int) Math.pow(2, bitCnt)) * symNum;
                mLastSeed = num;
            }
            mIndex++;

            return mLastSeed;
        }
    };
}
