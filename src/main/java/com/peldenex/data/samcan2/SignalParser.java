/*
 * Converts between an 8-byte frame payload and per-signal values, handling both Intel
 * (little-endian) and Motorola (big-endian) bit layouts. Decoding extracts a signal's bits,
 * optionally sign-extends them, applies factor and offset, and rounds to as many decimals as the
 * factor has; the text form may then be replaced by a value description. Encoding reverses this
 * for each signal of a list and writes all of them into one shared byte array. The instance keeps
 * no state, and a zero factor is read as 1 throughout.
 */
package com.peldenex.data.samcan2;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Map;

import javafx.collections.ObservableList;

public class SignalParser {

    public String parseCurrentValueBytes(byte[] currentValues, Signal signal) {
        String newValue = parseNumCurrentValueBytes(currentValues, signal);
        if (!signal.getValueDescriptionMap().isEmpty()) {
            for (Map.Entry<Integer, String> entry : signal.getValueDescriptionMap().entrySet()) {
                // Keys are matched against the formatted number, so only integer-looking text can
                // hit: with factor 1 and raw 3 the text "3" matches key 3, while with factor 0.5
                // the text "1.5" matches no key and the number stays.
                if (newValue.equalsIgnoreCase(entry.getKey().toString())) {
                    newValue = entry.getValue();
                    break;
                }
            }
        }
        return newValue;
    }

    public long parseRawCurrentValueBytes(byte[] currentValues, Signal signal) {
        int msb = signal.getMostSignificantBit();
        int length = signal.getLength();
        boolean motorola = signal.getIsMotorola();

        long raw = motorola
                ? extractBitsMotorola(currentValues, msb, length)
                : extractBitsIntel(currentValues, resolveIntelLsbStart(msb, length), length);

        // For 64 bits, 1L << 64 wraps to 1 in Java, so the mask is skipped and the full value is
        // kept.
        if (length < 64) {
            raw &= (1L << length) - 1L;
        }
        return raw;
    }

    public String parseHexCurrentValueBytes(byte[] currentValues, Signal signal) {
        long raw = parseRawCurrentValueBytes(currentValues, signal);
        // At least two hex digits, otherwise one per 4 bits rounded up: length 4 gives "0x0A",
        // length 12 gives three digits.
        int hexDigits = Math.max(2, (int) Math.ceil(signal.getLength() / 4.0));
        return "0x" + String.format("%0" + hexDigits + "X", raw);
    }

    public String parseNumCurrentValueBytes(byte[] currentValues, Signal signal) {
        double value = parseNumericCurrentValueBytes(currentValues, signal);
        double scale = signal.getFactor();
        if (scale == 0) scale = 1.0;
        return formatPhys(value, scale);
    }

    public double parseNumericCurrentValueBytes(byte[] currentValues, Signal signal) {
        int msb = signal.getMostSignificantBit();
        int length = signal.getLength();
        boolean isSigned = signal.getIsSigned();
        boolean motorola = signal.getIsMotorola();

        long raw = motorola
                ? extractBitsMotorola(currentValues, msb, length)
                : extractBitsIntel(currentValues, resolveIntelLsbStart(msb, length), length);

        // Example for 8 bits: raw 0xFF becomes -1 and raw 0x7F stays 127.
        if (isSigned) {
            raw = signExtend(raw, length);
        }

        double scale = signal.getFactor();
        double offset = signal.getOffset();
        if (scale == 0) scale = 1.0;

        // Example: raw -1 with factor 0.1 and offset 0 gives -0.1, rounded to one decimal.
        double phys = raw * scale + offset;
        return roundN(phys, decimalsFor(scale));
    }

