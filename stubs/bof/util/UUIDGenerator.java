// Stand-in for the host platform's UUIDGenerator.
package bof.util;

import java.util.UUID;

public class UUIDGenerator
{
    /**
     * A new id of 32 hex digits.
     */
    public static String generate()
    {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
