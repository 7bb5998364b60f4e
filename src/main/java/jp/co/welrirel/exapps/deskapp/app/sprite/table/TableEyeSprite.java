/*
 * Works out which sprites of a SpriteList fall inside the visible window and keeps three index
 * ranges on the list up to date. computeEyeRect builds the window from the grid's cell counts,
 * sizes and gaps. onCursorChanged searches model points against that window to find the visible
 * run and stores it as the primary range. It widens that run by one page count on each side for
 * the secondary range, then sets the cursor range through computeRange. When a target index is
 * set, the window moves vertically to follow that sprite. A single Vector3 taken from the shared
 * pool serves every point lookup.
 */
package jp.co.welrirel.exapps.deskapp.app.sprite.table;

import jp.co.welrirel.exapps.deskapp.engine.basic.BasicItem;
import jp.co.welrirel.exapps.deskapp.engine.common.ObjectStack;
import jp.co.welrirel.exapps.deskapp.engine.sprite.table.GridLayout;
import jp.co.welrirel.exapps.deskapp.engine.sprite.table.SpriteList;
import jp.co.welrirel.exapps.deskapp.engine.sprite.table.TableScroller;
import jp.co.welrirel.lib.animation.AnimationUtils2;
import jp.co.welrirel.lib.display.AnimatedCamera;
import jp.co.welrirel.lib.display.Rect2;
import jp.co.welrirel.lib.display.Vector3;
import jp.co.welrirel.lib.util.IndexRange;

public class TableEyeSprite extends TableScroller {
    private static final String TAG = "DeskTableEye";
    /**
     * Index whose sprite the search window follows; -1 turns this off.
     */
    private int targetIndex;
    /**
     * Reused by every computeRange call, so the range it returns is overwritten by the next call.
     */
    private IndexRange resultRange;

    public TableEyeSprite(AnimatedCamera camera, GridLayout table, SpriteList list) {
        super(camera, table, list);
        targetIndex = -1;
        resultRange = new IndexRange();
    }

    /**
     * The secondary range is kept if it covers the primary range padded by three page counts and
     * clamped to focus. Otherwise a new range is built from the primary padded by five page
     * counts, again clamped to focus, so small shifts of the primary range keep the same result.
     * Example: page count 4, primary 20 to 30 and focus 0 to 100 give a test span of 8 to 42. A
     * secondary of 5 to 45 is kept, while 10 to 45 is replaced by 0 to 50.
     */
    private IndexRange computeRange(IndexRange primaryRange, IndexRange secondaryRange, IndexRange focusRange) {
        final int secondaryPadding = getModel().getPageCount() * 5;
        final int primaryPadding = getModel().getPageCount() * 3;
        final int minEdge = Math.max(primaryRange.getStart() - primaryPadding, focusRange.getStart());
        final int maxEdge = Math.min(primaryRange.getEnd() + primaryPadding, focusRange.getEnd());
        if (secondaryRange.getStart() <= minEdge && maxEdge <= secondaryRange.getEnd()) {
            resultRange.set(secondaryRange.getStart(), secondaryRange.getEnd());
        } else {
            resultRange.set(
                    Math.max(primaryRange.getStart() - secondaryPadding, focusRange.getStart()),
                    Math.min(primaryRange.getEnd() + secondaryPadding, focusRange.getEnd())
            );
        }
        return resultRange;
    }

