/*
 * Picks a move for the current tile by brute-force search and turns it into replayable actions.
 * getBestActions calls tryFindBestWayPoint, which tries every column and rotation count on copies
 * made by CloneState. For each candidate it drops the tile, clears lines, scores the board with
 * evaluateFunction, and adds the best score of a one-level search for the next tile. The winning
 * rotation count and column step become rotation, move and fast-drop actions that act on the live
 * tile and court and play a sound.
 */
package com.soltarel.game;

import com.soltarel.demo.CSndManager;

import java.util.ArrayList;
import java.util.List;

public class CEvaluator {
    private static final String TAG = "CEvaluator";
    
    private static CEvaluator mInstance = null;
    private ITetrisRotationAction mRotationAction = new ITetrisRotationAction();
    private ITetrisMoveRightAction mMoveRightAction = new ITetrisMoveRightAction();
    private ITetrisMoveLeftAction mMoveLeftAction = new ITetrisMoveLeftAction();
    private ITetrisFastDropAction mFastDropAction = new ITetrisFastDropAction();

    public static CEvaluator make() {
        if (mInstance == null) {
            mInstance = new CEvaluator();
        }
        return mInstance;
    }

    /**
     * The top call goes two tiles deep: up to 80 candidates, each followed by an inner search of
     * up to 80 more.
     */
    private BestWayPoint tryFindBestWayPoint(Court court, TileView tile, TileView nextTile, Court.RemoveLinesData lastRld) {
        BestWayPoint result = new BestWayPoint();
        CloneState cs = CloneState.make(court, tile, nextTile);
        Court tempCourt = cs.mCourtClone;
        TileView tempTile = cs.mCurrTileClone;
        TileView tempNextTile = cs.mNextTileClone;
        // Read once so the winning column can be reported as a step from where the live tile
        // starts.
        int origOffsetX = tempTile.getOffsetX();
        int origOffsetY = tempTile.getOffsetY();
        
        // move X
        for (int i = -5; i < 15; i++) {
            // rotation
            for (int j = 0; j < 4; j++) {
                // restore for this evaluation, also after a candidate that was skipped
                cs = CloneState.make(court, tile, nextTile);
                // Columns run from -5 to 14 and rotation counts from 0 to 3, giving 80 candidates.
                // Negative and large columns are tried because the tile's 4x4 matrix can hold
                // empty columns, and any position that availableForTile rejects is skipped.
                tempCourt = cs.mCourtClone;
                tempTile = cs.mCurrTileClone;
                tempNextTile = cs.mNextTileClone;
                boolean bCanRotate = true;
                // do the rotation
                for (int k = j; k > 0; k--) {
                    // Rotates j times in place at the starting column. bCanRotate keeps only the
                    // result of the last call and stays true when j is 0.
                    bCanRotate = tempTile.rotateOnCourt(tempCourt);
                }

                if (!tempCourt.availableForTile(tempTile.getMatrix(), i, origOffsetY)) {
                    continue;
                }
                tempTile.setOffsetX(i);

                // check the tile
                if (!bCanRotate) {
                    continue;
                }
                if (!tempCourt.availableForTile(tempTile.getMatrix(), i, origOffsetY)) {
                    continue;
                }
                // final position
                int offsetY = tempTile.getShadowOffsetY(tempCourt);
                // The tile is placed at the row getShadowOffsetY reports for this column and
                // rotation, not at its current height.
                tempTile.setOffsetY(offsetY);

                // place court, and evaluate the value
                tempCourt.placeTile(tempTile);
                Court.RemoveLinesData rld = tempCourt.removeLines();
                long value = evaluateFunction(tempCourt, rld, lastRld);

                if (tempNextTile != null) {
                    // The inner call gets the court after this placement and null as its next
                    // tile, so it searches only one more tile and recurses no further.
                    BestWayPoint bwp = tryFindBestWayPoint(tempCourt, tempNextTile, null, rld);
                    value += bwp.value;
                }
                // Strict greater-than keeps the first of equal scores: the lowest column, then the
                // fewest rotations. Example: start column 3 and best column 1 give a step of -2.
                if (value > result.value) {
                    result.cntOffsetXStep = i - origOffsetX;
                    result.cntRotate = j;
                    result.value = value;
                }
            }
        }

        return result;
    }

