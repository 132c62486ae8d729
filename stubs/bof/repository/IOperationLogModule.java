// Stand-in for the host platform's IOperationLogModule.
package bof.repository;

public interface IOperationLogModule
{
    void addOperationLog(String userName, String userAlias, String operation, String detail, String sessionId);
}
