package com.brariMex.spapi.webApi.util;

import android.util.Log;

import java.lang.reflect.Array;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ArrayConverter<Source, Result> {

    private static final String TAG = "ArrayConverter";

    private final Converter<Source, Result> converter;

    public ArrayConverter(final @NotNull Converter<Source, Result> converter) {
        this.converter = converter;
    }

    public Result[] convert(final @Nullable Source... array) {
        return convertArray(this.converter, array);
    }

    public static <Source, Result> Result[] convertArray(
            final @NotNull Converter<Source, Result> converter,
            final Source... array
    ) {
        // A null array yields null, not an empty array.
        return array != null ? convertArray(converter, array, 0, array.length) : null;
    }

    public static <Source, Result> Result[] convertArray(
            final @NotNull Converter<Source, Result> converter,
            final Source[] array,
            int offset,
            int length
    ) {
        Result[] output;
        if (array == null) {
            output = null;
        } else if (length <= 0 || offset >= array.length) {
            if (length < 0) {
                Log.w(TAG, "length (" + length + ") was less than zero, ignoring");
            }
            if (offset > array.length) {
                Log.w(TAG, "offset (" + offset + ") was greater than array length (" + array.length + "), truncated");
            }
            output = (Result[]) new ArrayList<>(0).toArray();
        } else {
            // A negative offset is reset to 0 while length is kept, so offset -2 with length 3
            // converts items 0 to 2.
            if (offset < 0) {
                Log.w(TAG, "offset (" + offset + ") was less than zero, ignoring");
                offset = 0;
            }
            // Lengths past the end are cut to fit: array length 5, offset 3, length 4 gives length
            // 2.
            if (length + offset > array.length) {
                Log.w(TAG, "length (" + length + ") goes over the array length (" + array.length + "), truncated");
                length = array.length - offset;
            }
            // The runtime class of the first converted item determines the component type of the result array
            Result converted = converter.convert(array[offset]);
            // The result array's element type is taken from the first converted item's runtime
            // class, so the converter must not return null for it. Every later result must be an
            // instance of that class, or storing it throws.
            output = (Result[]) Array.newInstance(converted.getClass(), length);
            //noinspection ConstantConditions
            output[0] = converted;
            for (int index = 1; index < length; index++) {
                output[index] = converter.convert(array[offset + index]);
            }
        }
        return output;
    }

    public interface Converter<Source, Result> {
        Result convert(Source input);
    }

}