    @Override
    public void onCursorChanged(SpriteList spriteList) {
        final IndexRange primaryRange = spriteList.getPrimaryRange();
        spriteList.getSecondaryRange();
        final IndexRange cursorRange = spriteList.getCursorRange();
        spriteList.getFocusRange();
        final ObjectStack<Vector3> pool = this.pool;
        final int localSpriteCount = spriteList.getSpriteCount();
        final Rect2 eyeRect = computeEyeRect();
        final float minX = eyeRect.getMinX();
        final float maxX = eyeRect.getMaxX();
        float minY = eyeRect.getMinY();
        float maxY = eyeRect.getMaxY();
        // Borrowed from the pool and returned in the finally block, so every exit path hands it
        // back.
        final Vector3 pop = pool.pop();

        // The window is shifted vertically by the difference between the target's model y and its
        // sprite's current local y, so the search follows that sprite.
        if (targetIndex != -1) {
            BasicItem item = spriteList.getSprite(targetIndex);
            if (item != null) {
                getModel().getPoint(targetIndex, pop);
                float offset = pop.y - item.getLocalPosition().y;
                minY += offset;
                maxY += offset;
            }
        }

        try {
            int cursorE = 0;
            int secondaryE = 0;
            boolean flag = false;

            // step 1: 이진 검색으로 화면에 보이는 스프라이트 하나를 찾는다.
            int low = 0;
            int high = localSpriteCount - 1;
            int middle = high / 2;
            int probe = middle;
            int foundIndex = 0;
            while (true) {
                if (probe != low) {
                    getModel().getPoint(probe, pop);
                    if (AnimationUtils2.isInsideRect(minX, maxX, minY, maxY, pop.x, pop.y)) {
                        foundIndex = probe;
                        flag = true;
                        break;
                    }
                    if (pop.y > minY) {
                        high = probe;
                    } else {
                        low = probe;
                    }
                    probe = (low + high) / 2;
                } else {
                    break;
                }
            }

            // step 2: 찾지 못한 경우, 남은 검색 구간을 순차 탐색한다.
            if (!flag) {
                int scan = low;
                int scanEnd = high;
                while (true) {
                    if (scan <= scanEnd) {
                        getModel().getPoint(scan, pop);
                        if (AnimationUtils2.isInsideRect(minX, maxX, minY, maxY, pop.x, pop.y)) {
                            flag = true;
                            foundIndex = scan;
                            break;
                        }
                        ++scan;
                    } else {
                        break;
                    }
                }
            }

            // step 3: 찾은 인덱스에서 앞뒤로 순회하여 보이는 범위의 시작과 끝을 구한다.
            if (flag) {
                low = foundIndex;
                while (true) {
                    if (low >= 0 && low < localSpriteCount) {
                        getModel().getPoint(low, pop);
                        if (!AnimationUtils2.isInsideRect(minX, maxX, minY, maxY, pop.x, pop.y)) {
                            cursorE = low + 1;
                            break;
                        }
                        --low;
                    }
                    else {
                        break;
                    }
                }

                high = foundIndex;
                secondaryE = localSpriteCount;
                while (true) {
                    if (high >= 0 && high < localSpriteCount) {
                        getModel().getPoint(high, pop);
                        if (!AnimationUtils2.isInsideRect(minX, maxX, minY, maxY, pop.x, pop.y)) {
                            secondaryE = high - 1;
                            break;
                        }
                        ++high;
                    }
                    else {
                        break;
                    }
                }

                if (cursorE < 0) {
                    cursorE = 0;
                }
                if (secondaryE >= localSpriteCount) {
                    secondaryE = localSpriteCount - 1;
                }
            }
            // 보이는 것이 없음: 탐색 위치가 중간보다 뒤면 마지막 인덱스, 아니면 -1
            else {
                if (probe > middle) {
                    secondaryE = localSpriteCount - 1;
                    cursorE = secondaryE;
                } else {
                    secondaryE = -1;
                    cursorE = -1;
                }
            }
            synchronized (primaryRange) {
                spriteList.setPrimaryRange(cursorE, secondaryE);
            }
            spriteList.setPrimaryRange(cursorE, secondaryE);
            // Example: page count 3, primary 10 to 14 and 20 sprites give a secondary range of 7
            // to 17; a primary of -1 to -1 gives 0 to 2.
            int cursorE2 = cursorE - getModel().getPageCount();
            int secondaryE2 = secondaryE + getModel().getPageCount();
            spriteList.setSecondaryRange(
                    cursorE2 < 0 ? 0 : cursorE2,
                    secondaryE2 >= localSpriteCount ? localSpriteCount - 1 : secondaryE2
            );
            // The list's current cursor range is passed as the secondary argument, so it stays in
            // place while it still covers the new primary range with a three-page margin.
            IndexRange computedRange = computeRange(spriteList.getPrimaryRange(), spriteList.getCursorRange(), spriteList.getFocusRange());
            int rangeStart = computedRange.getStart();
            int secondaryE3 = computedRange.getEnd();
            synchronized (cursorRange) {
                spriteList.setCursorRange(rangeStart, secondaryE3);
            }
            // This reset comes after the other ranges are computed, so they can still be derived
            // from the fallback ends.
            if (!flag) {
                synchronized (primaryRange) {
                    spriteList.setPrimaryRange(-1, -1);
                }
                spriteList.setPrimaryRange(-1, -1);
            }
        }
        finally {
            pool.push(pop);
        }
    }


    /**
     * The vertical half-extent is half the total height of spanCount cells and the gaps between
     * them, plus position extra cell heights. The horizontal half-extent is half of pageCount
     * cells and their gaps. Example: spanCount 3, cell height 100, gap 10, position 0 gives 150 +
     * 10 = 160, which is half of 3 × 100 + 2 × 10. A count of 4 gives 200 + 15 = 215.
     */
    public Rect2 computeEyeRect() {
        final GridLayout model = getModel();
        final int spanCount = model.getSpanCount();
        final int localPageCount = model.getPageCount();
        float spanExtent;
        float gapExtent;
        if (spanCount % 2 == 1) {
            int halfSpan = spanCount / 2;
            spanExtent = (halfSpan + 0.5f + position) * model.getHeight();
            gapExtent = halfSpan * model.row;
        } else {
            spanExtent = (spanCount / 2 + position) * model.getHeight();
            gapExtent = (spanCount / 2 - 0.5f) * model.row;
        }
        final float lower = -(spanExtent + gapExtent);
        final float upper = spanExtent + gapExtent;
        float pageExtent = 0.0f;
        if (localPageCount % 2 == 1) {
            int halfPages = localPageCount / 2;
            pageExtent = (halfPages + 0.5f) * model.getWidth() + halfPages * model.column;
        } else {
            pageExtent = localPageCount / 2 * model.getWidth() + (localPageCount / 2 - 0.5f) * model.column;
        }
        final float left = -pageExtent;
        final float right = pageExtent;
        float adjustedLower;
        float adjustedUpper;
        // While bouncing, both vertical bounds move down by AnimatedCamera's absolute dpi; the
        // horizontal bounds are left as they are.
        if (bouncing) {
            float shiftedLower = lower - AnimatedCamera.getAbsDpi();
            float shiftedUpper = upper - AnimatedCamera.getAbsDpi();
            adjustedLower = shiftedLower;
            adjustedUpper = shiftedUpper;
        }
        else {
            adjustedLower = lower;
            adjustedUpper = upper;
        }
        return getDisplay().getBounds(left, adjustedLower, right, adjustedUpper);
    }

    /**
     * Takes effect on the next onCursorChanged call; -1 stops the window from following a sprite.
     */
    public void setTargetIndex(final int targetIndex) {
        this.targetIndex = targetIndex;
    }

    /** DeskTableSprite.setDisplayMode's name for setTargetIndex: the focused index, -1 for none. */
    public void setMode(int index) { setTargetIndex(index); }
}
