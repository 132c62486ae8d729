// Stand-in for the host platform's CommonErrorCode; messages in CommonErrorCode.properties.
package bof.util;

public enum CommonErrorCode
{
    SESSION_INVALID,
    NO_FUNCTION_PERMISSION,
    ;

    private static final MessageHelper helper = MessageHelper.getInstance(CommonErrorCode.class);

    public String toString()
    {
        return helper.getMessage(name());
    }
}
