/*
 * Cleans parameter descriptions: normalize turns null into an empty string, replaces two
 * multi-character sequences with one placeholder character and trims, and comparable upper-cases
 * that result for case-insensitive matching.
 */
package com.peldenex.data.samcan;

import java.util.Locale;

/**
 * Normalizes parameter descriptions after CSV reads so comparisons and UI text stay consistent.
 */
public final class ParameterDescriptionNormalizer {

    private static final String PLACEHOLDER =
            "\uFFFD";

    private static final String MOJIBAKE_REPLACEMENT =
            "\u00EF\u00BF\u00BD";

    private static final String DOUBLE_MOJIBAKE_REPLACEMENT =
            "\u00C3\u00AF\u00C2\u00BF\u00C2\u00BD";

    private ParameterDescriptionNormalizer() {
    }

    public static String normalize(final String rawDescription) {

        // Null becomes an empty string, so the Parameter constructor never stores a null
        // description.
        if(rawDescription == null) {
            return "";
        }

        return rawDescription
                .replace(
                        DOUBLE_MOJIBAKE_REPLACEMENT,
                        PLACEHOLDER
                )
                .replace(
                        MOJIBAKE_REPLACEMENT,
                        PLACEHOLDER
                )
                .trim();
    }

    public static String comparable(final String rawDescription) {

        // Locale.ROOT keeps upper-casing the same whatever the default locale is.
        return normalize(rawDescription)
                .toUpperCase(Locale.ROOT);
    }
}
