/*
 * Plays frame-based animations out of an AnimData and draws them. playAction selects an action and
 * resets the sequence and tick. advanceFrame counts ticks until the current frame's packed
 * duration runs out, then steps actionSequenceId forward, or backward when flag 2 is set, and
 * marks a finished pass with flag 4. Each sequence change recomputes partOffsets from two
 * four-entry tables picked by loadPartTable. drawWithOffsets and drawFrame decode packed per-part
 * records into positions and orientations, mirroring them when flipped; drawWithOffsets also
 * applies palettes and shake jitter. The static activeActors slots are advanced, drawn and freed
 * by updateAndDrawAll.
 */
package com.engine.sprite;

import app.GameCanvas;
import app.GameUtil;

import platform.ui.graphics.Graphics;

public abstract class SpriteActor {
    /**
     * Shared by every instance; loadPartTable hands these arrays out directly, so a returned table
     * is overwritten by the next call for the same table number.
     */
    private static short[] shortBufferB = new short[4];
    private static short[] shortBufferA = new short[4];

    /**
     * Global switch read by frameStep; when true every actor advances at a third of the normal
     * rate.
     */
    public static boolean slowMotion = false;
    /**
     * Fixed slots scanned in full by updateAndDrawAll; a slot is nulled once its actor sets flag
     * 4.
     */
    public static AnimSprite[] activeActors = new AnimSprite[15];
    public static int activeCount = 0;

    public int actionId;
    public int previousActionId;
    protected int frameTick;
    public int actionSequenceId;
    protected int pauseTicks;
    protected int playDirection;
    public AnimData animData;
    protected int layer;
    /**
     * Bit mask: 1 stops tick counting, 2 plays backward, 4 marks a finished pass, 8 holds the end
     * frame instead of wrapping; setFlag(16) clears all four.
     */
    public int flags;
    /**
     * Twelve entries written by computePartOffsets: four from each table plus midpoints at 10 and
     * 11.
     */
    public short[] partOffsets = new short[12];
    public int lastTick;
    /**
     * When not -1 this value replaces each part's own orientation mode in the normal draw path.
     */
    public int overrideFrame = -1;

    /**
     * Per-part shake offsets, sized to the current frame's part count on the first shaking draw.
     */
    public int[] jitterX;
    public int[] jitterY;

    /**
     * With shaking set, shakeStarting and shakeActive form a two-step state: the first draw
     * allocates jitter and flips them to false and true.
     */
    public boolean shaking = false;

    public boolean shakeStarting = false;
    public boolean shakeActive = false;

    public boolean slowed;
    /**
     * Counts drawWithOffsets calls; drawCount % 4 becomes the draw mode while shaking.
     */
    public int drawCount = 0;

    public SpriteActor() {

    }

    public SpriteActor(AnimData animData) {
        this.animData = animData;
    }

    /**
     * Entries 1 and 3 of each table are copied unchanged; entries 0 and 2 are negated and swapped
     * when playDirection is -1 so the pair stays ordered. Since + binds tighter than >>, index 11
     * is (t[1] + t[3]) >> 1. Example facing -1 with first table [2,10,8,20]: index 0 = -8, index 2
     * = -2, index 10 = -((8+2)>>1) = -5.
     */
    private void computePartOffsets() {
        short[] firstTable = loadPartTable((byte) 1, actionId, actionSequenceId);
        short[] secondTable = loadPartTable((byte) 2, actionId, actionSequenceId);
        setPartOffset(1, firstTable[1]);
        setPartOffset(3, firstTable[3]);
        setPartOffset(5, secondTable[1]);
        setPartOffset(7, secondTable[3]);
        setPartOffset(11, firstTable[1] + firstTable[3] >> 1);
        if (playDirection == -1) {
            setPartOffset(0, -firstTable[2]);
            setPartOffset(2, -firstTable[0]);
            setPartOffset(4, -secondTable[2]);
            setPartOffset(6, -secondTable[0]);
            setPartOffset(8, -firstTable[2]);
            setPartOffset(9, -firstTable[0]);
            setPartOffset(10, -(firstTable[2] + firstTable[0] >> 1));
        } else {
            setPartOffset(0, firstTable[0]);
            setPartOffset(2, firstTable[2]);
            setPartOffset(4, secondTable[0]);
            setPartOffset(6, secondTable[2]);
            setPartOffset(8, firstTable[2]);
            setPartOffset(9, firstTable[0]);
            setPartOffset(10, firstTable[2] + firstTable[0] >> 1);
        }

    }

