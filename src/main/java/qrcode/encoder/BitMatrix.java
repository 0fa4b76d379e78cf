package qrcode.encoder;

/**
 * A class which wraps a 2D array of bytes. The default usage is signed. If you want to use it as a
 * unsigned container, it's up to you to do byteValue & 0xff at each location.
 */
public final class BitMatrix {

    /**
     * Indexed [y][x], so rows run over height and columns over width, while callers pass x before
     * y.
     */
    private final byte[][] bits;
    private final int width;
    private final int height;

    public BitMatrix(int width, int height) {
        this.bits = new byte[height][width];
        this.width = width;
        this.height = height;
    }

    public byte get(int x, int y) {
        return bits[y][x];
    }

    public void fill(byte b) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                bits[y][x] = b;
            }
        }
    }

    public void set(int x, int y, int value) {
        // Only the low 8 bits are kept, so a value of 255 reads back as -1 from get.
        bits[y][x] = (byte) value;
    }

    public void setBit(int x, int y, boolean bit) {
        bits[y][x] = (byte) (bit ? 1 : 0);
    }

    /**
     * Returns the live array, so writes through it change this matrix.
     */
    public byte[][] getBits() {
        return bits;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public String toString() {
        // The capacity is only a sizing hint: two characters per cell, plus a little room.
        StringBuilder result = new StringBuilder(2 * width * height + 2);
        for (int y = 0; y < height; ++y) {
            byte[] bytesY = bits[y];
            for (int x = 0; x < width; x++) {
                // Any value other than 0 or 1 prints as two spaces, which keeps the columns
                // aligned.
                switch (bytesY[x]) {
                    case 0:
                        result.append(" 0");
                        break;
                    case 1:
                        result.append(" 1");
                        break;
                    default:
                        result.append("  ");
                        break;
                }
            }
            result.append('\n');
        }
        return result.toString();
    }
}
