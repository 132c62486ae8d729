// Stand-in for the host platform's UpgradeHelper: DDL for the repository database (H2 here).
package bof.repository;

import bof.util.DBType;
import bof.util.ValueType;

public class UpgradeHelper
{
    public static String getCreateSQL(DBType type, String table, String[] columns, ValueType[] types,
        boolean[] nullables, String[] keys)
    {
        StringBuilder sql = new StringBuilder("create table ").append(table).append(" (");
        for (int i = 0; i < columns.length; i++) {
            sql.append(columns[i]).append(' ').append(getColumnType(type, types[i]));
            if (!nullables[i])
                sql.append(" not null");
            sql.append(", ");
        }
        sql.append("primary key (").append(String.join(", ", keys)).append("))");
        return sql.toString();
    }

    public static String getAddColumnSQL(DBType type, String table, String column, ValueType valueType,
        boolean nullable)
    {
        return "alter table " + table + " add column " + column + " " + getColumnType(type, valueType)
            + (nullable ? "" : " not null");
    }

    private static String getColumnType(DBType type, ValueType valueType)
    {
        switch (valueType) {
        case INTEGER:
            return "integer";
        case ASCII:
            return "clob";
        case DATETIME:
            return "timestamp";
        default:
            return "varchar(255)";
        }
    }
}
