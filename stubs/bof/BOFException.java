// Stand-in for the host platform's BOFException (the platform is not part of this project).
package bof;

/**
 * A platform error: its message is the error code's text, its detail says what it concerns.
 */
public class BOFException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    private final Enum<?> errorCode;
    private String detail;

    public BOFException(Enum<?> errorCode)
    {
        super(errorCode.toString());
        this.errorCode = errorCode;
    }

    public BOFException(Enum<?> errorCode, Throwable cause)
    {
        super(errorCode.toString(), cause);
        this.errorCode = errorCode;
    }

    public Enum<?> getErrorCode()
    {
        return errorCode;
    }

    public String getDetail()
    {
        return detail;
    }

    public BOFException setDetail(String detail)
    {
        this.detail = detail;
        return this;
    }
}