    /**
     * Each signal's bits are cleared and then rewritten, so bits outside every signal stay 0 and a
     * later signal that overlaps an earlier one wins.
     */
    public byte[] signalToBytes(ObservableList<Signal> signalList) {
        byte[] bytes = new byte[8];
        for (Signal sig : signalList) {
            long bits;
            Map<Integer, String> map = sig.getValueDescriptionMap();

            if (map != null && !map.isEmpty()) {
                // Text is read as a number first and otherwise matched against the descriptions;
                // the resulting key is written unclamped.
                bits = enumTextToKey(map, sig.getValueTextField().getText());
            } else {
                String value = sig.getValueTextField().getText();
                boolean sendAsHex = sig.getSendAsHex();
                // A hex entry such as "0x1F" is read as physical value 31.
                double phys = sendAsHex ? parseHexInput(value) : Double.parseDouble(value);

                double scale = sig.getFactor();
                double offset = sig.getOffset();
                if (scale == 0) scale = 1.0;

                // Example: physical 25.5 with factor 0.5 and offset 0 gives raw 51.
                long raw = Math.round((phys - offset) / scale);
                int length = sig.getLength();
                boolean isSigned = sig.getIsSigned();

                // Out-of-range input is clamped rather than rejected: 300 into unsigned 8 bits
                // gives 255, and -200 into signed 8 bits gives -128.
                long min = minRawFor(length, isSigned);
                long max = maxRawFor(length, isSigned);
                if (raw < min) raw = min;
                if (raw > max) raw = max;

                // Masking turns a negative raw value into its two's-complement field, so -1 in 8
                // bits becomes 0xFF.
                long mask = (length >= 64) ? -1L : ((1L << length) - 1L);
                bits = raw & mask;
            }

            int msb = sig.getMostSignificantBit();
            int length = sig.getLength();
            boolean motorola = sig.getIsMotorola();

            if (motorola) {
                insertBitsMotorola(bytes, msb, length, bits);
            } else {
                int lsb = resolveIntelLsbStart(msb, length);
                insertBitsIntel(bytes, lsb, length, bits);
            }
        }
        return bytes;
    }

    public String roundValue(double value, double inc) {
        String roundedValue;
        DecimalFormat df1 = new DecimalFormat("0.0");
        DecimalFormat df2 = new DecimalFormat("0.00");
        DecimalFormat df3 = new DecimalFormat("0.000");

        // The value counts steps of inc: 25 with inc 0.1 gives 2.5, printed as "2.5".
        double scaled = value * inc;

        // Exact double comparisons: the literals 0.1, 0.01 and 0.001 take the decimal branches;
        // any other inc prints the scaled value with as many decimals as inc has.
        if (inc == 0.1) {
            roundedValue = df1.format(scaled);
        } else if (inc == 0.01) {
            roundedValue = df2.format(scaled);
        } else if (inc == 0.001) {
            roundedValue = df3.format(scaled);
        } else {
            roundedValue = formatPhys(scaled, inc);
        }
        return roundedValue;
    }

    /**
     * Bitwise AND binds tighter than XOR here. Flipping the sign bit and then subtracting it maps
     * the top half of the range to negatives: for 8 bits, 0xFF ^ 0x80 = 0x7F, and 0x7F - 0x80 =
     * -1.
     */
    private static long signExtend(long v, int len) {
        long signBit = 1L << (len - 1);
        long mask = (1L << len) - 1L;
        return (v & mask ^ signBit) - signBit;
    }

    /**
     * Bounds of a field of the given width: 8 bits give -128 for signed and 0 for unsigned.
     */
    private static long minRawFor(int hwLength, boolean isSigned) {
        return isSigned ? -(1L << (hwLength - 1)) : 0L;
    }

    private static long maxRawFor(int hwLength, boolean isSigned) {
        return isSigned ? ((1L << (hwLength - 1)) - 1L) : ((1L << hwLength) - 1L);
    }

    /**
     * Bit i of value goes to frame bit lsb + i, and frame bits are numbered from bit 0 of byte 0
     * upward; each target bit is cleared before being set.
     */
    private static void insertBitsIntel(byte[] data, int lsb, int len, long value) {
        for (int i = 0; i < len; i++) {
            int bitIndex = lsb + i;
            int byteIndex = bitIndex / 8;
            int bitPos = bitIndex % 8;

            int bit = (int) ((value >> i) & 1L);

            data[byteIndex] &= ~(1 << bitPos);
            data[byteIndex] |= bit << bitPos;
        }
    }

    /**
     * Mirror of insertBitsIntel. The & 1 keeps only the wanted bit, even though a negative byte is
     * sign-extended when it is widened to int.
     */
    private static long extractBitsIntel(byte[] data, int lsb, int len) {
        long out = 0L;
        for (int i = 0; i < len; i++) {
            int bitIndex = lsb + i;
            int byteIndex = bitIndex / 8;
            int bitPos = bitIndex % 8;
            int bit = (data[byteIndex] >> bitPos) & 1;
            out |= ((long) bit) << i;
        }
        return out;
    }

    /**
     * The given bit is used as the start bit unless the field would pass bit 63; then it is read
     * as the top bit instead. For example, 60 with length 8 gives 53, while 3 with length 8 stays
     * 3.
     */
    private static int resolveIntelLsbStart(int msb, int len) {
        int lsb = msb;
        if (lsb + len - 1 > 63) lsb = msb - (len - 1);
        if (lsb < 0) lsb = 0;
        if (lsb + len - 1 > 63) lsb = Math.max(0, 63 - (len - 1));
        return lsb;
    }