    /**
     * The null check is repeated after advancing so that an actor freed for finishing a pass is
     * not drawn in the same call.
     */
    public static void updateAndDrawAll(Graphics g) {
        for (int i = 0; i < activeActors.length; i++) {
            if (activeActors[i] != null) {
                activeActors[i].advanceFrame();
                if (activeActors[i].hasFlag(4)) {
                    activeActors[i].reset();
                    activeActors[i] = null;
                }
                if (activeActors[i] != null) {
                    activeActors[i].draw(g, null);
                }
            }
        }
    }

    /**
     * A step of 3 matches the * 3 in advanceFrame's threshold. The slowed flag or the global
     * slowMotion cuts it to a third of that rate.
     */
    private int frameStep() {
        return !this.slowed && !slowMotion ? 3 : 1;
    }


    public void release() {
        if (partOffsets != null) {
            partOffsets = null;
        }
    }


    public final void setActionId(int actionId) {
        this.actionId = actionId;
    }


    /**
     * The first loop picks each part's current palette: the high byte of a partIndices entry is a
     * mode, where 0 restores partBase and n selects partAlt[n-1], and the low byte is passed to
     * applyPalette.
     */
    public final void drawWithOffsets(Graphics graphics, int action, int sequence, int x, int y, boolean flip, short[] partIndices) {
        if (partIndices == null) partIndices = animData.partIndices;

        for (int partIdx = 0; partIdx < animData.partCount; partIdx++) {
            int mode = partIndices[partIdx] >> 8 & 0xff;
            int part = partIndices[partIdx] & 0xff;
            if (mode == 0 || mode - 1 >= 0) {
                if (mode - 1 >= 0 && animData.partAlt[partIdx].length <= 0) {
                    // no alternative for this part: leave it unchanged
                } else {
                    // Example: mode 2 selects partAlt[partIdx][1].
                    animData.partCurrent[partIdx] = mode == 0 ? animData.partBase[partIdx] : animData.partAlt[partIdx][mode - 1];

                    if (animData.partBase[partIdx] < AnimData.activeSet.length)
                        AnimData.activeSet[animData.partCurrent[partIdx]].applyPalette(AnimData.activeSet[animData.partBase[partIdx]], part);
                }

            }
        }
        drawCount++;
        // Even frameRefs entries pack a frame index in bits 0-9 and a duration in bits 10-14; the
        // odd entry that follows holds four nibbles read by the getters below.
        int animFrameIdx = animData.frameRefs[animData.actionOffsets[action] + (sequence << 1)] >> 0 & 1023;
        // The first shaking draw sets flag 1, which makes advanceFrame stop counting ticks so the
        // animation freezes while it shakes.
        if (shaking && this.shakeStarting && !this.shakeActive) {
            this.jitterX = new int[animData.frameCount[animFrameIdx]];
            this.jitterY = new int[animData.frameCount[animFrameIdx]];
            this.setFlag(1);
        }

        for (int frameIdx = 0; frameIdx < animData.frameCount[animFrameIdx]; ++frameIdx) {
            int animPartIdx = animData.frameStart[animFrameIdx] + frameIdx;
            // Each frameData word packs a partRefs index in bits 18-27, x in 9-17, y in 0-8 and an
            // orientation mode in 28-30.
            int partIdx = animData.frameData[animPartIdx] >> 18 & 1023;
            int spriteX = animData.frameData[animPartIdx] >> 9 & 511;
            int spriteY = animData.frameData[animPartIdx] & 511;
            int spriteMode = animData.frameData[animPartIdx] >> 28 & 7;

            // sign-extend the 9-bit offsets
            if ((spriteX & 256) != 0) {
                // Example: a raw x of 500 has bit 256 set, and 500 | -512 gives -12.
                spriteX |= -512;
            }

            if ((spriteY & 256) != 0) {
                spriteY |= -512;
            }

            // partRefs packs the sprite index in its high 16 bits and the part within that sprite
            // in its low 16.
            int spriteIdx = animData.partRefs[partIdx] >> 16 & 0xffff;
            int spritePartIdx = animData.partRefs[partIdx] & 0xffff;
            AnimationData animationData = animData.getSprite(spriteIdx);
            if (animationData != null && animationData.parts != null) {
                // Modes 0/4 and 2/5 swap, while 1 and 3 map to 6 and 7 with no path back. x is
                // then mirrored about the origin: with x = 10 and width 16 the part spans -26..-10
                // instead of 10..26. Modes 6 and 7 use the height as the horizontal extent.
                if (flip) {
                    if (spriteMode == 0) {
                        spriteMode = 4;
                    } else if (spriteMode == 4) {
                        spriteMode = 0;
                    } else if (spriteMode == 2) {
                        spriteMode = 5;
                    } else if (spriteMode == 5) {
                        spriteMode = 2;
                    } else if (spriteMode == 1) {
                        spriteMode = 6;
                    } else if (spriteMode == 3) {
                        spriteMode = 7;
                    }

                    if (spriteMode == 6 || spriteMode == 7) {
                        spriteX = -spriteX - animationData.getHeight(spritePartIdx);
                    } else {
                        spriteX = -spriteX - animationData.getWidth(spritePartIdx);
                    }
                }


                // Normal drawing runs when not shaking, or on the first shaking draw; while jitter
                // arrays exist, their values are re-rolled here until non-zero.
                if (!this.shaking || this.shakeStarting && !this.shakeActive) {
                    if (overrideFrame != -1) {
                        animationData.draw(graphics, spritePartIdx, spriteX + x, y + spriteY, overrideFrame);
                    } else {
                        animationData.draw(graphics, spritePartIdx, spriteX + x, y + spriteY, spriteMode);
                    }
                    if (jitterX != null) {
                        // pick a non-zero jitter in [-2, 1] for each part
                        do {
                            jitterX[frameIdx] = GameUtil.random(0, 4) - 2;
                        } while (jitterX[frameIdx] == 0);

                        do {
                            jitterY[frameIdx] = GameUtil.random(0, 4) - 2;
                        } while (jitterY[frameIdx] == 0);
                    }
                } else {
                    // While shaking is active, a zero offset is first re-rolled to a non-zero
                    // value.
                    if (this.jitterX[frameIdx] == 0) {
                        do {
                            this.jitterX[frameIdx] = GameUtil.random(0, 4) - 2;
                        } while (this.jitterX[frameIdx] == 0);
                    }

                    if (this.jitterY[frameIdx] == 0) {
                        do {
                            this.jitterY[frameIdx] = GameUtil.random(0, 4) - 2;
                        } while (this.jitterY[frameIdx] == 0);
                    }

                    // Returns from the whole method, skipping later parts and the shake state
                    // change, but only when the jittered part is off-screen on both axes at once.
                    if ((x + spriteX + this.jitterX[frameIdx] > GameCanvas.WIDTH || x + spriteX + this.jitterX[frameIdx] < 0) && (y + spriteY + this.jitterY[frameIdx] > GameCanvas.HEIGHT || y + spriteY + this.jitterY[frameIdx] < 0)) {
                        return;
                    }

                    animationData.draw(graphics, spritePartIdx, spriteX + x + this.jitterX[frameIdx], this.jitterY[frameIdx] + (spriteY + y), this.drawCount % 4);
                    // Doubling makes each part drift away geometrically, for example 1, 2, 4, 8
                    // pixels.
                    this.jitterX[frameIdx] += this.jitterX[frameIdx];
                    this.jitterY[frameIdx] += this.jitterY[frameIdx];
                }
                // The full-canvas clip is restored after every part, whatever draw left set.
                graphics.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
            }
        }

        if (shaking && shakeStarting && !shakeActive) {
            shakeStarting = false;
            shakeActive = true;
        }
    }

