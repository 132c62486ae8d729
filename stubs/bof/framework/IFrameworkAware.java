// Stand-in for the host platform's IFrameworkAware: a module that is handed the framework.
package bof.framework;

public interface IFrameworkAware
{
    void setFramework(IFramework framework);
}
