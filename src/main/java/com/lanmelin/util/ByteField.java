package com.lanmelin.util;

import org.jetbrains.annotations.NotNull;

/**
 * A byte array that allows comfortable and bit-safe access
 */
public class ByteField {

    private final byte[] field;
    private final int offset;

    /**
     * The array is kept by reference, so later changes to it are visible through this field.
     */
    public ByteField(@NotNull byte[] field) {
        this.field = field;
        offset = 0;
    }

    public ByteField(@NotNull byte[] field, int offset) throws IllegalArgumentException {
        this.field = field;
        this.offset = offset;
        // Offset must be smaller than the array length.
        if (offset >= field.length)
            throw new IllegalArgumentException("offset " + offset + " reaches beyond array length "
                    + field.length);
    }

    /**
     * Index is relative to offset; out-of-range access is reported as IllegalArgumentException.
     */
    private int get(int index) {
        if (index < 0)
            throw new IllegalArgumentException("No negative indices allowed: " + index);
        try {
            // Returns the signed byte widened to int (-128..127); callers mask it with unsigned().
            return field[offset + index];

        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Index tried to leave the array: " + index, e);
        }
    }

    /**
     * Combine two bytes into an integer
     * @param a first byte
     * @param b second byte
     * @return 2-byte-integer
     */
    public static int combine(int a, int b) {
        // Little-endian: a is the low byte and b the high byte. Since << binds tighter than |,
        // combine(0x34, 0x12) = 0x1234 = 4660 and combine(-1, 0) = 255.
        return unsigned(a) | unsigned(b) << 8;
    }

    /**
     * Get an integer representation of an unsigned byte
     * @param a values (range from -128 to 127)
     * @return value in range 0-255
     */
    public static int unsigned(int a) {
        // Example: -1 gives 255, -128 gives 128.
        return a & 0xFF;
    }

    public @NotNull static int[] split(int a, int where) {
        int[] array = new int[2];
        array[0] = (a >>> 32-where);
        array[1] = a - (array[0] << (32-where));
        return array;
    }

    public @NotNull static byte[] split(byte a, int where) {
        byte[] array = new byte[2];
        array[0] = (byte) (unsigned(a) >>> 8-where);
        array[1] = (byte)(a - (unsigned(array[0]) << (8-where)));
        return array;
    }

    /**
     * Get value from field, combine less and more significant byte
     * @param lsb less significant byte (byte 0 usually)
     * @param hsb more significant byte (byte 1 usually)
     * @return 2-byte-integer
     * @throws IllegalArgumentException if any index is negative or reaches beyond the array
     */
    public int combinedValue(int lsb, int hsb) throws IllegalArgumentException {
        return combine(get(lsb), get(hsb));
    }

    /**
     * Get integer value of an unsigned byte
     * @param index index to get from
     * @return integer representation without sign
     */
    public int unsignedValue(int index) {
        return unsigned(get(index));
    }

    /**
     * Reads the array directly without get(), so a bad index throws
     * ArrayIndexOutOfBoundsException, not IllegalArgumentException.
     */
    public byte[] splitValues(int which, int where) throws ArrayIndexOutOfBoundsException {
        return split(field[offset + which], where);
    }

}
