/*
 * Immutable month-and-year value with a 1-based month, stepping to neighbouring months, value
 * equality, ordering and a display name. Month names come from a string-array resource cached in a
 * static field shared by all instances; the first toString(Context) call with a non-null context
 * fills it, and until then toString() falls back to "month.year".
 */
package com.lanmelin.model;

import android.content.Context;

import com.lanmelin.R;

import java.util.Calendar;

import org.jetbrains.annotations.Nullable;

public class MonthYear implements Comparable<MonthYear> {
    private static String[] names;
    private final int month;
    private final int year;

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    public MonthYear(final int month, final int year) throws IllegalArgumentException {
        if (month < 1 || month > 12) {
            throw new IllegalArgumentException("month must be 1-12 inclusive (yours was "
                    + month + ")");
        }
        this.month = month;
        this.year = year;
    }

    public MonthYear(final Calendar calendar) {
        // Calendar.MONTH counts from zero, so one is added: January gives 1.
        this(calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR));
    }

    /**
     * Wraps across the year boundary: month 1 of year Y yields month 12 of Y - 1, and next()
     * mirrors this.
     */
    public MonthYear previous() {
        return month > 1 ? new MonthYear(month - 1, year) : new MonthYear(12,
                year - 1);
    }

    public MonthYear next() {
        return month < 12 ? new MonthYear(month + 1, year) : new MonthYear(1,
                year + 1);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof MonthYear) {
            final MonthYear cast = (MonthYear) o;
            return cast.month == month && cast.year == year;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (month + 851) * 37 + year;
    }

    @Override
    public String toString() {
        // Passing null reuses the cached names, which the null check here guarantees exist.
        return names != null ? toString(null) : String.format("%d.%d", month, year);
    }

    public String toString(@Nullable Context c) throws IllegalArgumentException {
        if (c == null) {
            // names are not yet initialized
            if (names == null) {
                throw new IllegalArgumentException(
                        "Names have not been initialized yet - context cannot be null");
            }
            // else nothing to do
        } else { // names are to be initialized
            names = c.getResources().getStringArray(R.array.months);
        }

        String result = names[month - 1];
        // The year is appended only when it differs from the current calendar year.
        if (year != Calendar.getInstance().get(Calendar.YEAR)) {
            result += " " + year;
        }
        return result;
    }

    @Override
    public int compareTo(final MonthYear another) {
        // Returns the signed distance in months: month 3 of Y+1 against month 11 of Y gives 12 +
        // (3 - 11) = 4.
        return (year - another.year) * 12 + (month - another.month);
    }
}