    /**
     * Scores a board; larger is better. For each column, top is the first row from
     * ABOVE_VISIBLE_TOP holding a cell above zero, or COURT_HEIGHT if the column is empty, so a
     * larger top means a lower stack. The loop also counts holes, sums the differences between
     * neighbouring tops, and keeps the smallest top seen.
     */
    int evaluateFunction(Court court, Court.RemoveLinesData rld, Court.RemoveLinesData lastRld) {

        int topWholeBoard = 25;
        int top = 0;
        double topBoard = 0;
        int topLast = 0;
        int topLLast = 0;
        int diff = 0;
        int numHole = 0;
        int deep = 0;
        int alp = 0;

        for (int j = 0; j < Court.COURT_WIDTH; j++) {
            topLLast = topLast;
            topLast = top;
            // TODO: should be a binary search method to find first non-zero
            // value
            for (top = Court.ABOVE_VISIBLE_TOP; top < Court.COURT_HEIGHT; top++) {
                if (court.getMatrix()[j][top] > 0) {
                    break;
                }
            }
            // The previous column counts as a well when its top lies more than one row below both
            // neighbours, and alp counts the mirror case. Example: tops 10, 14, 11 add one to
            // deep.
            if (((topLast - topLLast) > 1) && ((topLast - top) > 1)) {
                deep++;
            }
            if (((topLast - topLLast) < -1) && ((topLast - top) < -1)) {
                alp++;
            }

            // The bumpiness is the sum of the absolute difference between the
            // heights of adjacent columns.
            diff += Math.abs(top - topLast);

            // The aggregate height is the sum of all column heights.
            topBoard += top;

            // Every empty cell below the column's first filled cell is a hole. Example: a filled
            // cell at row 15 with rows 16 and 18 empty adds 2.
            for (int i = top + 1; i < Court.COURT_HEIGHT; i++) {
                if (court.getMatrix()[j][i] == 0) {
                    numHole++; // get the total hole number
                }
            }
            if (top < topWholeBoard) {
                topWholeBoard = top; // get the top point
            }
        }
        topBoard /= Court.COURT_WIDTH;
        // After the loop, top and topLast hold the last two columns, so this counts a well against
        // the right edge.
        if ((top - topLast) > 1) {
            deep++;
        }

        int lineCleared1 = 0;
        if (lastRld != null) {
            lineCleared1 = lastRld.lineCount;
        }

        int lineCleared2 = 0;
        if (rld != null) {
            lineCleared2 = rld.lineCount;
        }

        int lastClearScore = (int) Math.pow(32, lineCleared1 - 1);
        // No cleared lines give 1, one line gives 512 and two lines give 262144, so clearing
        // outweighs the shape terms.
        int clearScore = (int) Math.pow(512, lineCleared2);
        // Example: topWholeBoard 18, average top 19.4, 2 holes, 1 well, no peaks and bumpiness 5
        // give 342 + 190 - 96 - 12 - 5 = 419.
        int shapeScore = (topWholeBoard) * 19 + (int) topBoard * 10 - numHole * 48 - deep * 12 - alp * 6 - diff;
        return clearScore + shapeScore;
    }

    /**
     * Replays the winner in search order: rotations first, because candidates were rotated at the
     * start column before shifting; then the moves; then one fast drop. Example: 2 rotations and a
     * step of -3 give rotate, rotate, left, left, left, drop.
     */
    public List<ITetrisAction> getBestActions(Court court, TileView tile, TileView nextTile) {
        BestWayPoint bwp = tryFindBestWayPoint(court, tile, nextTile, null);

        ArrayList<ITetrisAction> actions = new ArrayList<ITetrisAction>();
        actions.clear();
        // rotation
        for (int i = bwp.cntRotate; i > 0; i--) {
            actions.add(mRotationAction);
        }
        int n = Math.abs(bwp.cntOffsetXStep);
        if (n > 0) {
            // A positive step moves the tile right.
            if (bwp.cntOffsetXStep > 0) {
                // move right
                for (; n > 0; n--) {
                    actions.add(mMoveRightAction);
                }
            } else {
                // move left
                for (; n > 0; n--) {
                    actions.add(mMoveLeftAction);
                }
            }
        }
        actions.add(mFastDropAction);
        
        return actions;
    }

