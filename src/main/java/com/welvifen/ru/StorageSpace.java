/*
 * Checks whether available storage covers a requested amount plus a fixed reserve, and formats any
 * shortfall for display. require throws a Shortage carrying the required, available and missing
 * byte counts, and Shortage.format fills a message pattern with those values through size.
 */
package com.welvifen.ru;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/** Fail-closed free-space calculation. */
final class StorageSpace {
    /** Safety margin added on top of the requested size. */
    static final long RESERVE_BYTES = 256L * 1024L * 1024L;

    static void require(long requiredAdditionalBytes, long availableBytes) throws Shortage {
        if (requiredAdditionalBytes < 0 || availableBytes < 0) {
            throw new IllegalArgumentException("Negative storage size");
        }
        // Overflow throws ArithmeticException instead of wrapping. Example: 1,000,000,000 needed
        // with 1,200,000,000 available gives required 1,268,435,456 and a shortage of 68,435,456.
        long required = Math.addExact(requiredAdditionalBytes, RESERVE_BYTES);
        if (availableBytes < required) throw new Shortage(required, availableBytes);
    }

    static String size(long bytes, boolean ceiling, Locale locale,
            String gigabytes, String megabytes) {
        // Decimal units with two places; required and missing amounts round up and available space
        // rounds down, so the text never overstates free space: the example above reads 1.27 GB
        // required, 1.20 GB available, 68.44 MB missing.
        boolean gigabyteUnit = bytes >= 1000000000L;
        long divisor = gigabyteUnit
                ? 1000000000L : 1000000L;
        BigDecimal value = BigDecimal.valueOf(bytes).divide(
                BigDecimal.valueOf(divisor), 2,
                ceiling ? RoundingMode.CEILING : RoundingMode.FLOOR);
        return String.format(locale, "%.2f", value) + " "
                + (gigabyteUnit ? gigabytes : megabytes);
    }

    static final class Shortage extends IOException {
        final long requiredBytes;
        final long availableBytes;
        final long missingBytes;

        Shortage(long required, long available) {
            super("INSUFFICIENT_STORAGE");
            requiredBytes = required;
            availableBytes = available;
            missingBytes = required - available;
        }

        String format(String pattern, Locale locale, String gigabytes, String megabytes) {
            return pattern
                    .replace("{required}", size(requiredBytes, true, locale, gigabytes, megabytes))
                    .replace("{available}", size(availableBytes, false, locale, gigabytes, megabytes))
                    .replace("{missing}", size(missingBytes, true, locale, gigabytes, megabytes));
        }
    }

}
