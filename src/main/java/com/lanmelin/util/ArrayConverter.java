/*
 * Maps every element of an array through a caller-supplied converter and returns the results in a
 * new array whose element type is worked out from the converted values. Instances hold one
 * converter and delegate to the static convertArray, which can also be called directly.
 */
package com.lanmelin.util;

import java.lang.reflect.Array;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ArrayConverter<Source, Result> {

    public static interface Converter<Source, Result> {
        Result convert(Source source);
    }

    private final Converter<Source,Result> converter;

    public ArrayConverter(@NotNull Converter<Source,Result> converter) {
        this.converter = converter;
    }

    public Result[] convert(@Nullable Source... sourceArray) {
        return convertArray(converter, sourceArray);
    }

    public static <Source, Result> Result[] convertArray(@NotNull Converter<Source, Result> converter,
                                                         Source... sourceArray) {
        Result[] resultArray = null;
        // A null source gives null, and an empty source gives a zero-length Object array.
        if (sourceArray != null) {
            final int length = sourceArray.length;
            if (length > 0) {
                Object[] results = new Object[length];
                Class<?> componentType = null;
                for (int i = 0; i < length; i++) {
                    Result result = converter.convert(sourceArray[i]);
                    results[i] = result;
                    if (result != null) {
                        if (componentType == null) {
                            componentType = result.getClass();
                        }
                        // Climbs the superclass chain until this result also fits, e.g. an Integer
                        // followed by a Double narrows Integer to Number; if every result is null
                        // the type falls back to Object.
                        while (!componentType.isInstance(result)) {
                            componentType = componentType.getSuperclass();
                        }
                    }
                }

                // the array type is the nearest common class of the non-null converted elements
                resultArray = (Result[])Array.newInstance(componentType == null ? Object.class : componentType, length);
                // The copy succeeds because every non-null result is an instance of the chosen
                // component type.
                System.arraycopy(results, 0, resultArray, 0, length);
            } else {
                Object[] objects = new ArrayList<Result>(0).toArray();
                resultArray = (Result[]) objects;
            }
        }
        return resultArray;
    }
}