    /**
     * Copies the court matrix cell by cell, and each tile's 4x4 matrix, color, shape and offsets,
     * into new objects, so the simulation works off the live ones. A null input leaves its copy
     * null, which ends the inner search.
     */
    private static class CloneState {
        Court mCourtClone = null;
        TileView mCurrTileClone = null;
        TileView mNextTileClone = null;

        public static CloneState make(Court court, TileView tile, TileView nextTile) {
            CloneState cs = new CloneState();

            if (court != null) {
                cs.mCourtClone = new Court();
                for (int m = 0; m < court.getMatrix().length; m++) {
                    for (int n = 0; n < court.getMatrix()[m].length; n++) {
                        cs.mCourtClone.getMatrix()[m][n] = court.getMatrix()[m][n];
                    }
                }
            }

            if (tile != null) {
                cs.mCurrTileClone = new TileView();
                for (int m = 0; m < 4; m++) {
                    for (int n = 0; n < 4; n++) {
                        cs.mCurrTileClone.getMatrix()[m][n] = tile.getMatrix()[m][n];
                    }
                }
                cs.mCurrTileClone.mColor = tile.mColor;
                cs.mCurrTileClone.mShape = tile.mShape;
                cs.mCurrTileClone.mOffsetX = tile.mOffsetX;
                cs.mCurrTileClone.mOffsetY = tile.mOffsetY;
            }

            if (nextTile != null) {
                cs.mNextTileClone = new TileView();
                for (int m = 0; m < 4; m++) {
                    for (int n = 0; n < 4; n++) {
                        cs.mNextTileClone.getMatrix()[m][n] = nextTile.getMatrix()[m][n];
                    }
                }
                cs.mNextTileClone.mColor = nextTile.mColor;
                cs.mNextTileClone.mShape = nextTile.mShape;
                cs.mNextTileClone.mOffsetX = nextTile.mOffsetX;
                cs.mNextTileClone.mOffsetY = nextTile.mOffsetY;
            }

            return cs;
        }
    }

    private class BestWayPoint {
        int cntOffsetXStep = 0;
        int cntRotate = 0;
        /**
         * Starts at Integer.MIN_VALUE so the first legal candidate wins, unless it leaves the next
         * piece no place and scores below zero. If none wins, both step counts stay zero.
         */
        long value = Integer.MIN_VALUE;

        public BestWayPoint() {
        }
    }
    
    /**
     * One step of a computed move, applied to the live tile and court in list order.
     */
    public interface ITetrisAction {
        public void doAction(TileView tile, Court court);
    }
    
    private class ITetrisRotationAction implements ITetrisAction {

        @Override
        public void doAction(TileView tile, Court court) {
            tile.rotateOnCourt(court);
            CSndManager.make().gotoPlaySound("sounds/snd_move.ogg");
        }
        
    }
    
    private class ITetrisMoveRightAction implements ITetrisAction {

        @Override
        public void doAction(TileView tile, Court court) {
            tile.moveRightOnCourt(court);
            CSndManager.make().gotoPlaySound("sounds/snd_move.ogg");
        }
        
    }
    
    private class ITetrisMoveLeftAction implements ITetrisAction {

        @Override
        public void doAction(TileView tile, Court court) {
            tile.moveLeftOnCourt(court);
            CSndManager.make().gotoPlaySound("sounds/snd_move.ogg");
        }
        
    }
    
    private class ITetrisFastDropAction implements ITetrisAction {

        @Override
        public void doAction(TileView tile, Court court) {
            tile.fastDropOnCourt(court);
            CSndManager.make().gotoPlaySound("sounds/snd_fast_down.ogg");
        }
        
    }

}
