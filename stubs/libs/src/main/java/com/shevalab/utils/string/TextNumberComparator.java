// Stands in for com.shevalab.utils.string.TextNumberComparator of an outside string-utilities
// library that no package registry serves; written from how the program calls it.
package com.shevalab.utils.string;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Compares text with embedded numbers ("natural order"): both strings are cut into runs of digits
 * and runs of other characters; digit runs compare by numeric value ("9" &lt; "10", "007" = "7"),
 * other runs as plain text. When all runs tie, the string with fewer runs is smaller. Null sorts
 * before any string.
 */
public class TextNumberComparator implements Comparator<String>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            int iEnd = runEnd(a, i);
            int jEnd = runEnd(b, j);
            boolean aDigits = Character.isDigit(a.charAt(i));
            boolean bDigits = Character.isDigit(b.charAt(j));
            int result = aDigits && bDigits
                    ? compareNumbers(a.substring(i, iEnd), b.substring(j, jEnd))
                    : a.substring(i, iEnd).compareTo(b.substring(j, jEnd));
            if (result != 0) {
                return result;
            }
            i = iEnd;
            j = jEnd;
        }
        return Boolean.compare(i < a.length(), j < b.length());
    }

    /** End of the digit or non-digit run starting at {@code start}. */
    private static int runEnd(String s, int start) {
        boolean digits = Character.isDigit(s.charAt(start));
        int end = start + 1;
        while (end < s.length() && Character.isDigit(s.charAt(end)) == digits) {
            end++;
        }
        return end;
    }

    /** Numeric comparison of two digit runs of any length. */
    private static int compareNumbers(String x, String y) {
        String a = stripLeadingZeros(x);
        String b = stripLeadingZeros(y);
        if (a.length() != b.length()) {
            return Integer.compare(a.length(), b.length());
        }
        return a.compareTo(b);
    }

    private static String stripLeadingZeros(String digits) {
        int k = 0;
        while (k < digits.length() - 1 && digits.charAt(k) == '0') {
            k++;
        }
        return digits.substring(k);
    }
}
