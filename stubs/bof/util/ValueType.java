// Stand-in for the host platform's ValueType: column types of upgrade tasks.
package bof.util;

public enum ValueType
{
    STRING, INTEGER, ASCII, DATETIME
}
