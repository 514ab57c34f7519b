/*
 * Holds pixel coordinates tagged with one of five states; state 1 is the base state every
 * conversion passes through. Each other state is reached from 1 by adding that state's slot of the
 * shared static offsets, then its own mapping: CoordinateCorrector for 0, Projection.toPoint for 2
 * and 4, and the projection wrapped in fixed scale factors for 3. Leaving a state undoes these
 * steps in reverse. setState converts without checks. transitionTo and transitionChecked may
 * validate through GeoLocator and restore the old values on failure. loadOffsets and saveOffsets
 * persist the offsets through StoreData.
 */
package unnamed;

public class TransformPoint extends PixelPoint {
    // 坐标所处的状态（0-4），1为原始像素
    public byte state = 0;
    /**
     * One slot per state index 0 to 4, shared by every instance. Slot 1 is never read by the
     * conversions, since state 1 adds no offset.
     */
    public static int[] offsetX = new int[5], offsetY = new int[5];

    /**
     * 构造方法
     */
    public TransformPoint(final int x, final int y, final byte st) {
        super(x, y);
        this.state = st;
    }

    /**
     * 构造方法
     */
    public TransformPoint(final int x, final int y) {
        super(x, y);
        this.state = 0;
    }

    /**
     * 根据另外一个点复制
     */
    public TransformPoint(final TransformPoint p) {
        super(p.pixelX, p.pixelY);
        this.state = p.state;
    }

    /**
     * 载入偏移量
     */
    public static void loadOffsets() {
        for (int i = 0; i < offsetX.length; i++) {
            // Stored as "x|y", so "12|-3" gives offsetX 12 and offsetY -3. A missing key resets
            // the slot to 0, and a value without exactly two parts leaves the slot unchanged.
            // Non-integer parts make parseInt throw NumberFormatException.
            String offset = StoreData.getString("gps_offset_" + i);

            if (offset != null) {
                String[] off = CommonUtils.splitByChar(offset, '|');

                if (off.length == 2) {
                    offsetX[i] = Integer.parseInt(off[0]);
                    offsetY[i] = Integer.parseInt(off[1]);
                }
            } else {
                offsetX[i] = 0;
                offsetY[i] = 0;
            }
        }
    }

    /**
     * 保存偏移量数据
     */
    public static void saveOffsets() {
        for (int i = 0; i < offsetX.length; i++) {
            // Writes every slot, zero ones included, in the same "x|y" form that loadOffsets
            // reads.
            StoreData.putString("gps_offset_" + i, (offsetX[i] + "") + "|"
                    + (offsetY[i] + ""));
        }
    }

