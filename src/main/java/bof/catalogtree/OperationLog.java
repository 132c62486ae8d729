/*
 * Records catalog operations through the module's operation log service, tagging each entry with
 * the current user's name and alias, the session id and the operation type's message. Resource
 * variants first build a detail string from the node's id, name, alias and full catalog path;
 * permission variants append a grant description and write one SETRESOURCERIGHT entry per
 * permission item. A single eagerly created instance is shared, and every public call depends on
 * the CatalogTreeModule singleton already having a log module, a state module, a current user and
 * a session.
 */
package bof.catalogtree;

import bof.repository.IOperationLogModule;

import java.util.List;

import org.apache.log4j.Logger;

public class OperationLog
{
    /** The version */
    static private final String VERSION = "$Revision: 1.7 $";
    
/** Log */
    static private Logger log = Logger.getLogger(OperationLog.class);

/** OperationLog */
    static private OperationLog operationLog;

    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    static
    {
        // Get the instance of the singleton
        operationLog = new OperationLog();

    }

    /**
     * 获得singleton对象,如同工厂模式
     * @return OperationLog 实例
     */
    static public OperationLog getInstance()
    {
        return operationLog;
    }

    private OperationLog()
    {
    }
    
    /**
     * Looks up the log and state modules on each call instead of caching them, so the user and
     * session are read at the moment of logging; a null current user or session makes this call
     * throw.
     */
    public void addOperationLog(OperationType type,String detail)
    {
        IOperationLogModule operationLogModule = CatalogTreeModule.getInstance().getLogModule();
        String userName = CatalogTreeModule.getInstance().getStateModule().getCurrentUser().getName();
        String userAlias = CatalogTreeModule.getInstance().getStateModule().getCurrentUser().getAlias();
        String sessionId = CatalogTreeModule.getInstance().getStateModule().getSession().getId();
        operationLogModule.addOperationLog(userName,userAlias,type.getMsg(),detail,sessionId);
    }
    
    /**
     * Detail is a run of semicolon-separated labelled fields, resource id, name, alias and path,
     * where the path comes from the module's full-path lookup by node id.
     */
    public void addOperationLog(OperationType type,ResourceTreeNode node)
    {
        String detail = "资源ID："+node.getId()+";资源名称："+node.getName()+";资源别名："+node.getAlias()+";资源路径："+CatalogTreeModule.getInstance().getCatalogElementFullPath(node.getId());
        addOperationLog(type,detail);
    }
    
    /**
     * 删除资源节点时,调这个方法.
     * @param type
     * @param node
     */
    public void addDelResourceOperationLog(OperationType type,ResourceTreeNode node)
    {
        // Delegates unchanged, so deletion entries use the same detail format as other node
        // operations and whatever type the caller passes.
        addOperationLog(type,node);
    }
    
    /**
     * An empty item list still writes one entry marked as having no grants, so clearing all
     * permissions is logged; otherwise each item gets its own entry sharing the resource prefix.
     */
    public void addResourcePermissionOperationLog(ResourceTreeNode node,List<? extends IResourcePermissionItem> pItems)
    {
        String resourceInfo = "资源ID："+node.getId()+";资源名称："+node.getName()+";资源别名："+node.getAlias()+";资源路径："+CatalogTreeModule.getInstance().getCatalogElementFullPath(node.getId());
        String grantInfo = "";
        if(pItems.size()>0)
        {
            for (IResourcePermissionItem item : pItems)
            {
                if(item.getAssignee()==null)
                {
                    // grantInfo is replaced on each pass rather than appended to, so every entry
                    // describes only its own item.
                    grantInfo = ";组继承："+item.isGroupDescend()+";应用范围:"+item.getPermissionApplyToScope().toString()+";权限级别:"+item.getPurviewType().getAlias();
                }
                else
                {
                    // Items with an assignee add its type as a display word and its id ahead of
                    // the group-descend flag, apply scope and permission level alias; items
                    // without one omit those two fields.
                    grantInfo = ";授权对象类型："+getAssigneeTypeText(item.getAssignee().getType())+";对象ID："+item.getAssignee().getId()+";组继承："+item.isGroupDescend()+";应用范围:"+item.getPermissionApplyToScope().toString()+";权限级别:"+item.getPurviewType().getAlias();
                }
                String detail = resourceInfo + grantInfo;
                getInstance().addOperationLog(OperationType.SETRESOURCERIGHT,detail);
            }
            
        }
        else
        {
            // The no-grant marker takes the place of the grant section.
            grantInfo = ";无任何授权";
            String detail = resourceInfo + grantInfo;
            getInstance().addOperationLog(OperationType.SETRESOURCERIGHT,detail);
        }
    
    }
    
    /**
     * 资源授权时,调这个方法.
     * @param node
     * @param pItem
     */
    public void addResourcePermissionOperationLog(ResourceTreeNode node,IResourcePermissionItem pItem)
    {
        // Writes one entry for a single item in the same format as each entry of the list variant;
        // pItem must not be null since it is dereferenced directly.
        String resourceInfo = "资源ID："+node.getId()+";资源名称："+node.getName()+";资源别名："+node.getAlias()+";资源路径："+CatalogTreeModule.getInstance().getCatalogElementFullPath(node.getId());
        String grantInfo = "";
        if(pItem.getAssignee()==null)
        {
            grantInfo = ";组继承："+pItem.isGroupDescend()+";应用范围:"+pItem.getPermissionApplyToScope().toString()+";权限级别:"+pItem.getPurviewType().getAlias();
        }
        else
        {
            grantInfo = ";授权对象类型："+getAssigneeTypeText(pItem.getAssignee().getType())+";对象ID："+pItem.getAssignee().getId()+";组继承："+pItem.isGroupDescend()+";应用范围:"+pItem.getPermissionApplyToScope().toString()+";权限级别:"+pItem.getPurviewType().getAlias();
        }
        String detail = resourceInfo + grantInfo;
        getInstance().addOperationLog(OperationType.SETRESOURCERIGHT,detail);
    
    }
    
    /**
     * Maps USER, GROUP and ROLE to their display words; null and any other type both fall back to
     * the unknown label.
     */
    private String getAssigneeTypeText(AssigneeType type)
    {
        if(type==null)
        {
            return "未知";
        }
        if(type==AssigneeType.USER)
        {
            return "用户";
        }
        else if(type==AssigneeType.GROUP)
        {
            return "组";
        }
        else if(type==AssigneeType.ROLE)
        {
            return "角色";
        }
        else
        {
            return "未知";
        }
    }
}
