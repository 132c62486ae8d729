// Stand-in for the host platform's UpgradeTask: one step of a module's repository upgrade.
package bof.repository;

import bof.util.DBType;

import java.sql.Connection;

public abstract class UpgradeTask
{
    /**
     * @return whether the step succeeded; false stops the start
     */
    public abstract boolean doUpgrade(Connection connection, DBType dbtype);

    /**
     * The module's version once this step is done.
     */
    public abstract String getNewVersion();
}
