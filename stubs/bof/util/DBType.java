// Stand-in for the host platform's DBType: the repository databases it knows.
package bof.util;

public enum DBType
{
    DB2, DB2_V9, DB2_400, ORACLE, ORACLE_OCI, H2
}
