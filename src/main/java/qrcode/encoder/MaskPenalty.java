/*
 * Scores QR code mask candidates by penalties on a BitMatrix where 1 is dark and 0 is light, and
 * tells which modules a given mask pattern flips. computePenalty adds only the run penalties,
 * scanned once per orientation. The 2x2 block, finder-like pattern and dark/light balance scores
 * are separate methods that computePenalty does not include.
 */
package qrcode.encoder;

final class MaskPenalty {

    static int computePenalty(BitMatrix matrix) {
        return penaltyRuns(matrix, true) + penaltyRuns(matrix, false);
    }

    // Penalize runs of five or more modules of the same color.
    private static int penaltyRuns(BitMatrix matrix, boolean vertical) {
        int result = 0;

        // With vertical true, the outer index walks rows and the inner one moves along a row,
        // since bits is indexed [row][column]; with false, it walks columns top to bottom.
        int outerLimit = vertical ? matrix.getHeight() : matrix.getWidth();
        int innerLimit = vertical ? matrix.getWidth() : matrix.getHeight();
        byte[][] bits = matrix.getBits();

        for (int i = 0; i < outerLimit; i++) {
            int numInRun = 0;
            byte lastBit = -1;
            for (int j = 0; j < innerLimit; j++) {
                byte bit = vertical ? bits[i][j] : bits[j][i];
                if (bit == lastBit) {
                    numInRun++;
                } else {
                    if (numInRun >= 5) {
                        // A run of five scores 3 and each extra module adds 1, e.g. a run of 7
                        // scores (7 - 5) + 3 = 5.
                        result += (numInRun - 5) + 3;
                    }
                    numInRun = 1;
                    lastBit = bit;
                }
            }
            if (numInRun >= 5) {
                result += (numInRun - 5) + 3;
            }
        }
        return result;
    }

    /**
     * x is the column and y the row; true means the module at (x, y) is flipped. Pattern 4 at x =
     * 4, y = 3 gives 3 / 2 + 4 / 3 = 2, which is even, so that module is masked. Patterns outside
     * 0..7 throw.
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
        // Bounds are clamped to the row, so a window off either edge is shortened; an empty
        // window, as at x = 0, counts as clear.
        from = Math.max(from, 0);
        to = Math.min(to, bits.length);
        for (int i = from; i < to; i++) {
            if (bits[i] == 1) {
                return false;
            }
        }
        return true;
    }

    private static boolean isClearColumn(byte[][] bits, int column, int from, int to) {
        from = Math.max(from, 0);
        to = Math.min(to, bits.length);
        for (int i = from; i < to; i++) {
            if (bits[i][column] == 1) {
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
        // Windows overlap, so a 3x3 area of one color holds four blocks and scores 12.
        for (int y = 0; y < (height - 1); y++) {
            for (int x = 0; x < (width - 1); ) {
                byte value = bits[y][x];
                if (value == bits[y][x + 1] && value == bits[y + 1][x] && value == bits[y + 1][x + 1]) {
                    result++;
                }
                x++;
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

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Horizontal 1:1:3:1:1 dark/light pattern with 4 light modules on either side
                if ((x + 6) < width &&
                        bits[y][x] == 1 &&
                        bits[y][x + 1] == 0 &&
                        bits[y][x + 2] == 1 &&
                        bits[y][x + 3] == 1 &&
                        bits[y][x + 4] == 1 &&
                        bits[y][x + 5] == 0 &&
                        bits[y][x + 6] == 1 &&
                        (isClearRow(bits[y], x - 4, x) ||
                                isClearRow(bits[y], x + 7, x + 11))) {
                    // Reached when seven modules read dark, light, three dark, light, dark, with
                    // four light modules or the edge before or after them. Each match counts once,
                    // even if both sides are clear.
                    result++;
                }
                // Vertical 1:1:3:1:1 dark/light pattern with 4 light modules on either side
                if ((y + 6) < height &&
                        bits[y][x] == 1 &&
                        bits[y + 1][x] == 0 &&
                        bits[y + 2][x] == 1 &&
                        bits[y + 3][x] == 1 &&
                        bits[y + 4][x] == 1 &&
                        bits[y + 5][x] == 0 &&
                        bits[y + 6][x] == 1 &&
                        (isClearColumn(bits, x, y - 4, y) ||
                                isClearColumn(bits, x, y + 7, y + 11))) {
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

        for (int y = 0; y < height; y++) {
            byte[] row = bits[y];
            for (int x = 0; x < width; x++) {
                dark += row[x] == 1 ? 1 : 0;
            }
        }

        // Twice the dark count minus the total equals dark minus light; only modules equal to 1
        // count as dark.
        int darkMinusLight = (dark << 1) - (matrix.getHeight() * matrix.getWidth());
        // Integer division rounds down before the final times 10. So 250 dark of 21x21 = 441
        // modules gives 59 * 10 / 441 = 1, a penalty of 10, and an exact half scores 0.
        return ((Math.abs(darkMinusLight) * 10) / (matrix.getHeight() * matrix.getWidth()) * 10);
    }
}
