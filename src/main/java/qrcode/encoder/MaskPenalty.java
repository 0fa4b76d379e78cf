package qrcode.encoder;

final class MaskPenalty {

    /**
     * Sums only the run penalty in both directions; the block, finder and balance penalties are
     * computed by separate methods.
     */
    static int computePenalty(BitMatrix matrix) {
        return penaltyRuns(matrix, true) + penaltyRuns(matrix, false);
    }

    // Penalize runs of five or more modules of the same color.
    private static int penaltyRuns(BitMatrix matrix, boolean vertical) {
        int result = 0;

        // When vertical is true, the outer loop walks rows and the inner loop walks columns,
        // because bits is indexed [y][x].
        int outerweight = vertical ? matrix.getHeight() : matrix.getWidth();
        int innerweight = vertical ? matrix.getWidth() : matrix.getHeight();
        byte[][] bits = matrix.getBits();

        for (int loop1 = 0; loop1 < outerweight; loop1++) {
            int numInRun = 0;
            // -1 differs from 0 and 1, so for 0/1 modules the first module always starts a new
            // run.
            byte lastBit = -1;
            for (int loop2 = 0; loop2 < innerweight; loop2++) {
                byte bit = vertical ? bits[loop1][loop2] : bits[loop2][loop1];
                if (bit == lastBit) {
                    numInRun++;
                } else {
                    if (numInRun >= 5) {
                        // A run of 5 scores 3 and each extra module adds 1, so a run of 7 scores
                        // 5.
                        result += (numInRun - 5) + 3;
                    }
                    numInRun = 1;
                    lastBit = bit;
                }
            }
            // Scores a run that is still open when the line ends.
            if (numInRun >= 5) {
                result += (numInRun - 5) + 3;
            }
        }
        return result;
    }

    /**
     * x is the column and y the row. Any pattern outside 0..7 throws.
     */
    static boolean isMasked(int maskPattern, int x, int y) {
        switch (maskPattern) {
            case 0:
                return ((x + y) & 0x01) == 0;
            case 1:
                return (y & 0x01) == 0;
            case 2:
                return x % 3 == 0;
            case 3:
                return (x + y) % 3 == 0;
            case 4:
                return (((y / 2) + (x / 3)) & 0x01) == 0;
            case 5:
                return (((x * y) % 3) + ((x * y) & 0x01)) == 0;
            case 6:
                return ((((x * y) % 3) + ((x * y) & 0x01)) & 0x01) == 0;
            case 7:
                return ((((x * y) % 3) + ((x + y) & 0x01)) & 0x01) == 0;
            default:
                throw new IllegalArgumentException("Invalid mask pattern: " + maskPattern);
        }
    }

    private static boolean isClearRow(byte[] bits, int from, int to) {
        // Clamping the range to the row means cells past either edge count as light.
        from = Math.max(from, 0);
        to = Math.min(to, bits.length);
        for (int loop1 = from; loop1 < to; loop1++) {
            if (bits[loop1] == 1) {
                return false;
            }
        }
        return true;
    }

    private static boolean isClearColumn(byte[][] bits, int column, int from, int to) {
        from = Math.max(from, 0);
        // to is clamped to the row count, because the column is walked down bits[row].
        to = Math.min(to, bits.length);
        for (int loop1 = from; loop1 < to; loop1++) {
            if (bits[loop1][column] == 1) {
                return false;
            }
        }
        return true;
    }

    static int penaltyBlocks(BitMatrix matrix) {
        // Penalize 3 points for each 2x2 block of the same color.
        int result = 0;
        byte[][] bits = matrix.getBits();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        for (int loop1 = 0; loop1 < (height - 1); loop1++) {
            // Steps one column at a time, so overlapping 2x2 blocks each count. A solid 3-wide,
            // 2-high area holds 2 blocks and scores 6.
            for (int loop2 = 0; loop2 < (width - 1); ) {
                byte value = bits[loop1][loop2];
                if (value == bits[loop1][loop2 + 1] && value == bits[loop1 + 1][loop2] && value == bits[loop1 + 1][loop2 + 1]) {
                    result++;
                }
                loop2++;
            }
        }
        return result * 3;
    }


    static int penaltyFinderPatterns(BitMatrix matrix) {
        // Penalize 40 points for each pattern of 1:1:3:1:1:4 in any direction

        int result = 0;
        byte[][] bits = matrix.getBits();
        int width = matrix.getWidth();
        int height = matrix.getHeight();

        for (int loop1 = 0; loop1 < height; loop1++) {
            // The index bound guards only the seven pattern cells; the clear-side checks clamp
            // their own ranges.
            for (int loop2 = 0; loop2 < width; loop2++) {
                // Horizontal 1:1:3:1:1 dark/light pattern with 4 light modules on either side
                if ((loop2 + 6) < width &&
                        bits[loop1][loop2] == 1 &&
                        bits[loop1][loop2 + 1] == 0 &&
                        bits[loop1][loop2 + 2] == 1 &&
                        bits[loop1][loop2 + 3] == 1 &&
                        bits[loop1][loop2 + 4] == 1 &&
                        bits[loop1][loop2 + 5] == 0 &&
                        bits[loop1][loop2 + 6] == 1 &&
                        (isClearRow(bits[loop1], loop2 - 4, loop2) ||
                                isClearRow(bits[loop1], loop2 + 7, loop2 + 11))) {
                    result++;
                }
                // Vertical 1:1:3:1:1 dark/light pattern with 4 light modules on either side
                if ((loop1 + 6) < height &&
                        bits[loop1][loop2] == 1 &&
                        bits[loop1 + 1][loop2] == 0 &&
                        bits[loop1 + 2][loop2] == 1 &&
                        bits[loop1 + 3][loop2] == 1 &&
                        bits[loop1 + 4][loop2] == 1 &&
                        bits[loop1 + 5][loop2] == 0 &&
                        bits[loop1 + 6][loop2] == 1 &&
                        (isClearColumn(bits, loop2, loop1 - 4, loop1) ||
                                isClearColumn(bits, loop2, loop1 + 7, loop1 + 11))) {
                    result++;
                }
            }
        }
        return result * 40;
    }


    static int penaltyBalance(BitMatrix matrix) {

        // Penalize imbalance between dark and light modules
        byte[][] bits = matrix.getBits();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int dark = 0;

        for (int loop1 = 0; loop1 < height; loop1++) {
            byte[] bits_2 = bits[loop1];
            for (int loop2 = 0; loop2 < width; loop2++) {
                dark += bits_2[loop2] == 1 ? 1 : 0;
            }
        }

        // Twice the dark count minus the total, which is 0 when exactly half the modules are dark.
        int darkRatio = (dark << 1) - (matrix.getHeight() * matrix.getWidth());
        // Integer division truncates at each step. For example, 60 dark out of 100 gives 20 * 10 /
        // 100 * 10 = 20.
        return ((Math.abs(darkRatio) * 10) / (matrix.getHeight() * matrix.getWidth()) * 10);
    }
}
