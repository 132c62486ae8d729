// Stand-in for the host platform's StringUtil.
package bof.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtil
{
    public static boolean isNullOrEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    /**
     * Compares two texts, a null one first.
     */
    public static int compareTo(String s1, String s2)
    {
        if (s1 == null)
            return s2 == null ? 0 : -1;
        if (s2 == null)
            return 1;
        return s1.compareTo(s2);
    }

    /**
     * Turns each \\uXXXX escape into its character.
     */
    public static String asciiToUnicode(String s)
    {
        StringBuilder buff = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 5 < s.length() && s.charAt(i + 1) == 'u') {
                buff.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 5;
            } else {
                buff.append(c);
            }
        }
        return buff.toString();
    }

    /**
     * Splits at each occurrence of the separator text (no pattern), keeping empty parts.
     */
    public static List<String> split(String s, String separator)
    {
        List<String> result = new ArrayList<String>();
        int start = 0;
        int index;
        while ((index = s.indexOf(separator, start)) >= 0) {
            result.add(s.substring(start, index));
            start = index + separator.length();
        }
        result.add(s.substring(start));
        return result;
    }
}
