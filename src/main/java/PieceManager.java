/**
 * Keeps the packed piece words of a level and the per-slot state arrays.
 * A piece word holds the kind in bits 0-7, a flag in bit 8, the slot in bits 9-15,
 * x in bits 16-23 and y in bits 24-31; each slot has a state word (low byte: state,
 * bit 8: changed flag, high half: animation set id) and a sub-cell offset x and y.
 */
public class PieceManager {
    public static int pieceCount;
    public static int[] pieces;
    public static int[] states;
    public static int[] offsetsX;
    public static int[] offsetsY;
    public static int savedState = 0;
    public boolean busy = false;
    public boolean changed = false;
    public int markedCount = 0;
    public int[] marked = new int[16];

    public PieceManager() {
        allocate();
    }

    /**
     * Clears bits 9-15 and stores the slot's low 7 bits there. For example, slot 130 is stored as
     * 2.
     */
    public int setSlot(int piece, int slot) {
        return piece & -65025 | (slot << 9) & 65024;
    }

    public int getSlot(int piece) {
        // The mask limits the field to 0..127 before the range test. The test passes every nonzero
        // value, so the result is just the stored slot, and 0 stays 0.
        return (65024 & piece) >> 9 < 144 && (65024 & piece) >> 9 > 0 ? (65024 & piece) >> 9 : 0;
    }

    public int setX(int piece, int x) {
        // Only the low 8 bits of x are kept, so 300 is stored as 44 and -1 as 255.
        return piece & -16711681 | (x << 16) & 16711680;
    }

    public int getX(int piece) {
        // The masked field is 0..255 before the shift, so it is never negative and the stored x
        // comes back as is.
        return (16711680 & piece) >> 16 < 0 ? 256 + ((16711680 & piece) >> 16) : (16711680 & piece) >> 16;
    }

    public int setY(int piece, int y) {
        // y goes into the top byte, so any y of 128 or more makes the whole word negative. This
        // changes where the word lands in sortPieces.
        return piece & 16777215 | (y << 24) & -16777216;
    }

    public int getY(int piece) {
        // The arithmetic shift sign-extends the top byte, and adding 256 undoes it. For example, y
        // = 200 shifts to -56 and comes back as 200.
        return (-16777216 & piece) >> 24 < 0 ? 256 + ((-16777216 & piece) >> 24) : (-16777216 & piece) >> 24;
    }

    public int withFlag(int piece, boolean flag) {
        // This is bit 8 of the piece word itself. setFlag and isFlagged use bit 8 of the slot's
        // state word instead.
        return piece & -257 | ((flag ? 1 : 0) << 8) & 256;
    }

    public int withType(int piece, int type) {
        // Only the low 8 bits of the kind are kept, so kind 256 becomes 0.
        return piece & -256 | type & 255;
    }

    public int typeOf(int piece) {
        // Only the all-zero word gives -1. That word is what findBySlot returns when nothing
        // matches and what an empty square in cellPieces holds, but a flagless kind 0 piece in
        // slot 0 at (0, 0) is also 0.
        return piece == 0 ? -1 : piece & 255;
    }

    /**
     * Sets bit 8 of the slot's state word, not of the piece word, and clears the slot's offsets.
     */
    public int setFlag(int piece, boolean flag) {
        // Every piece word carrying the same slot shares this bit and these offsets, including the
        // kind 21 probe that canSlide builds with slot 0.
        states[getSlot(piece)] = states[getSlot(piece)] & -257 | (((flag ? 1 : 0) << 8) & 256);
        setOffsetX(piece, 0);
        setOffsetY(piece, 0);
        return piece;
    }

    public boolean isFlagged(int piece) {
        // Reads bit 8 of the slot's state word, which setState turns on whenever the state
        // changes.
        if (1 == (256 & states[getSlot(piece)]) >> 8) {
            return true;
        }
        return false;
    }

    /**
     * Switching to a different state sets the changed bit and resets the offsets. Setting
     * the same state again leaves them alone. State lives in the slot arrays, so the word is
     * returned unchanged.
     */
    public int setState(int piece, int state) {
        if (getState(piece) != state) {
            setFlag(piece, true);
        }

        // The state is cut to its low byte, so 256 becomes 0. Bits 8-31 of the word are kept: the
        // changed bit and the animation set id.
        states[getSlot(piece)] = states[getSlot(piece)] & -256 | state & 255;
        return piece;
    }

    public int getState(int piece) {
        return 255 & states[getSlot(piece)];
    }

    public int setAnimationSet(int piece, int animationSet) {
        states[getSlot(piece)] = states[getSlot(piece)] & '\uffff' | (animationSet << 16) & -65536;
        return piece;
    }

    public int getAnimationSet(int piece) {
        // Arithmetic shift, so a set id of 32768 or more reads back negative.
        return (-65536 & states[getSlot(piece)]) >> 16;
    }

    public int setOffsetX(int piece, int value) {
        // Offsets are kept per slot, so a word's index in pieces does not matter here. buildPiece
        // and setFlag reset them to 0.
        offsetsX[getSlot(piece)] = value;
        return piece;
    }

    public int getOffsetX(int piece) {
        return offsetsX[getSlot(piece)];
    }

    public int setOffsetY(int piece, int value) {
        offsetsY[getSlot(piece)] = value;
        return piece;
    }

    public int getOffsetY(int piece) {
        return offsetsY[getSlot(piece)];
    }

