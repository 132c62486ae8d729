// Stand-in for the host platform's StringClobType: a String kept in a CLOB column.
package bof.repository;

import org.hibernate.type.MaterializedClobType;

public class StringClobType extends MaterializedClobType
{
    private static final long serialVersionUID = 1L;
}