    /**
     * 比较
     */
    public final boolean sameAs(final TransformPoint p) {
        if (p == null) {
            return false;
        }

        // Equal only when both coordinates and the state match, so the same place expressed in two
        // states compares unequal.
        if ((this.pixelX == p.pixelX) && (this.pixelY == p.pixelY)
                && (this.state == p.state))
        {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 转换至另一个状态
     */
    public final boolean transitionTo(final byte newState) {
        // Validation is always requested here.
        return transitionChecked(newState, true);
    }

    /**
     * 转换至另一个状态
     */
    public final boolean transitionChecked(final byte newState,
            final boolean checkValid) {
        // 备份
        int bkPixelX = pixelX;
        int bkPixelY = pixelY;
        byte bkState = state;
        boolean result = true;

        // When the state already matches, or the current state is outside 0 to 4, nothing is
        // converted and true is returned.
        if (newState != state) {
            // Each case first brings the point back to state 1, then enters the target. A target
            // outside 0 to 4 therefore ends in state 1 with true returned.
            switch (state) {
                // 源
                case 0:
                    // 离开源状态
                    leaveState0();

                    if (newState == 1) {
                        return true;
                    }

                    else if (newState == 2) {
                        result = enterState2();
                    }

                    else if (newState == 3) {
                        result = enterState3Checked(checkValid);
                    }

                    else if (newState == 4) {
                        result = enterState4Checked(checkValid);
                    }

                    break;

                // State 1 needs no leaving step, and the unchecked enterState0 and enterState2
                // used here cannot fail.
                case 1:
                    if (newState == 0) {
                        enterState0();
                        return true;
                    }

                    else if (newState == 2) {
                        enterState2();
                        return true;
                    }

                    else if (newState == 3) {
                        result = enterState3Checked(checkValid);
                    }

                    else if (newState == 4) {
                        result = enterState4Checked(checkValid);
                    }

                    break;

                case 2:
                    // 离开位置修正状态
                    leaveState2();

                    // 转换至新状态
                    if (newState == 0) {
                        enterState0();
                    }

                    else if (newState == 1) {
                        return true;
                    }

                    else if (newState == 3) {
                        result = enterState3Checked(checkValid);
                    }

                    else if (newState == 4) {
                        result = enterState4Checked(checkValid);
                    }

                    break;

                case 3:
                    // Leaving 3 or 4 can itself fail: shiftToState3 and shiftToState4 run the
                    // GeoLocator refinement on the raw result, and a false there stops before any
                    // target state is entered.
                    result = shiftToState3(checkValid);

                    // 如果失败，调整了数据，则需要恢复
                    if (!result) {
                        break;
                    }

                    if (newState == 0) {
                        enterState0();
                    }

                    else if (newState == 1) {
                        return true;
                    }

                    else if (newState == 2) {
                        result = enterState2();
                    }

                    else if (newState == 4) {
                        result = enterState4Checked(checkValid);
                    }

                    break;

                case 4:
                    result = shiftToState4(checkValid);

                    // 如果失败，调整了数据，则需要恢复
                    if (!result) {
                        break;
                    }

                    if (newState == 0) {
                        enterState0();
                    }

                    else if (newState == 1) {
                        return true;
                    }

                    else if (newState == 3) {
                        result = enterState3Checked(checkValid);
                    }

                    else if (newState == 2) {
                        result = enterState2();
                    }

                    break;
            }
        }

        // Restores the values saved at the start, so a failed check leaves the point as it was
        // even after a leave step already changed it.
        if (!result) {
            pixelX = bkPixelX;
            pixelY = bkPixelY;
            state = bkState;
        }

        return result;
    }

    /**
     * 转换至另一个状态
     */
    public final void setState(final byte newState) {
        // 没有变化
        if (newState == state) {
            return;
        }

        // Follows the same paths as transitionChecked but with the unchecked methods, so it cannot
        // fail. A target outside 0 to 4 leaves the point in state 1.
        switch (state) {
            // 源
            case 0:
                // 离开源状态
                leaveState0();

                if (newState == 1) {
                    return;
                }

                else if (newState == 2) {
                    enterState2();

                    return;
                }

                else if (newState == 3) {
                    enterState3();

                    return;
                }

                else if (newState == 4) {
                    enterState4();

                    return;
                }

                break;

            case 1:

                // 原始像素
                if (newState == 0) {
                    enterState0();

                    return;
                }

                else if (newState == 2) {
                    enterState2();

                    return;
                }

                else if (newState == 3) {
                    enterState3();

                    return;
                }

                else if (newState == 4) {
                    enterState4();

                    return;
                }

                break;

            case 2:

                // 离开位置修正状态
                leaveState2();

                // 转换至新状态
                if (newState == 0) {
                    enterState0();

                    return;
                }

                else if (newState == 1) {
                    return;
                }

                else if (newState == 3) {
                    enterState3();

                    return;
                }

                else if (newState == 4) {
                    enterState4();

                    return;
                }

                break;

            case 3:
                // Unlike transitionChecked, leaving 3 here skips the GeoLocator refinement.
                leaveState3();

                if (newState == 0) {
                    enterState0();

                    return;
                }

                else if (newState == 1) {
                    return;
                }

                else if (newState == 2) {
                    enterState2();

                    return;
                }

                else if (newState == 4) {
                    enterState4();

                    return;
                }

                break;

            case 4:
                leaveState4();

                if (newState == 0) {
                    enterState0();

                    return;
                }

                else if (newState == 1) {
                    return;
                }

                else if (newState == 3) {
                    enterState3();

                    return;
                }

                else if (newState == 2) {
                    enterState2();

                    return;
                }

                break;
        }
    }

    /**
     * 离开状态4
     */
    public final void leaveState4() {
        // Undoes enterState4: the point is projected back to raw pixels first, and then the state
        // 4 offset is removed.
        toRaw();
        pixelX -= offsetX[4];
        pixelY -= offsetY[4];
        state = 1;
    }

    /**
     * 转换到状态4
     */
    public final boolean shiftToState4(final boolean checkValid) {
        leaveState4();

        // GeoLocator is called only when pixelX exceeds 7300000 and pixelY exceeds 1000000.
        // Smaller values, including exactly 7300000, skip the check and count as success.
        if ((pixelX > 7300000) && (pixelY > 1000000)
                && (!GeoLocator.refinePosition(this, (byte) 4, checkValid)))
        {
            return false;
        }

        return true;
    }

    /**
     * 进入状态4
     */
    public final void enterState4() {
        // The offset is added before projecting, so it is measured in raw pixels.
        pixelX += offsetX[4];
        pixelY += offsetY[4];
        toDisplay();
        state = 4;
    }

    /**
     * 进入状态4，如果位置不合法，则不转换
     */
    public final boolean enterState4Checked(final boolean checkValid) {
        // Same threshold rule as shiftToState4, but calls adjustPosition on the point while it is
        // still in state 1, before it is converted.
        if ((pixelX > 7300000) && (pixelY > 1000000)
                && (!GeoLocator.adjustPosition(this, (byte) 4, checkValid)))
        {
            return false;
        } else {
            enterState4();

            return true;
        }
    }

    /**
     * 离开状态3
     */
    public final void leaveState3() {
        // Runs in the reverse order of enterState3: the two scale factors first, then toRaw, then
        // the Y factor and the offset. Each scaling adds 0.5 and truncates, rounding positive
        // values to the nearest int, so a round trip is not guaranteed to return the exact
        // starting values.
        pixelX = (int) ((pixelX * 0.8983048) + 0.5);
        pixelY = (int) ((pixelY * 0.9089385) + 0.5);
        toRaw();
        pixelY = (int) ((pixelY * 0.994959) + 0.5);
        pixelX -= offsetX[3];
        pixelY -= offsetY[3];
        state = 1;
    }

    /**
     * 转换到状态3
     */
    public final boolean shiftToState3(final boolean checkValid) {
        // The leave step runs before the check, so on failure the caller must restore the saved
        // values, as transitionChecked does.
        leaveState3();

        if ((pixelX > 7300000) && (pixelY > 1000000)
                && (!GeoLocator.refinePosition(this, (byte) 3, checkValid)))
        {
            return false;
        }

        return true;
    }

    /**
     * 进入状态3
     */
    public final void enterState3() {
        // With offsetY[3] of 0 and a raw Y of 994959, the Y step gives 994959 / 0.994959 + 0.5 =
        // 1000000.5, truncated to 1000000, before projection.
        pixelX += offsetX[3];
        pixelY += offsetY[3];
        pixelY = (int) ((pixelY / 0.994959) + 0.5);
        toDisplay();
        pixelX = (int) ((pixelX / 0.8983048) + 0.5);
        pixelY = (int) ((pixelY / 0.9089385) + 0.5);
        state = 3;
    }

    /**
     * 进入状态3，如果位置不合法，则不转换
     */
    public final boolean enterState3Checked(final boolean checkValid) {
        if ((pixelX > 7300000) && (pixelY > 1000000)
                && (!GeoLocator.adjustPosition(this, (byte) 3, checkValid)))
        {
            return false;
        } else {
            enterState3();

            return true;
        }
    }

    /**
     * 离开位置修正状态
     */
    public final boolean leaveState2() {
        // 从位置修正状态，转换到位置为修正状态
        toRaw();
        // The offset is removed after toRaw, mirroring enterState2, which adds it before
        // toDisplay. The method always returns true.
        pixelX -= offsetX[2];
        pixelY -= offsetY[2];
        state = 1;

        return true;
    }

    /**
     * 进入位置修正状态
     *
     * @return 成功或失败
     */
    public final boolean enterState2() {
        // 转换到位置修正状态
        pixelX += offsetX[2];
        // Always returns true, so the result of enterState2 in transitionChecked never triggers
        // the restore.
        pixelY += offsetY[2];
        toDisplay();
        state = 2;

        return true;
    }

    /**
     * 到原始像素
     */
    public final void toRaw() {
        // Replaces both coordinates with those from Projection.fromPoint; the state field is left
        // for the caller to set.
        PixelPoint p = Projection.fromPoint(pixelX, pixelY);

        pixelX = p.pixelX;
        pixelY = p.pixelY;
    }

    /**
     * 到显示像素
     */
    public final void toDisplay() {
        // Replaces both coordinates with those from Projection.toPoint; the state field is left
        // for the caller to set.
        PixelPoint p = Projection.toPoint(pixelX, pixelY);

        pixelX = p.pixelX;
        pixelY = p.pixelY;
    }

    /**
     * 离开状态0
     */
    public final void leaveState0() {
        // 反向位置修正
        CoordinateCorrector.reverseCorrect(this);
        // The correction is reversed before the offset is removed, the mirror of enterState0.
        pixelX -= offsetX[0];
        pixelY -= offsetY[0];
        state = 1;
    }

    /**
     * 进入状态0
     */
    public final void enterState0() {
        // Offset first, then correction, so the correction sees the shifted coordinates.
        pixelX += offsetX[0];
        pixelY += offsetY[0];
        CoordinateCorrector.applyCorrection(this);
        state = 0;
    }

    /**
     * 复制一份
     */
    public final TransformPoint copy() {
        // A new point with the same coordinates and state; nothing is converted.
        return new TransformPoint(this.pixelX, this.pixelY, this.state);
    }
}