    public boolean isBlocked(int piece, int dir, int x, int y) {
        // Positions are in half cells: map cell (x >> 1, y >> 1) covers two positions in each
        // axis. The outer ring is always blocked, so with mapCols 10 only x from 1 to 18 can pass.
        if (x <= 0 || x >= 2 * PuzzleGame.mapCols - 1 || y <= 0 || y >= 2 * PuzzleGame.mapRows - 1) {
            return true;
        } else {
            // Each direction first tests two map cells with blocksMovement, then six squares with
            // checkSquare: two in line with the move (diagonal false) and four beside them
            // (diagonal true). The move is blocked as soon as any one of them blocks.
            switch (dir) {
                case 0:
                    // Direction 0 uses map row y >> 1, then squares in rows y and y - 1 for
                    // columns x - 1 to x + 1. For example, x = 5, y = 4 tests cells [2][2] and
                    // [3][2], then squares (5,4), (6,4), (4,4), (5,3), (6,3), (4,3).
                    if (!this.blocksMovement(piece, PuzzleGame.cellTypes[x >> 1][y >> 1])
                            && !this.blocksMovement(piece, PuzzleGame.cellTypes[x + 1 >> 1][y >> 1])) {
                        if (this.checkSquare(piece, dir, x, y, false)) {
                            return true;
                        } else {
                            if (this.checkSquare(piece, dir, x + 1, y, true)) {
                                return true;
                            } else {
                                if (this.checkSquare(piece, dir, x - 1, y, true)) {
                                    return true;
                                } else {
                                    if (this.checkSquare(piece, dir, x, y - 1, false)) {
                                        return true;
                                    } else {
                                        if (this.checkSquare(piece, dir, x + 1, y - 1, true)) {
                                            return true;
                                        } else {
                                            return this.checkSquare(piece, dir, x - 1, y - 1, true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Reached only when one of the two map cells blocks the piece.
                    return true;
                case 1:
                    // Direction 1 mirrors direction 0, using map row (y + 1) >> 1 and squares in
                    // rows y and y + 1.
                    if (!this.blocksMovement(piece, PuzzleGame.cellTypes[x >> 1][y + 1 >> 1])
                            && !this.blocksMovement(piece, PuzzleGame.cellTypes[x + 1 >> 1][y + 1 >> 1])) {
                        if (this.checkSquare(piece, dir, x, y, false)) {
                            return true;
                        } else {
                            if (this.checkSquare(piece, dir, x + 1, y, true)) {
                                return true;
                            } else {
                                if (this.checkSquare(piece, dir, x - 1, y, true)) {
                                    return true;
                                } else {
                                    if (this.checkSquare(piece, dir, x, y + 1, false)) {
                                        return true;
                                    } else {
                                        if (this.checkSquare(piece, dir, x + 1, y + 1, true)) {
                                            return true;
                                        } else {
                                            return this.checkSquare(piece, dir, x - 1, y + 1, true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return true;
                case 2:
                    // Direction 2 tests map column (x + 1) >> 1 for rows y >> 1 and (y + 1) >> 1,
                    // then squares in columns x and x + 1 for rows y - 1 to y + 1.
                    if (!this.blocksMovement(piece, PuzzleGame.cellTypes[x + 1 >> 1][y >> 1])
                            && !this.blocksMovement(piece, PuzzleGame.cellTypes[x + 1 >> 1][y + 1 >> 1])) {
                        if (this.checkSquare(piece, dir, x, y - 1, true)) {
                            return true;
                        } else {
                            if (this.checkSquare(piece, dir, x, y, false)) {
                                return true;
                            } else {
                                if (this.checkSquare(piece, dir, x, y + 1, true)) {
                                    return true;
                                } else {
                                    if (this.checkSquare(piece, dir, x + 1, y - 1, true)) {
                                        return true;
                                    } else {
                                        if (this.checkSquare(piece, dir, x + 1, y, false)) {
                                            return true;
                                        } else {
                                            return this.checkSquare(piece, dir, x + 1, y + 1, true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return true;
                case 3:
                    // Direction 3 tests map column x >> 1 for the same two rows, then squares in
                    // columns x and x - 1.
                    if (!this.blocksMovement(piece, PuzzleGame.cellTypes[x >> 1][y >> 1])
                            && !this.blocksMovement(piece, PuzzleGame.cellTypes[x >> 1][y + 1 >> 1])) {
                        if (this.checkSquare(piece, dir, x, y, false)) {
                            return true;
                        } else {
                            if (this.checkSquare(piece, dir, x, y + 1, true)) {
                                return true;
                            } else {
                                if (this.checkSquare(piece, dir, x, y - 1, true)) {
                                    return true;
                                } else {
                                    if (this.checkSquare(piece, dir, x - 1, y, false)) {
                                        return true;
                                    } else {
                                        if (this.checkSquare(piece, dir, x - 1, y + 1, true)) {
                                            return true;
                                        } else {
                                            return this.checkSquare(piece, dir, x - 1, y - 1, true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return true;
                default:
                    // Any other direction value, such as the 4 that handleChaser and applyRules
                    // accept, is never blocked once the position is inside the border.
                    return false;
            }
        }
    }

    /**
     * When at most one piece is on the square, cellPieces holds its word or 0. A 0 has kind -1,
     * which every branch of isBlockedBy lets through, so an empty square never blocks.
     */
    public boolean checkSquare(int piece, int dir, int x, int y, boolean diagonal) {
        // -999 marks a square shared by several pieces
        if (PuzzleGame.cellPieces[x][y] != -999)
            return this.isBlockedBy(piece, PuzzleGame.cellPieces[x][y], dir, diagonal);
        // On a shared square the move is blocked if any single piece there blocks it. The scan
        // compares the pieces' own coordinates rather than trusting cellPieces.
        for (int i = 0; i < pieceCount; i++) {
            if (getX(pieces[i]) == x && getY(pieces[i]) == y && this.isBlockedBy(piece, pieces[i], dir, diagonal))
                return true;
        }
        return false;
    }

    public int oppositeDir(int dir) {
        // Only the low two bits count, and 0 pairs with 1 while 2 pairs with 3. For example, 6
        // gives 2, which becomes 3.
        int ret = dir & 3;
        return ret == 0 ? 1 : (ret == 1 ? 0 : (ret == 2 ? 3 : 2));
    }

    public boolean canPass(int piece, int dir) {
        // Tests the squares ahead from where the piece stands now. isBlockedBy uses this to ask
        // whether a kind 16 piece could itself move on.
        return !this.isBlocked(piece, dir, this.getX(piece), this.getY(piece));
    }

    public boolean isBlockedBy(int mover, int other, int dir, boolean diagonal) {
        // The result depends on the mover's kind, the other piece's kind and state, and a few
        // PuzzleGame flags. The mover's own state is not read.
        int moverKind = this.typeOf(mover);
        int otherKind = this.typeOf(other);
        switch (moverKind) {
            case 1:
            case 3:
            case 16:
                // Kinds 1, 3 and 16 pass any piece in state 18 and any unlisted kind. Kind 16 also
                // passes the selected piece while animState is 12..15 and the two are less than 2
                // apart. Kinds 8, 9 and 10 block only kinds 1 and 3. Kind 1 is passable only in
                // state 17. Kind 0 blocks only kind 16 moving against its state. Kind 5 is
                // passable in states 2, 12 and 14 until exitUnlocked is set. After that it passes
                // kind 16 always, and kinds 1 and 3 only in states 3, 13 and 15.
                if (moverKind == 16 && other == PuzzleGame.selectedPiece && PuzzleGame.animState >= 12 && PuzzleGame.animState <= 15
                        && Math.abs(this.getX(other) - this.getX(mover)) + Math.abs(this.getY(other) - this.getY(mover)) < 2
                        || this.getState(other) == 18
                        || otherKind != 17 && otherKind != 26 && otherKind != 22 && otherKind != 23 && otherKind != 24 && otherKind != 16 && otherKind != 28
                        && (otherKind != 9 || moverKind != 1 && moverKind != 3) && (otherKind != 10 || moverKind != 1 && moverKind != 3) && (otherKind != 8 || moverKind != 1 && moverKind != 3) && otherKind != 25
                        && otherKind != 27
                        && (otherKind != 5 || (PuzzleGame.exitUnlocked || this.getState(other) == 2 || this.getState(other) == 12 || this.getState(other) == 14)
                        && (!PuzzleGame.exitUnlocked || moverKind != 3 && moverKind != 1 || this.getState(other) == 3 || this.getState(other) == 13
                        || this.getState(other) == 15))
                        && otherKind != 3
                        && (otherKind != 1 || this.getState(other) == 17)
                        && (otherKind != 0 || moverKind != 16 || this.oppositeDir(this.getState(other)) != dir)) {
                    // For example, a kind 1 mover meeting kind 9 is blocked, while a kind 16 mover
                    // meeting kind 9 passes.
                    return false;
                }

                return true;
            case 19:
                // Kind 19 is never blocked by a piece. It therefore enters occupied squares, where
                // placePiece hands the pair to applyInteraction.
                return false;
            case 20:
            case 21:
                // Kinds 20 and 21 are blocked by kinds 1, 3, 8, 9, 10, 17 and 22 to 26, and by
                // kind 5 except in states 2, 12 and 14. Kinds 16, 19, 27, 28 and unlisted kinds
                // let them through.
                if (otherKind != 17 && otherKind != 26 && otherKind != 22 && otherKind != 23 && otherKind != 24 && otherKind != 8 && otherKind != 25 && otherKind != 10
                        && otherKind != 9
                        && (otherKind != 5 || this.getState(other) == 2 || this.getState(other) == 12 || this.getState(other) == 14) && otherKind != 3 && otherKind != 1) {
                    return false;
                }

                return true;
            default:
                // Every other mover is blocked by kinds 1, 3, 8, 9, 10, 17 and 22 to 28, and by
                // kind 5 except in states 2, 3 and 12 to 15. Kind 16 always blocks kind 25. It
                // blocks kind 24 only when that kind 16 piece could itself move on in dir and sits
                // on a different row.
                if (otherKind != 17 && otherKind != 26 && otherKind != 22 && otherKind != 23 && otherKind != 24 && otherKind != 8 && otherKind != 25
                        && (otherKind != 16 || moverKind != 24 || !this.canPass(other, dir) || Math.abs(this.getY(mover) - this.getY(other)) <= 0)
                        && (otherKind != 16 || moverKind != 25) && otherKind != 10 && otherKind != 9 && otherKind != 27
                        && (otherKind != 5 || this.getState(other) == 2 || this.getState(other) == 3 || this.getState(other) == 12 || this.getState(other) == 13
                        || this.getState(other) == 14 || this.getState(other) == 15) && otherKind != 28 && otherKind != 3 && otherKind != 1) {
                    return false;
                }

                return true;
        }
    }

    public boolean blocksMovement(int piece, int cell) {
        // The state is the mover's slot state. For the canSlide probe that is slot 0's state, but
        // the branches kind 21 reaches below do not depend on it.
        int kind = this.typeOf(piece);
        int state = this.getState(piece);
        switch (cell) {
            // Cell types 0 and 2 block only kind 1 in states 8 to 11.
            case 0:
                if (kind == 1 && (state == 8 || state == 9 || state == 11 || state == 10)) {
                    return true;
                }

                return false;
            // Cell type 1 blocks kinds 22, 23, 24, 25 and 28 in any state.
            case 1:
                if (kind == 22 || kind == 23 || kind == 24 || kind == 25 || kind == 28) {
                    return true;
                }

                return false;
            case 2:
                if (kind == 1 && (state == 8 || state == 9 || state == 11 || state == 10)) {
                    return true;
                }

                return false;
            // Cell type 3 always blocks kind 24. It lets through kinds 1, 19, 20 and 21, and lets
            // any other kind through only in state 12.
            case 3:
                if ((kind == 19 || kind == 20 || kind == 21 || state == 12 || kind == 1 || (state == 8 || state == 9 || state == 11 || state == 10) && kind == 1)
                        && kind != 24) {
                    return false;
                }

                return true;
            // Cell type 4 lets through kinds 19 to 21 in any state, and other kinds only in state
            // 12. Kind 1 is always blocked here, even in state 12.
            case 4:
                return kind != 19 && kind != 20 && kind != 21 && state != 12 || kind == 1 && state == 12;
            // Cell type 5 blocks every kind except 20 and 21. Type 6 and any unlisted value block
            // every kind.
            case 5:
                return kind != 20 && kind != 21;
            case 6:
                return true;
            default:
                return true;
        }
    }

    public boolean isDirectional(int kind) {
        // addPiece stores the result as bit 8 of the new piece word.
        if (kind == 1 || kind == 3 || kind == 4 || kind == 17) {
            return true;
        }

        return false;
    }

    /**
     * Returns 0 when no piece has the slot, which callers cannot tell apart from the all-zero word
     * that typeOf reads as -1.
     */
    public int findBySlot(int slot) {
        for (int i = 0; i < pieceCount; i++) {
            if (this.getSlot(pieces[i]) == slot)
                return pieces[i];
        }
        return 0;
    }

    /**
     * Returns 0 both for a match at index 0 and for no match. compactSlot depends on this when the
     * top slot is missing.
     */
    public int indexOfSlot(int slot) {
        for (int i = 0; i < pieceCount; i++) {
            int pieceSlot = this.getSlot(pieces[i]);
            if (pieceSlot == slot)
                return i;
        }
        return 0;
    }

    /**
     * Returns 0 when no piece has the kind. applyInteraction then changes pieces[0] instead of the
     * intended kind.
     */
    public int indexOfType(int kind) {
        for (int i = 0; i < pieceCount; i++) {
            if (this.typeOf(pieces[i]) == kind)
                return i;
        }
        return 0;
    }

    /**
     * Only queues matches through markPiece. The pieces stay in pieces and cellPieces until
     * flushMarks, and matches beyond the 16-entry queue are dropped.
     */
    public void removeAt(int x, int y) {
        for (int i = 0; i < pieceCount; i++) {
            if (this.getX(pieces[i]) == x && this.getY(pieces[i]) == y) {
                this.markPiece(pieces[i]);
            }
        }
    }

    /**
     * Exact half-cell match only. A kind 17 piece one position off, even within the same map cell,
     * is not found.
     */
    public boolean hasRockAt(int x, int y) {
        for (int i = 0; i < pieceCount; i++) {
            if (this.typeOf(pieces[i]) == 17 && this.getX(pieces[i]) == x && this.getY(pieces[i]) == y) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same exact-position scan as hasRockAt, but for kind 0.
     */
    public boolean hasArrowAt(int x, int y) {
        for (int i = 0; i < pieceCount; i++) {
            if (this.typeOf(pieces[i]) == 0 && this.getX(pieces[i]) == x && this.getY(pieces[i]) == y) {
                return true;
            }
        }
        return false;
    }

    /**
     * The slot is written first because setState, setOffsetX and setOffsetY store into the slot's
     * arrays, not into the word.
     */
    public int buildPiece(int x, int y, int slot, boolean flag, int kind, int state) {
        int piece = setSlot(0, slot);
        piece = setX(piece, x);
        piece = setY(piece, y);
        piece = withFlag(piece, flag);
        piece = withType(piece, kind);
        // setState compares against whatever the slot held before. If a reused slot already holds
        // the same state, the changed bit stays as it was; the offsets are zeroed on the next
        // lines either way.
        piece = setState(piece, state);
        piece = setOffsetX(piece, 0);
        piece = setOffsetY(piece, 0);
        // Kinds 4, 7 and unlisted kinds keep whatever animation set the slot's state word already
        // held.
        switch (kind) {
            case 0:
                this.setAnimationSet(piece, 6144);
                break;
            case 1:
                this.setAnimationSet(piece, 6145);
                break;
            case 2:
                this.setAnimationSet(piece, 6147);
                // A kind 2 piece turns its map cell into type 0. That type blocks only kind 1 in
                // states 8 to 11.
                PuzzleGame.cellTypes[x >> 1][y >> 1] = 0;
                break;
            case 3:
                this.setAnimationSet(piece, 6148);
                break;
            case 4:
            case 7:
            default:
                break;
            case 5:
                this.setAnimationSet(piece, 6150);
                break;
            case 6:
                this.setAnimationSet(piece, 6151);
                break;
            case 8:
                this.setAnimationSet(piece, 6152);
                break;
            case 9:
                this.setAnimationSet(piece, 6153);
                break;
            case 10:
                this.setAnimationSet(piece, 6156);
                break;
            case 16:
                this.setAnimationSet(piece, 6158);
                break;
            case 17:
                this.setAnimationSet(piece, 6160);
                break;
            case 19:
            case 21:
                this.setAnimationSet(piece, 6159);
                break;
            case 20:
                this.setAnimationSet(piece, 1024);
                break;
            case 22:
                this.setAnimationSet(piece, 6157);
                break;
            case 23:
                this.setAnimationSet(piece, 6146);
                break;
            case 24:
                this.setAnimationSet(piece, 6155);
                break;
            case 25:
                this.setAnimationSet(piece, 6149);
                break;
            case 26:
                this.setAnimationSet(piece, 6154);
                break;
            case 27:
            case 28:
                this.setAnimationSet(piece, 6161);
        }

        return piece;
    }

    public void refreshSquare(int x, int y) {
        // Rebuilds the square from scratch. It ends as 0 when no piece is there, as the piece's
        // word when exactly one is, and as -999 at the second match, where the scan stops early.
        PuzzleGame.cellPieces[x][y] = 0;

        for (int i = 0; i < pieceCount; i++) {
            if (this.getX(pieces[i]) == x && this.getY(pieces[i]) == y) {
                if (PuzzleGame.cellPieces[x][y] != 0) {
                    PuzzleGame.cellPieces[x][y] = -999;
                    return;
                }
                PuzzleGame.cellPieces[x][y] = pieces[i];
            }
        }
    }

    public void placePiece(int piece, int dir, int x, int y, int index) {
        // Position, kind and state are read before any change. The state tests further down use
        // this old value even after the state rules below change it.
        int oldX = this.getX(piece);
        int oldY = this.getY(piece);
        int kind = this.typeOf(piece);
        int state = this.getState(piece);
        // Reaching even x and even y puts kind 3 into state 4. Kind 1 goes to state 12 there, and
        // so does any other kind except 24 that was in states 13 to 16.
        if (kind == 3 && (x & 1) == 0 && (y & 1) == 0) {
            piece = this.setState(piece, 4);
        }

        if (kind == 1) {
            if ((x & 1) == 0 && (y & 1) == 0) {
                this.setState(piece, 12);
            }
        } else if (kind != 24 && state > 12 && state <= 16 && (x & 1) == 0 && (y & 1) == 0) {
            piece = this.setState(piece, 12);
        }

        // The block test uses the destination (x, y). isBlocked treats it as the position the
        // piece moves from, looking ahead in dir.
        boolean blocked = this.isBlocked(piece, dir, x, y);
        if (!blocked) {
            // If the old square held a single word, clearing it is enough. On a shared square the
            // moved word must be stored in pieces first, so refreshSquare no longer counts it at
            // its old position.
            if (PuzzleGame.cellPieces[oldX][oldY] != -999) {
                PuzzleGame.cellPieces[oldX][oldY] = 0;
                piece = this.setX(piece, x);
                piece = this.setY(piece, y);
            } else {
                piece = this.setX(piece, x);
                piece = this.setY(piece, y);
                pieces[index] = piece;
                this.refreshSquare(oldX, oldY);
            }

            // A piece already on the destination triggers applyInteraction before cellPieces is
            // written. That call can mark pieces or set changed, but the square becomes shared
            // (-999) either way.
            if (PuzzleGame.cellPieces[x][y] != 0) {
                applyInteraction(piece, PuzzleGame.cellPieces[x][y]);
            }

            if (PuzzleGame.cellPieces[x][y] == 0) {
                PuzzleGame.cellPieces[x][y] = piece;
            } else {
                PuzzleGame.cellPieces[x][y] = -999;
            }

            pieces[index] = piece;
            // Only kind 16 moves update playerX and playerY, which handleRammer, handleEye,
            // canSlide and handleChaser read.
            if (kind == 16) {
                PuzzleGame.playerX = x;
                PuzzleGame.playerY = y;
            }

            // The rules run only when the piece lands on an even coordinate along the axis it
            // moved, that is a whole map cell. For example, moving with dir 1 onto y = 4 runs
            // them, but onto y = 5 does not. Kinds 24 and 28 run them at every step.
            if (kind == 28 || kind == 24 || (y & 1) == 0 && (dir == 0 || dir == 1) || (x & 1) == 0 && (dir == 3 || dir == 2)) {
                this.applyRules(piece, dir, x, y, index);
            }
        } else if (kind == 16) {
            // When kind 16 is blocked, animState 35 becomes state 1 and animState 34 becomes state
            // 0. playerX and playerY are still set to the destination.
            PuzzleGame.turnBlocked = false;
            if (PuzzleGame.animState == 35) {
                this.setState(piece, 1);
                PuzzleGame.animState = 1;
            }

            if (PuzzleGame.animState == 34) {
                this.setState(piece, 0);
                PuzzleGame.animState = 0;
            }

            pieces[index] = piece;
            PuzzleGame.playerX = x;
            PuzzleGame.playerY = y;
        } else if (kind == 3) {
            this.setState(piece, 4);
        } else if (kind == 19 || kind == 20) {
            // A blocked kind 19 or 20 piece is queued for removal.
            this.markPiece(piece);
        }

        // This runs whether or not the move happened. state was read before any change made in this
        // call.
        if ((kind == 25 || kind == 22 || kind == 23 || kind == 26) && state >= 13 && state <= 16) {
            this.setState(piece, 12);
        }

        // Both (x >> 1, y >> 1) and ((x + 1) >> 1, (y + 1) >> 1) must be type 3 or 4. For example,
        // x = 5, y = 5 tests cells [2][2] and [3][3]. Only the first cell is then set to type 1.
        if (kind == 1
                && (PuzzleGame.cellTypes[x >> 1][y >> 1] == 3 || PuzzleGame.cellTypes[x >> 1][y >> 1] == 4)
                && (PuzzleGame.cellTypes[x + 1 >> 1][y + 1 >> 1] == 3 || PuzzleGame.cellTypes[x + 1 >> 1][y + 1 >> 1] == 4)) {
            this.setState(piece, 18);
            PuzzleGame.cellTypes[x >> 1][y >> 1] = 1;
        }

    }

    public void applyRules(int piece, int dir, int x, int y, int index) {
        // A state 18 piece whose probeMove returns false is queued for removal, except kind 1,
        // which stays.
        if (this.getState(piece) == 18) {
            if (!PuzzleGame.probeMove(piece) && this.typeOf(piece) != 1) {
                this.markPiece(piece);
            }
        } else if (this.typeOf(piece) != 28 && this.typeOf(piece) != 27 && this.typeOf(piece) != 24 && this.getState(piece) >= 13 && this.getState(piece) <= 16) {
            if (PuzzleGame.probeMove(piece)) {
                return;
            }

            this.setState(piece, 12);
        } else {
            switch (this.typeOf(piece)) {
                case 1:
                    // Kind 1 in state 17 becomes state 18 on a type 3 map cell and turns that cell
                    // into type 1. On any other cell it is queued for removal.
                    if (this.getState(piece) == 17) {
                        if (PuzzleGame.cellTypes[x >> 1][y >> 1] == 3) {
                            this.setState(piece, 18);
                            PuzzleGame.cellTypes[x >> 1][y >> 1] = 1;
                        } else {
                            this.markPiece(piece);
                        }
                    }

                    // Because state 13 also satisfies state <= 14, the test is whether the state
                    // is at most 14. probeMove is called again for each test, and a state already
                    // 12 is set to 12 again without raising the changed bit.
                    if (!PuzzleGame.probeMove(piece) && (this.getState(piece) == 13 || this.getState(piece) <= 14)) {
                        piece = this.setState(piece, 12);
                    }

                    if (!PuzzleGame.probeMove(piece) && (this.getState(piece) == 16 || this.getState(piece) <= 15)) {
                        this.setState(piece, 12);
                    }
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 21:
                default:
                    break;
                case 20:
                    // The player must be within one position on both axes, diagonals included. For
                    // example, the player at (x + 1, y - 1) triggers removal and setFailure.
                    if (Math.abs(PuzzleGame.playerX - x) <= 1 && Math.abs(PuzzleGame.playerY - y) <= 1) {
                        this.markPiece(piece);
                        PuzzleGame.setFailure();
                    }
                    break;
                case 24:
                    this.handleRammer(piece, dir, x, y, index);
                    break;
                case 22:
                case 23:
                case 25:
                case 26:
                    // In state 12 these kinds do nothing while probeMove succeeds. In state 17
                    // they switch to 18 once it fails.
                    if (this.getState(piece) == 12 && PuzzleGame.probeMove(piece)) {
                        return;
                    }

                    if (this.getState(piece) == 17) {
                        if (!PuzzleGame.probeMove(piece)) {
                            this.setState(piece, 18);
                        }
                        break;
                    } else {
                        // With the hint off, kind 23 takes state 4 + dir, with dir 4 counted as 0,
                        // so states 4 to 7. resetLifts later returns them to 0 to 3. With the hint
                        // on, kind 23 goes to handleChaser.
                        if (!PuzzleGame.hintOn && 23 == this.typeOf(piece)) {
                            int step = dir;
                            if (dir == 4) {
                                step = 0;
                            }

                            this.setState(piece, 4 + step);
                        } else if (this.typeOf(piece) == 26) {
                            this.handleTurret(piece, dir, x, y, index);
                        } else if ((this.typeOf(piece) != 25 || this.getState(piece) < 8 || this.getState(piece) > 11) && this.getState(piece) != 18
                                && (this.getState(piece) < 13 || this.getState(piece) > 16)) {
                            this.handleChaser(piece, dir, x, y, index);
                        }
                    }
                    break;
                case 27:
                case 28:
                    this.handleEye(piece, dir, x, y, index);
            }

        }
    }

    public void handleRammer(int piece, int dir, int x, int y, int index) {
        // Equal rows count as neither above nor below. The vertical free flags need three clear
        // steps, while the horizontal ones need one.
        boolean playerAbove = PuzzleGame.playerY - y < 0;
        boolean playerBelow = PuzzleGame.playerY - y > 0;
        boolean upFree = !this.isBlocked(piece, 0, x, y - 2) && !this.isBlocked(piece, 0, x, y - 1)
                && !this.isBlocked(piece, 0, x, y - 3);
        boolean downFree = !this.isBlocked(piece, 1, x, y + 2) && !this.isBlocked(piece, 1, x, y + 3)
                && !this.isBlocked(piece, 1, x, y + 1);
        boolean rightFree = !this.isBlocked(piece, 2, x + 1, y);
        boolean leftFree = !this.isBlocked(piece, 3, x - 1, y);
        // States from 12 up are first lowered by one, then only the low two bits are kept. So 13
        // gives facing 0 and 14 gives facing 1, while 5 gives 1.
        int facing = this.getState(piece);
        if (facing >= 12) {
            facing--;
        }

        facing &= 3;
        // In the same column, states 13 and 14 head toward the player position when free, and 4
        // and 5 apply when not. checkCurrentCell is false only when that position is above. Equal
        // rows count as below.
        if (PuzzleGame.playerX - x == 0) {
            if (playerAbove && upFree) {
                this.setState(piece, 13);
                PuzzleGame.checkCurrentCell = false;
            } else if (playerAbove) {
                this.setState(piece, 4);
                PuzzleGame.checkCurrentCell = false;
            } else if (playerBelow && downFree) {
                this.setState(piece, 14);
                PuzzleGame.checkCurrentCell = true;
            } else {
                this.setState(piece, 5);
                PuzzleGame.checkCurrentCell = true;
            }
        } else if (Math.abs(PuzzleGame.playerX - x) + Math.abs(PuzzleGame.playerY - y) <= 3) {
            // When the player is off the column but within a Manhattan distance of 3, the piece
            // stops in the idle state 4 + facing.
            this.setState(piece, 4 + facing);
        } else if (facing == 0) {
            if (upFree) {
                this.setState(piece, 0);
            } else if (rightFree) {
                this.setState(piece, 2);
            } else if (leftFree) {
                this.setState(piece, 3);
            } else if (downFree) {
                this.setState(piece, 1);
            } else {
                this.setState(piece, 4);
            }
        } else if (facing == 1) {
            if (downFree) {
                this.setState(piece, 1);
            } else if (leftFree) {
                this.setState(piece, 3);
            } else if (rightFree) {
                this.setState(piece, 2);
            } else if (upFree) {
                this.setState(piece, 0);
            } else {
                this.setState(piece, 5);
            }
        } else if (facing == 2) {
            if (rightFree) {
                this.setState(piece, 2);
            } else if (downFree) {
                this.setState(piece, 1);
            } else if (upFree) {
                this.setState(piece, 0);
            } else if (leftFree) {
                this.setState(piece, 3);
            } else {
                this.setState(piece, 6);
            }
        } else if (leftFree) {
            this.setState(piece, 3);
        } else if (upFree) {
            this.setState(piece, 0);
        } else if (downFree) {
            this.setState(piece, 1);
        } else if (rightFree) {
            this.setState(piece, 2);
        } else {
            this.setState(piece, 7);
        }

    }

    public void handleEye(int piece, int dir, int x, int y, int index) {
        // States 8 to 11 drop back to the matching state 4 to 7 before anything else is tested.
        if (this.getState(piece) >= 8 && this.getState(piece) <= 11) {
            this.setState(piece, this.getState(piece) - 4);
        } else if (this.canSlide(0, x, y)) {
            this.setState(piece, 8);
            PuzzleGame.setFailure();
        } else if (this.canSlide(1, x, y)) {
            this.setState(piece, 9);
            PuzzleGame.setFailure();
        } else if (this.canSlide(2, x, y)) {
            this.setState(piece, 10);
            PuzzleGame.setFailure();
        } else if (this.canSlide(3, x, y)) {
            this.setState(piece, 11);
            PuzzleGame.setFailure();
        } else if (this.typeOf(piece) == 28) {
            boolean upFree = !this.isBlocked(piece, 0, x, y - 1);
            boolean downFree = !this.isBlocked(piece, 1, x, y + 1);
            boolean rightFree = !this.isBlocked(piece, 2, x + 1, y);
            boolean leftFree = !this.isBlocked(piece, 3, x - 1, y);
            // Kind 28 keeps moving in dir while the next position is free and turns to the
            // opposite state otherwise. A dir outside 0 to 3 leaves its state unchanged.
            switch (dir) {
                case 0:
                    if (upFree) {
                        this.setState(piece, 0);
                    } else {
                        this.setState(piece, 1);
                    }
                    break;
                case 1:
                    if (downFree) {
                        this.setState(piece, 1);
                    } else {
                        this.setState(piece, 0);
                    }
                    break;
                case 2:
                    if (rightFree) {
                        this.setState(piece, 2);
                    } else {
                        this.setState(piece, 3);
                    }
                    break;
                case 3:
                    if (leftFree) {
                        this.setState(piece, 3);
                    } else {
                        this.setState(piece, 2);
                    }
            }
        } else if (this.typeOf(piece) == 27) {
            boolean playerAbove = PuzzleGame.playerY - y < 0;
            boolean playerRight = PuzzleGame.playerX - x > 0;
            // Kind 27 faces the player when the player is within one column (13 above, 14
            // otherwise) or, failing that, within one row (15 right, 16 left). Otherwise its state
            // does not change.
            if (Math.abs(PuzzleGame.playerX - x) <= 1) {
                if (playerAbove) {
                    this.setState(piece, 13);
                } else {
                    this.setState(piece, 14);
                }
            } else if (Math.abs(PuzzleGame.playerY - y) <= 1) {
                if (playerRight) {
                    this.setState(piece, 15);
                } else {
                    this.setState(piece, 16);
                }
            }
        }

    }

    public boolean canSlide(int dir, int x, int y) {
        boolean clear = false;
        // The probe is a kind 21 word at (x, y) with slot 0, so isBlocked applies kind 21 rules.
        // Building it writes 0 into slot 0's offsets.
        int probe = this.setOffsetY(this.setOffsetX(this.withType(this.setY(this.setX(0, x), y), 21), 0), 0);
        // isBlocked is given the loop position, not the probe's stored position. The probe
        // supplies only kind 21 and slot 0.
        switch (dir) {
            case 0:
                // Direction 0 needs the player within one column and not below. It checks every
                // position from y up to, but not including, playerY. For example, y = 7 and
                // playerY = 3 checks 7, 6, 5 and 4.
                if (1 >= Math.abs(PuzzleGame.playerX - x) && y >= PuzzleGame.playerY) {
                    clear = true;

                    for (int i = y; i > PuzzleGame.playerY; --i) {
                        if (this.isBlocked(probe, 0, x, i)) {
                            clear = false;
                        }
                    }
                    break;
                }
                break;
            case 1:
                if (Math.abs(PuzzleGame.playerX - x) <= 1 && y <= PuzzleGame.playerY) {
                    clear = true;

                    // The loop does not stop at the first block, but the result is the same. When
                    // y equals playerY the loop is empty and the line counts as clear.
                    for (int i = y; i < PuzzleGame.playerY; ++i) {
                        if (this.isBlocked(probe, 1, x, i)) {
                            clear = false;
                        }
                    }
                    break;
                }
                break;
            case 2:
                // Directions 2 and 3 do the same along the row, needing the player within one row
                // and on the matching side.
                if (1 >= Math.abs(PuzzleGame.playerY - y) && x <= PuzzleGame.playerX) {
                    clear = true;

                    for (int i = x; i < PuzzleGame.playerX; ++i) {
                        if (this.isBlocked(probe, 2, i, y)) {
                            clear = false;
                        }
                    }
                    break;
                }
                break;
            case 3:
                if (Math.abs(PuzzleGame.playerY - y) <= 1 && x >= PuzzleGame.playerX) {
                    clear = true;

                    for (int i = x; i > PuzzleGame.playerX; --i) {
                        if (this.isBlocked(probe, 3, i, y)) {
                            clear = false;
                        }
                    }
                    break;
                }
        }

        return clear;
    }

    public void handleTurret(int piece, int dir, int x, int y, int index) {
        // The low two bits of the state give the facing, so state 6 faces 2.
        int facing = this.getState(piece) & 3;
        int playerY = PuzzleGame.playerY;
        int playerX = PuzzleGame.playerX;
        // State 12 restores savedState, the state kept when a kind 19 piece last hit a kind 26
        // piece. savedState is static, so only the latest one is kept.
        if (this.getState(piece) == 12) {
            // In states 12 and 8 to 11 the piece holds its state while probeMove succeeds. Once it
            // fails, the piece returns to savedState or to state - 8.
            if (!PuzzleGame.probeMove(piece)) {
                this.setState(piece, savedState);
            }
        } else if (this.getState(piece) >= 8 && this.getState(piece) <= 11) {
            if (!PuzzleGame.probeMove(piece)) {
                this.setState(piece, this.getState(piece) - 8);
            }
        } else if (!PuzzleGame.hintOn) {
            // With the hint off, the piece idles in state 4 + facing.
            this.setState(piece, 4 + facing);
        } else {
            // With the hint on, it fires only when the player is exactly in its row or column on
            // the side it faces, at any distance and without a blocking test. Firing sets state 8
            // + facing and calls spawnEffect; otherwise it settles in state facing.
            switch (facing) {
                case 0:
                    if (PuzzleGame.playerY - y < 0 && PuzzleGame.playerX - x == 0) {
                        this.setState(piece, 8);
                        PuzzleGame.spawnEffect(facing, x, y);
                    } else {
                        this.setState(piece, 0);
                    }
                    break;
                case 1:
                    if (PuzzleGame.playerY - y > 0 && PuzzleGame.playerX - x == 0) {
                        this.setState(piece, 9);
                        PuzzleGame.spawnEffect(facing, x, y);
                    } else {
                        this.setState(piece, 1);
                    }
                    break;
                case 2:
                    if (PuzzleGame.playerX - x > 0 && PuzzleGame.playerY - y == 0) {
                        this.setState(piece, 10);
                        PuzzleGame.spawnEffect(facing, x, y);
                    } else {
                        this.setState(piece, 2);
                    }
                    break;
                case 3:
                    if (PuzzleGame.playerX - x < 0 && PuzzleGame.playerY - y == 0) {
                        this.setState(piece, 11);
                        PuzzleGame.spawnEffect(facing, x, y);
                    } else {
                        this.setState(piece, 3);
                    }
            }
        }

    }

    public void handleChaser(int piece, int dir, int x, int y, int index) {
        boolean playerAbove = PuzzleGame.playerY - y < 0;
        boolean playerRight = PuzzleGame.playerX - x > 0;
        boolean upFree = !this.isBlocked(piece, 0, x, y - 1);
        boolean downFree = !this.isBlocked(piece, 1, x, y + 1);
        boolean rightFree = !this.isBlocked(piece, 2, x + 1, y);
        boolean leftFree = !this.isBlocked(piece, 3, x - 1, y);
        // Kinds 22 and 23 in states 8 to 11 are skipped entirely, so their state is not changed
        // here.
        if (this.typeOf(piece) != 22 && this.typeOf(piece) != 23 || this.getState(piece) < 8 || this.getState(piece) > 11) {
            int next = 4;
            // Direction 4 means the piece carries on its current way, taken from the low two bits
            // of its state. For example, state 6 makes dir 2.
            if (dir == 4) {
                dir = this.getState(piece) & 3;
            }

            // A kind 22 piece already in state 21 or 22 keeps that state while the position to the
            // right or left, respectively, stays free.
            if (this.typeOf(piece) == 22 && this.getState(piece) == 21 && rightFree) {
                next = 21;
            } else if (this.typeOf(piece) == 22 && this.getState(piece) == 22 && leftFree) {
                next = 22;
            } else {
                switch (dir) {
                    case 0:
                        // Heading 0 with the player above prefers going up, then sideways, then
                        // down, with 4 as the fallback. Otherwise it turns sideways toward the
                        // player first. States 21 and 22 are chosen only for kind 22 when the
                        // player is on the same row.
                        if (playerAbove) {
                            if (upFree) {
                                next = 0;
                            } else if (playerRight && rightFree) {
                                if (PuzzleGame.playerY - y == 0 && this.typeOf(piece) == 22) {
                                    next = 21;
                                } else {
                                    next = 2;
                                }
                            } else if (leftFree) {
                                if (!playerRight && PuzzleGame.playerY - y == 0 && this.typeOf(piece) == 22) {
                                    next = 22;
                                } else {
                                    next = 3;
                                }
                            } else if (rightFree) {
                                next = 2;
                            } else if (downFree) {
                                next = 1;
                            } else {
                                next = 4;
                            }
                        } else if (playerRight && rightFree) {
                            if (PuzzleGame.playerY - y == 0 && this.typeOf(piece) == 22) {
                                next = 21;
                            } else {
                                next = 2;
                            }
                        } else if (!playerRight && leftFree) {
                            if (PuzzleGame.playerY - y == 0 && this.typeOf(piece) == 22) {
                                next = 22;
                            } else {
                                next = 3;
                            }
                        } else if (upFree) {
                            next = 0;
                        } else if (rightFree) {
                            next = 2;
                        } else if (leftFree) {
                            next = 3;
                        } else if (downFree) {
                            next = 1;
                        } else {
                            next = 4;
                        }
                        break;
                    case 1:
                        // Heading 1 mirrors heading 0 for the player not above, and uses 5 as its
                        // fallback.
                        if (!playerAbove) {
                            if (downFree) {
                                next = 1;
                            } else if (playerRight && rightFree) {
                                if (PuzzleGame.playerY - y == 0 && this.typeOf(piece) == 22) {
                                    next = 21;
                                } else {
                                    next = 2;
                                }
                            } else if (leftFree) {
                                if (!playerRight && PuzzleGame.playerY - y == 0 && this.typeOf(piece) == 22) {
                                    next = 22;
                                } else {
                                    next = 3;
                                }
                            } else if (rightFree) {
                                next = 2;
                            } else if (upFree) {
                                next = 0;
                            } else {
                                next = 5;
                            }
                        } else if (playerRight && rightFree) {
                            if (PuzzleGame.playerY - y == 0 && this.typeOf(piece) == 22) {
                                next = 21;
                            } else {
                                next = 2;
                            }
                        } else if (!playerRight && leftFree) {
                            if (!playerRight && PuzzleGame.playerY - y == 0 && this.typeOf(piece) == 22) {
                                next = 22;
                            } else {
                                next = 3;
                            }
                        } else if (downFree) {
                            next = 1;
                        } else if (rightFree) {
                            next = 2;
                        } else if (leftFree) {
                            next = 3;
                        } else if (upFree) {
                            next = 0;
                        } else {
                            next = 5;
                        }
                        break;
                    case 2:
                        // Headings 2 and 3 keep going sideways toward the player when possible,
                        // then try up or down toward the player. Their fallbacks are 6 and 7.
                        if (playerRight) {
                            if (rightFree) {
                                next = 2;
                            } else if (playerAbove && upFree) {
                                next = 0;
                            } else if (downFree) {
                                next = 1;
                            } else if (upFree) {
                                next = 0;
                            } else if (leftFree) {
                                next = 3;
                            } else {
                                next = 6;
                            }
                        } else if (playerAbove && upFree) {
                            next = 0;
                        } else if (!playerAbove && downFree) {
                            next = 1;
                        } else if (rightFree) {
                            next = 2;
                        } else if (downFree) {
                            next = 1;
                        } else if (upFree) {
                            next = 0;
                        } else if (leftFree) {
                            next = 3;
                        } else {
                            next = 6;
                        }
                        break;
                    case 3:
                        if (!playerRight) {
                            if (leftFree) {
                                next = 3;
                            } else if (playerAbove && upFree) {
                                next = 0;
                            } else if (downFree) {
                                next = 1;
                            } else if (upFree) {
                                next = 0;
                            } else if (rightFree) {
                                next = 2;
                            } else {
                                next = 7;
                            }
                        } else if (playerAbove && upFree) {
                            next = 0;
                        } else if (!playerAbove && downFree) {
                            next = 1;
                        } else if (leftFree) {
                            next = 3;
                        } else if (downFree) {
                            next = 1;
                        } else if (upFree) {
                            next = 0;
                        } else if (rightFree) {
                            next = 2;
                        } else {
                            next = 7;
                        }
                }
            }

            // Within a Manhattan distance of 2, kind 25 overrides the choice and faces the player:
            // 10 or 11 when the horizontal gap is larger, otherwise 9 below or 8 above. For
            // example, dx = 1, dy = 1 gives 9.
            if (this.typeOf(piece) == 25 && Math.abs(PuzzleGame.playerX - x) + Math.abs(PuzzleGame.playerY - y) <= 2) {
                if (Math.abs(PuzzleGame.playerY - y) < Math.abs(PuzzleGame.playerX - x) && PuzzleGame.playerX - x > 0) {
                    next = 10;
                } else if (Math.abs(PuzzleGame.playerY - y) < Math.abs(PuzzleGame.playerX - x)) {
                    next = 11;
                } else if (PuzzleGame.playerY - y > 0) {
                    next = 9;
                } else {
                    next = 8;
                }
            }

            // Within a distance of 1, kinds 22 and 23 take state 8 + dir. dir may be the value
            // derived from the state above; for example, dir 4 with state 6 gives 10.
            if ((this.typeOf(piece) == 22 || this.typeOf(piece) == 23) && Math.abs(PuzzleGame.playerX - x) + Math.abs(PuzzleGame.playerY - y) <= 1) {
                next = 8 + dir;
            }

            this.setState(piece, next);
        }

    }

    public void resetLifts() {
        for (int i = 0; i < pieceCount; i++) {
            // Undoes the states 4 to 7 that applyRules gives kind 23 when the hint is off,
            // returning each to state 0 to 3.
            if (this.typeOf(pieces[i]) == 23 && this.getState(pieces[i]) >= 4 && this.getState(pieces[i]) <= 7) {
                this.setState(pieces[i], this.getState(pieces[i]) - 4);
            }
        }
    }

    public void applyInteraction(int piece, int other) {
        // Nothing happens while changed is true or either slot is already queued. As a result, at
        // most one interaction takes effect until something outside these methods clears changed.
        if (this.changed || this.isMarkedSlot(piece) || this.isMarkedSlot(other)) {
            return;
        }

        int typeA = this.typeOf(piece);
        int typeB = this.typeOf(other);
        // -999: several pieces share the square, interact with each of them
        if (other == -999) {
            final int x = this.getX(piece);
            final int y = this.getY(piece);
            // The mover is skipped by comparing whole words. Each nested call checks changed
            // again, so the fan-out stops after the first pair that takes effect.
            for (int i = 0; i < pieceCount; i++) {
                if (this.getX(pieces[i]) == x && this.getY(pieces[i]) == y) {
                    if (pieces[i] != piece) {
                        applyInteraction(piece, pieces[i]);
                    }
                }
            }
            return;
        }
        // Cases are chosen by the mover's kind. Movers of other kinds are retried with the two
        // roles swapped in the default branch.
        switch (typeA) {
            case 16:
                // Kind 16 meeting kind 9 or 10 marks it and lowers itemsLeft. Kind 9 also lowers
                // chargesLeft and adds 2 to shotsLeft.
                if (typeB == 9 || typeB == 10) {
                    changed = true;
                    // The canvas and the footer and HUD flags are refreshed before any counter
                    // changes below.
                    PuzzleGame.refreshCanvas();
                    PuzzleGame.footerDirty = true;
                    PuzzleGame.hudDirty = true;

                    markPiece(other);
                    --PuzzleGame.itemsLeft;
                    if (typeB == 9) {
                        --PuzzleGame.chargesLeft;
                    }
                    PuzzleGame.updateIndicators();
                    // When itemsLeft drops below 1, the hint turns on and the first kind 8 piece
                    // changes state: 0 becomes 4, anything else becomes 3. indexOfType gives 0
                    // when there is no such piece, so pieces[0] is changed instead.
                    if (PuzzleGame.itemsLeft < 1) {
                        PuzzleGame.hintOn = true;
                        PuzzleGame.enableHint();
                        int target = pieces[this.indexOfType(8)];
                        if (this.getState(target) == 0) {
                            this.setState(target, 4);
                        } else {
                            this.setState(target, 3);
                        }

                        // resetLifts then returns kind 23 pieces from states 4 to 7 to 0 to 3.
                        if (PuzzleGame.hasSpecialPiece) {
                            this.resetLifts();
                        }
                    }

                    if (typeB == 9) {
                        // This is added after the itemsLeft check, so it does not affect the hint.
                        PuzzleGame.shotsLeft += 2;
                    }
                }

                // Kind 8 counts only once the hint is on. It sets exitUnlocked and raises the first
                // kind 5 piece's state by one.
                if (typeB == 8 && PuzzleGame.hintOn) {
                    changed = true;
                    this.markPiece(other);
                    PuzzleGame.exitUnlocked = true;
                    int target = pieces[this.indexOfType(5)];
                    this.setState(target, this.getState(target) + 1);
                }

                if (typeB == 5 && PuzzleGame.exitUnlocked) {
                    PuzzleGame.completeLevel();
                    changed = true;
                    // level is read after completeLevel, so the index uses whatever value that
                    // call leaves, e.g. level 7 gives index 1.
                    MenuScreen.slotFlags[(PuzzleGame.level - 1) / 5] = true;
                }

                // Kinds 20, 22 and 23 end the game in failure unless in state 18. Kind 20 is also
                // queued for removal.
                if ((typeB == 22 || typeB == 23 || typeB == 20) && this.getState(other) != 18) {
                    if (typeB == 20) {
                        this.markPiece(other);
                    }

                    PuzzleGame.setFailure();

                    changed = true;
                }

                // Cleared on every kind 16 interaction, whether or not any rule above matched.
                PuzzleGame.turnBlocked = false;
                break;
            case 19:
                // Kinds 1, 22, 23 and 26, and kind 25 outside states 8 to 11, fall through to the
                // rules below. Any other target removes the kind 19 piece only if it is kind 3,
                // 10, 17, 24, 25 or 28.
                if (typeB != 1 && typeB != 23 && typeB != 22 && typeB != 1
                        && (typeB != 25 || this.getState(other) >= 8 && this.getState(other) <= 11) && typeB != 26) {
                    if (typeB == 28 || typeB == 24 || typeB == 25 || typeB == 17 || typeB == 10 || typeB == 3) {
                        this.markPiece(piece);

                        changed = true;
                    }
                    break;
                }

                // A target in state 12 becomes 21 if it is kind 1 and 17 otherwise. A kind 1
                // target switches between 0 and 21 unless it is in state 18. In each case the kind
                // 19 piece is used up.
                if (this.getState(other) == 12) {
                    if (typeB == 1) {
                        this.setState(other, 21);
                    } else {
                        this.setState(other, 17);
                    }

                    this.markPiece(piece);
                    changed = true;
                } else if (typeB == 1) {
                    if (this.getState(other) == 0) {
                        this.setState(other, 21);
                        this.markPiece(piece);
                        changed = true;
                    } else if (this.getState(other) != 18) {
                        this.setState(other, 0);
                        this.markPiece(piece);
                        changed = true;
                    }
                } else if (this.getState(other) != 18 && this.getState(other) != 17) {
                    if (typeB == 26) {
                        savedState = this.getState(other);
                    }

                    this.setState(other, 12);
                    PuzzleGame.cursorActive = false;
                    PuzzleGame.clearHint();
                    this.markPiece(piece);
                    changed = true;
                } else if (typeB == 1 || this.getState(other) == 17 || this.getState(other) == 18) {
                    // A target already in state 17 or 18 is left as is, and the kind 19 piece
                    // survives.
                    break;
                } else {
                    this.markPiece(piece);

                    changed = true;
                }
                break;
            case 20:
            case 21:
                // Kinds 20 and 21 hitting kind 16 call setFailure. Hitting any kind in the listed
                // set just removes them, and every other kind lets them pass untouched.
                if (typeB == 16) {
                    PuzzleGame.setFailure();
                    this.markPiece(piece);
                    changed = true;
                } else if (typeB != 17 && typeB != 3 && typeB != 1 && typeB != 10 && typeB != 9
                        && typeB != 27 && typeB != 23 && typeB != 22 && typeB != 25 && typeB != 26 && typeB != 27 && typeB != 28 && typeB != 8) {
                    break;
                } else {
                    this.markPiece(piece);

                    changed = true;
                }
                break;
            default:
                // busy is still true when the swapped call reaches this branch, so it does not
                // swap back and the recursion ends after one retry.
                if (!busy) {
                    busy = true;
                    applyInteraction(other, piece);
                    busy = false;
                }
        }
    }

    public int addPiece(int x, int y, int kind, int state) {
        // The cap is the 128 slots that the word's seven slot bits can hold. The new piece's slot
        // is its index, and -1 is returned when full.
        if (pieceCount < 128) {
            // The new piece's slot equals its index, and the word's bit 8 comes from
            // isDirectional. The arrays hold 144 entries, but only the first 128 are ever used.
            int piece = buildPiece(x, y, pieceCount, this.isDirectional(kind), kind, state);
            pieces[pieceCount] = piece;
            pieceCount++;
            return piece;
        }
        return -1;
    }

    public void markPiece(int pieceToMark) {
        // Duplicates are found by whole word. Marking the same slot again under a different word,
        // such as another position, queues it twice.
        for (int i = 0; i < markedCount; i++) {
            if (marked[i] == pieceToMark)
                return;
        }
        if (markedCount < 16) {
            marked[markedCount] = pieceToMark;
            markedCount++;
        }
    }

    public boolean isMarkedSlot(int piece) {
        for (int i = 0; i < markedCount; i++) {
            // Compares slots rather than words, so every word for a queued slot counts, whatever
            // its position bits.
            if (getSlot(piece) == getSlot(marked[i]))
                return true;
        }
        return false;
    }

    public void flushMarks() {
        for (int i = 0; i < markedCount; i++) {
            // Each removal compacts slots. compactSlot rewrites the slot bits of the later queued
            // words, so they still find their pieces.
            this.removePiece(marked[i]);
        }
        markedCount = 0;
    }

    public void removePiece(int pieceToRemove) {
        int slotToRemove = getSlot(pieceToRemove);
        // Found by slot, so the marked word's position bits need not match the piece's current
        // position.
        for (int i = 0; i < pieceCount; i++) {
            if (slotToRemove == getSlot(pieces[i])) {
                int oldX = getX(pieces[i]);
                int oldY = getY(pieces[i]);
                compactSlot(i);
                for (int j = 0; j < pieceCount; j++) {
                    int x = getX(pieces[j]);
                    int y = getY(pieces[j]);
                    // A square whose stored word differs from the piece's current word is rebuilt.
                    // This covers the piece that compactSlot gave a new slot, whose old word still
                    // sits in cellPieces.
                    if (PuzzleGame.cellPieces[x][y] != -999 && PuzzleGame.cellPieces[x][y] != pieces[j]) {
                        this.refreshSquare(x, y);
                    }
                }
                // The removed piece's own square is rebuilt last, once it is gone from pieces.
                this.refreshSquare(oldX, oldY);
                return;
            }
        }
    }

    public void compactSlot(int index) {
        // Slots are kept dense in 0..pieceCount-1. The piece holding the highest slot takes over
        // the freed slot, together with its state and offsets. indexOfSlot gives 0 when no
        // piece holds that slot.
        int lastIndex = indexOfSlot(pieceCount - 1);
        int slot = this.getSlot(pieces[index]);
        // For example, with count 4 and slots by index 0, 3, 1, 2, removing index 2 (slot 1) gives
        // lastIndex 1. The slot 3 word is copied to index 2 as slot 1, and the shift below leaves
        // slots 0, 1, 2.
        pieces[index] = pieces[lastIndex];
        states[slot] = states[pieceCount - 1];
        offsetsX[slot] = offsetsX[pieceCount - 1];
        offsetsY[slot] = offsetsY[pieceCount - 1];
        // PuzzleGame is told that slot pieceCount - 1 now lives in the freed slot, right after its
        // state and offsets are copied.
        PuzzleGame.moveSlot(pieceCount - 1, slot);
        pieces[index] = this.setSlot(pieces[index], slot);
        PuzzleGame.probeMove(pieces[slot]);

        int j;
        for (j = 0; j < markedCount; j++) {
            // Queued words for the relocated piece get the new slot, so flushMarks and
            // isMarkedSlot still match it.
            if (getSlot(marked[j]) == pieceCount - 1) {
                marked[j] = this.setSlot(marked[j], slot);
            }
        }

        // If the relocated piece is kind 16, playerId follows it to its new slot.
        if (this.typeOf(pieces[index]) == 16) {
            PuzzleGame.playerId = slot;
        }

        // The word at lastIndex is now a duplicate, so the entries above it move down one place.
        // This runs after the relabel above because the shift may move that relabelled word.
        for (j = lastIndex; j < pieceCount - 1; j++) {
            pieces[j] = pieces[j + 1];
        }

        pieces[pieceCount - 1] = 0;
        --pieceCount;
    }

    public void allocate() {
        // States and offsets come back as new zeroed arrays. A reused slot therefore starts in
        // state 0, with no changed bit and no animation set.
        pieceCount = 0;
        pieces = new int[144];
        states = new int[144];
        offsetsX = new int[144];
        offsetsY = new int[144];
    }

    public static void sortPieces() {
        // Words are compared as signed ints, so entries order by y's top byte, then x, slot, flag
        // and kind. A y of 128 or more makes the word negative, so those pieces sort first. Slot
        // data does not move, because it is keyed by slot.
        shellSort(pieces);
    }

    // comb sort over the first pieceCount entries
    public static void shellSort(int[] values) {
        int count = pieceCount;
        for (int gap = count, swaps = 0; gap > 1 || swaps > 0;) {
            if (gap > 1) {
                // The gap shrinks by 197/256, about 1/1.3, so from 128 it goes to 98, and gaps 9
                // and 10 become 11. The loop stops once the gap is 1 and a pass swaps nothing.
                // With 0 or 1 pieces it does not run at all.
                gap = 197 * gap >> 8;
                if (gap == 10 || gap == 9) {
                    gap = 11;
                }
            }
            swaps = 0;
            // Each pass swaps pairs that are gap apart and out of order. Any swap forces another
            // pass, even at gap 1.
            for (int i = 0; i + gap < count; ++i) {
                if (values[i] > values[i + gap]) {
                    int tmp = values[i];
                    values[i] = values[i + gap];
                    values[i + gap] = tmp;
                    ++swaps;
                }
            }
        }
    }
}
