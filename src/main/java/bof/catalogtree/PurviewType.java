package bof.catalogtree;

/**
 * Purview types of the catalog tree; their ranking per element type comes from the
 * purviewTypeCompare settings (PurviewTypeComparator).
 */
public enum PurviewType
{
    NONE("无"),
    REF("引用"),
    READ("读"),
    WRITE("写"),
    ALL("完全控制"),
    OWNER("所有者"),
    AUDIT("审核"),
    SAVE("保存"),
    ;

    private final String alias;

    PurviewType(String alias)
    {
        this.alias = alias;
    }

    public String getName()
    {
        return name();
    }

    public String getAlias()
    {
        return alias;
    }
}
