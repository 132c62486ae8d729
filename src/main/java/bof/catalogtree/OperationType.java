/*
 * Lists the catalog operations that can be logged, each carrying a display message. getMsg falls
 * back to the constant name when the message is null, and getDetail joins name and message with a
 * colon, or gives the bare name when there is no message.
 */
package bof.catalogtree;

public enum OperationType
{
    ADDRESOURCENODE("添加资源节点"),
    UPDATERESOURCENODE("更新资源节点"),
    DELETERESOURCENODE("删除资源节点"),
    SETRESOURCERIGHT("资源授权"),
    IMPORT("导入资源"),
    EXPORT("导出资源"),
    EXPORTLOG("导出日志"),
    BACKUP("备份知识库"),
    RESTORE("恢复知识库"),
    ;

    private final String msg;

    OperationType()
    {
        msg = null;
    }

    OperationType(String msg)
    {
        this.msg = msg;
    }

    public String getMsg()
    {
        return msg == null ? name() : msg;
    }
    
    public String getDetail()
    {
        return name() + (msg == null ? "" : ":" + msg);
    }
}