    /**
     * Writes value from its top bit down, starting at msb and moving to lower positions within a
     * byte; after bit 0 it adds 15 to jump to bit 7 of the next byte. For example, msb 3 and
     * length 12 fill bits 3 to 0 of byte 0, then all of byte 1.
     */
    private static void insertBitsMotorola(byte[] data, int msb, int len, long value) {
        int bitIndex = msb;
        for (int b = 0; b < len; b++) {
            int byteIndex = bitIndex / 8;
            int bitPos = bitIndex % 8;

            int bit = (int) ((value >> ((len - 1) - b)) & 1L);

            data[byteIndex] &= ~(1 << bitPos);
            data[byteIndex] |= bit << bitPos;

            if (bitPos == 0) bitIndex += 15;
            else bitIndex -= 1;
        }
    }

    /**
     * Walks the same path as insertBitsMotorola, shifting each read bit in at the bottom so the
     * first bit read ends up most significant.
     */
    private static long extractBitsMotorola(byte[] data, int msb, int len) {
        long out = 0L;
        int bitIndex = msb;
        for (int b = 0; b < len; b++) {
            int byteIndex = bitIndex / 8;
            int bitPos = bitIndex % 8;
            int bit = (data[byteIndex] >> bitPos) & 1;

            out = (out << 1) | bit;

            if (bitPos == 0) bitIndex += 15;
            else bitIndex -= 1;
        }
        return out;
    }

    /**
     * Integer.decode accepts decimal and 0x forms, and a numeric text is returned even when it is
     * not a key in the map. Otherwise the description is matched ignoring case.
     */
    private static int enumTextToKey(Map<Integer, String> map, String text) {
        try {
            return Integer.decode(text.trim());
        } catch (Exception ignored) {}

        for (Map.Entry<Integer, String> e : map.entrySet()) {
            if (e.getValue() != null && e.getValue().equalsIgnoreCase(text.trim())) {
                return e.getKey();
            }
        }
        throw new NumberFormatException("No enum key for value: " + text);
    }

    /**
     * The tolerance is at least 1e-12 and grows to 4 ulps of a for large magnitudes.
     */
    private static boolean approx(double a, double b) {
        double eps = Math.max(1e-12, Math.ulp(a) * 4.0);
        return Math.abs(a - b) <= eps;
    }

    /**
     * As many decimals as the factor has, at most 9: 0.1 gives 1, 0.25 gives 2, 2 or 10 give 0.
     */
    private static int decimalsFor(double factor) {
        // A factor like 10 strips to 1E+1 with scale -1, which the max lifts to 0.
        return Math.max(0, Math.min(9, BigDecimal.valueOf(factor).stripTrailingZeros().scale()));
    }

    /**
     * With n > 0 this rounds half up in scaled units (1.25 with n 1 gives 12.5, then 13, then
     * 1.3); with n <= 0 Math.rint rounds half to even.
     */
    private static double roundN(double v, int n) {
        if (n <= 0) return Math.rint(v);
        double p = Math.pow(10.0, n);
        return Math.round(v * p) / p;
    }

    /**
     * String.format uses the default locale, so the decimal separator follows it.
     */
    private static String formatPhys(double v, double factor) {
        int n = decimalsFor(factor);
        if (n > 0) return String.format("%." + n + "f", roundN(v, n));
        return Long.toString(Math.round(v));
    }

    /**
     * Reads "0x"-prefixed text as hex. For an 8-bit signal named "byte..." with factor 1 and
     * offset 0, any text is read as hex ("10" gives 16); elsewhere, digit text containing a hex
     * letter is hex ("1F" gives 31), and anything else is decimal.
     */
    private static double parseFlexibleNumber(String text, Signal sig) {
        String t = text.trim();
        boolean byteLike = (sig.getLength() == 8)
                && approx(sig.getFactor(), 1.0)
                && approx(sig.getOffset(), 0.0)
                && sig.getSignalName().toLowerCase().startsWith("byte");

        if (t.startsWith("0x") || t.startsWith("0X")) {
            return Long.parseLong(t.substring(2), 16);
        }
        if (byteLike) {
            return Long.parseLong(t, 16);
        }
        if (t.matches("[0-9A-Fa-f]+") && t.matches(".*[A-Fa-f].*")) {
            return Long.parseLong(t, 16);
        }
        return Double.parseDouble(t);
    }

    /**
     * The "0x" prefix is optional, so "1F" and "0x1F" both give 31.
     */
    private static long parseHexInput(String text) {
        String cleaned = text.trim();
        if (cleaned.startsWith("0x") || cleaned.startsWith("0X")) {
            cleaned = cleaned.substring(2);
        }
        return Long.parseLong(cleaned, 16);
    }

}
