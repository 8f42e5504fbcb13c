/*
 * Maps an array element by element through a Converter into a new array whose runtime element type
 * is worked out from the converted items. The instance method and the varargs overload both
 * forward to the four-argument convertArray. That method clamps offset and length, logging a
 * warning for each adjustment, and converts into a scratch Object array before copying into the
 * typed array. An empty result takes its element type from resultClass, which reads the Result
 * type argument from the converter's class.
 */
package com.brariMex.spapi.webApi.util;

import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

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
        // A null array passes straight through as null; otherwise the whole array is converted,
        // starting at 0 for its full length.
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
            // An offset exactly equal to the array length also yields an empty array, but without
            // a warning, because this check uses a strict greater-than.
            if (offset > array.length) {
                Log.w(TAG, "offset (" + offset + ") was greater than array length (" + array.length + "), truncated");
            }
            // There are no items to inspect here, so the element type comes from the converter's
            // declaration. For a converter declared as Converter<Object, String>, this gives an
            // empty String[].
            output = (Result[]) Array.newInstance(resultClass(converter), 0);
        } else {
            if (offset < 0) {
                Log.w(TAG, "offset (" + offset + ") was less than zero, ignoring");
                offset = 0;
            }
            // Example: with an array of 5, offset 3 and length 4, length is cut to 2, so only
            // elements 3 and 4 are converted.
            if (length + offset > array.length) {
                Log.w(TAG, "length (" + length + ") goes over the array length (" + array.length + "), truncated");
                length = array.length - offset;
            }
            final Object[] converted = new Object[length];
            Class<?> componentType = null;
            // The first non-null item fixes a starting class. Each later item walks that class up
            // its superclasses until the item fits. For example, an Integer followed by a Double
            // widens the type to Number. The walk always ends by Object at the latest, and
            // interfaces are never considered.
            for (int index = 0; index < length; index++) {
                final Result item = converter.convert(array[offset + index]);
                converted[index] = item;
                if (item != null) {
                    if (componentType == null) {
                        componentType = item.getClass();
                    }
                    while (!componentType.isInstance(item)) {
                        componentType = componentType.getSuperclass();
                    }
                }
            }
            // The result array's element type is the nearest common class of the non-null
            // converted items, or Object when all are null.
            output = (Result[]) Array.newInstance(componentType == null ? Object.class : componentType, length);
            // The copy cannot hit a type mismatch, because the chosen class covers every non-null
            // item and null fits any reference array.
            System.arraycopy(converted, 0, output, 0, length);
        }
        return output;
    }

    /**
     * The Result class a converter declares, e.g. String for a Converter&lt;Object, String&gt;
     * class, or Object when its class doesn't name one.
     */
    private static Class<?> resultClass(final @NotNull Converter<?, ?> converter) {
        // Only the interfaces implemented directly by the converter's own class are examined, not
        // those of its superclasses. Argument index 1 is the Result parameter.
        for (final Type type : converter.getClass().getGenericInterfaces()) {
            if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == Converter.class
                    && ((ParameterizedType) type).getActualTypeArguments()[1] instanceof Class) {
                return (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[1];
            }
        }
        return Object.class;
    }

    public interface Converter<Source, Result> {
        Result convert(Source input);
    }

}