    /**
     * Uses the same frameData and partRefs layout as drawWithOffsets but takes a frame index
     * directly, with no palette, shake or override handling.
     */
    public final void drawFrame(Graphics graphics, int frameIdx, int offsetX, int offsetY, boolean flip) {
        for (int partIdx = 0; partIdx < animData.frameCount[frameIdx]; ++partIdx) {
            int animPartIdx = animData.frameStart[frameIdx] + partIdx;
            int partRefIdx = animData.frameData[animPartIdx] >> 18 & 1023;
            int x = animData.frameData[animPartIdx] >> 9 & 511;
            int y = animData.frameData[animPartIdx] & 511;
            int orientation = animData.frameData[animPartIdx] >> 28 & 7;

            if ((x & 256) != 0) {
                x |= -512;
            }

            if ((y & 256) != 0) {
                y |= -512;
            }

            int spriteIdx = animData.partRefs[partRefIdx] >> 16 & 0xffff;
            int spritePartIdx = animData.partRefs[partRefIdx] & 0xffff;
            AnimationData animationData = animData.getSprite(spriteIdx);

            if (flip) {
                if (orientation == 0) {
                    orientation = 4;
                } else if (orientation == 4) {
                    orientation = 0;
                } else if (orientation == 2) {
                    orientation = 5;
                } else if (orientation == 5) {
                    orientation = 2;
                } else if (orientation == 1) {
                    orientation = 6;
                } else if (orientation == 3) {
                    orientation = 7;
                }

                if (orientation == 6 || orientation == 7) {
                    x = -x - animationData.getHeight(spritePartIdx);
                } else {
                    x = -x - animationData.getWidth(spritePartIdx);
                }
            }

            animationData.draw(graphics, spritePartIdx, x + offsetX, y + offsetY, orientation);
        }

    }

