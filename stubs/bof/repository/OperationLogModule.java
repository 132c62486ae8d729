// Stand-in for the host platform's operation log: each entry goes through log4j.
package bof.repository;

import org.apache.log4j.Logger;

public class OperationLogModule implements IOperationLogModule
{
    private static final Logger log = Logger.getLogger("bof.operationlog");

    public void addOperationLog(String userName, String userAlias, String operation, String detail, String sessionId)
    {
        log.info(userName + "(" + userAlias + ") [" + sessionId + "] " + operation + ": " + detail);
    }
}
