// Stand-in for the host platform's CacheBuilderFactory.
package bof.cache;

public class CacheBuilderFactory
{
    private static final CacheBuilder builder = new CacheBuilder();

    public static CacheBuilder createCacheBuilder()
    {
        return builder;
    }
}