    public final void setAnimData(AnimData animData) {
        this.animData = animData;
    }


    /**
     * attachTable holds two bytes per frame, at 2*frame for table 1 and 2*frame+1 for table 2;
     * each byte selects a four-short record. Example: a byte of 3 gives start 12 and copies
     * entries 12..15. Other table numbers return null.
     */
    public final short[] loadPartTable(byte table, int action, int sequence) {
        int frameIdx = animData.frameRefs[animData.actionOffsets[action] + (sequence << 1)] >> 0 & 1023;
        short[] result;
        int start;
        switch (table) {
            case 1:
                start = (animData.attachTable[frameIdx << 1] & 255) << 2;
                System.arraycopy(animData.tableA, start, shortBufferA, 0, 4);
                result = shortBufferA;
                return result;
            case 2:
                start = (animData.attachTable[(frameIdx << 1) + 1] & 255) << 2;
                System.arraycopy(animData.tableB, start, shortBufferB, 0, 4);
                result = shortBufferB;
                break;
            default:
                result = null;
        }

        return result;
    }


    public final void setActionSequenceId(int actionSequenceId) {
        this.actionSequenceId = actionSequenceId;
    }


    public final AnimData getAnimData() {
        return this.animData;
    }


    public final void setPauseTicks(int pauseTicks) {
        this.pauseTicks = pauseTicks;
    }


    /**
     * Flag 1 is set before playAction so that frameTick starts at -1 and stays there.
     * computePartOffsets runs for sequence 0, or the last frame under flag 2, not for the sequence
     * given here.
     */
    public final void resetToSequence(int action, int sequence) {
        this.setFlag(1);
        this.playAction(action);
        this.actionSequenceId = sequence;
    }


    public final int getActionId() {
        return this.actionId;
    }


    /**
     * 16 is a command rather than a bit: it clears flags 1, 2, 4 and 8 and never sets bit 16.
     */
    public final void setFlag(int flag) {
        if (flag == 16) {
            this.clearFlag(15);
        } else {
            this.flags |= flag;
        }

    }


    public final void setPartOffset(int index, int value) {
        this.partOffsets[index] = (short) value;
    }


    public final int getActionSequenceId() {
        return this.actionSequenceId;
    }


    /**
     * Every bit in the mask must be set, so hasFlag(3) needs both 1 and 2.
     */
    public final boolean hasFlag(int flag) {
        return (this.flags & flag) == flag;
    }


    /**
     * True when any field of the frame's odd frameRefs entry is non-zero.
     */
    public final boolean hasAttachment(int action, int sequence) {
        return this.animData.frameRefs[this.animData.actionOffsets[action] + ((sequence << 1) + 1)] != 0;
    }


    public final int getFrameTick() {
        return this.frameTick;
    }


    /**
     * The odd entry's nibbles are bits 0-3 palette, 4-7 alpha, 8-11 layer and 12-15 priority.
     * Example: 0x2310 gives palette 0, alpha 1, layer 3, priority 2.
     */
    public final int getPaletteIndex(int action, int sequence) {
        return this.animData.frameRefs[this.animData.actionOffsets[action] + ((sequence << 1) + 1)] & 15;
    }


    public final void clearFlag(int flag) {
        this.flags &= ~flag;
    }


    public final int getAlphaIndex(int action, int sequence) {
        return (this.animData.frameRefs[this.animData.actionOffsets[action] + ((sequence << 1) + 1)] & 240) >> 4;
    }


    /**
     * Clears only flags 1-8; any higher bits survive.
     */
    public final void reset() {
        this.clearFlag(15);
        this.frameTick = 0;
        this.actionSequenceId = 0;
        this.pauseTicks = 0;
        this.playDirection = 0;
    }


    /**
     * A negative action is ignored and returns false with no state changed. Otherwise it clears
     * flag 4 so a finished actor can run again.
     */
    public final boolean playAction(int action) {
        boolean started = false;
        if (action >= 0) {
            this.lastTick = 0;
            this.previousActionId = this.actionId;
            this.actionId = action;
            if (this.hasFlag(2)) {
                this.actionSequenceId = this.animData.actionLengths[this.actionId] - 1;
            } else {
                this.actionSequenceId = 0;
            }

            if (this.hasFlag(1)) {
                this.frameTick = -1;
            } else {
                this.frameTick = 0;
            }

            this.clearFlag(4);
            this.computePartOffsets();
            started = true;
        }

        return started;
    }


