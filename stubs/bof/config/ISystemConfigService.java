// Stand-in for the host platform's ISystemConfigService.
package bof.config;

public interface ISystemConfigService
{
    String getValue(String key);
}