    public final int getPlayDirection() {
        return this.playDirection;
    }


    public final int getLayer(int action, int sequence) {
        return (this.animData.frameRefs[this.animData.actionOffsets[action] + ((sequence << 1) + 1)] & 3840) >> 8;
    }


    public final void setPlayDirection(int playDirection) {
        this.playDirection = playDirection;
    }


    /**
     * Sums the 5-bit durations over every sequence of the action. Example: durations 2 and 3 give
     * 5, which at normal speed takes five advanceFrame calls.
     */
    public final int getTotalDuration(int action) {
        int total = 0;

        for (int sequence = 0; sequence < this.animData.actionLengths[action]; ++sequence) {
            total += this.animData.frameRefs[this.animData.actionOffsets[action] + (sequence << 1)] >> 10 & 31;
        }

        return total;
    }


    public final int getPriority(int action, int sequence) {
        return (this.animData.frameRefs[this.animData.actionOffsets[action] + ((sequence << 1) + 1)] & 0xf000) >> 12;
    }


    /**
     * Records are five bytes apart, but only the first four bytes are copied, into a new array on
     * every call.
     */
    public final byte[] getPaletteBytes() {
        byte[] source = this.animData.paletteBytes;
        byte[] bytes = new byte[4];
        int start = this.animData.paletteOffsets[this.actionId] * 5;
        System.arraycopy(source, start, bytes, 0, bytes.length);
        return bytes;
    }


    public final int getActionLength(int action) {
        return this.animData.actionLengths[action];
    }

    /**
     * At normal speed frameTick rises by 3 against a limit of (duration + pauseTicks) * 3. With
     * duration 2 the ticks reach 3, then 6, and the frame changes on the second call; under slow
     * motion it changes on the sixth. With flag 1 the tick is not counted and flag 4 is set
     * instead.
     */
    public final void advanceFrame() {
        if (actionId >= 0) {
            if (!hasFlag(2)) {
                if (!hasFlag(1)) {
                    frameTick += frameStep();
                } else {
                    setFlag(4);
                }
                if (animData != null && animData.actionOffsets != null) {
                    short offset = animData.actionOffsets[actionId];

                    try {
                        if (frameTick < ((animData.frameRefs[(actionSequenceId << 1) + offset] >> 10 & 31) + pauseTicks) * 3) {
                            return;
                        }

                        // pauseTicks lengthens only the current frame and is cleared once that
                        // frame has run out. If reading frameRefs throws, the diagnostics are
                        // printed and the frame still advances.
                        pauseTicks = 0;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        System.out.println("***m_actionID=" + actionId);
                        System.out.println("m_actionSequenceID =" + actionSequenceId);
                        System.out.println("offset =" + offset);
                        System.out.println("count=" + animData.actionLengths[actionId]);
                    }

                    frameTick = 0;
                    ++actionSequenceId;
                    // Past the last frame flag 4 is set; flag 8 holds the last frame, otherwise
                    // the sequence wraps to 0 and repeats.
                    if (actionSequenceId < animData.actionLengths[actionId]) {
                        computePartOffsets();
                    } else {
                        setFlag(4);
                        if (hasFlag(8)) {
                            --actionSequenceId;
                        } else {
                            actionSequenceId = 0;
                            computePartOffsets();
                        }
                    }
                }
            } else {
                // The backward branch mirrors the forward one: it counts down and, at the start,
                // holds frame 0 under flag 8 or wraps to the last frame.
                if (!hasFlag(1)) {
                    frameTick += frameStep();
                } else {
                    setFlag(4);
                }

                short offset = animData.actionOffsets[actionId];

                try {
                    if (frameTick < ((animData.frameRefs[(actionSequenceId << 1) + offset] >> 10 & 31) + pauseTicks) * 3) {
                        return;
                    }

                    pauseTicks = 0;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    System.out.println("***m_actionID=" + actionId + "$m_actorID==");
                    System.out.println("m_actionSequenceID =" + actionSequenceId);
                    System.out.println("offset =" + offset);
                    System.out.println("count=" + animData.actionLengths[actionId]);
                }

                frameTick = 0;
                --actionSequenceId;
                if (actionSequenceId >= 0) {
                    computePartOffsets();
                } else {
                    setFlag(4);
                    if (hasFlag(8)) {
                        ++actionSequenceId;
                    } else {
                        // wrap to the last frame when playing backwards
                        actionSequenceId = animData.actionLengths[actionId] - 1;
                        computePartOffsets();
                    }
                }
            }
        }

    }
}
