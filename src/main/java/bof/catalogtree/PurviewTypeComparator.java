/*
 * Ranks permission types per element type using rules parsed lazily from the configuration's
 * purviewTypeCompare text, which is loaded as a properties file. Each key's text before the first
 * dot names an element type, and its value is a slash-separated list of comma-separated orderings;
 * init fills three maps from these, and each public method calls init first so the rules are read
 * on first use. compare looks up the element type's orderings, using the DEFAULT entry when the
 * type has none, and ranks two types by their positions in the first ordering that holds both.
 */
package bof.catalogtree;

import bof.util.StringUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 定义和比较权限
 */
public class PurviewTypeComparator
{
    private static PurviewTypeComparator instance = new PurviewTypeComparator();

    /**
     * All three maps are keyed by the element-type prefix and filled together by init; comparators
     * being null means nothing has been loaded yet.
     */
    private Map<String, Comparator> comparators;
    private Map<String, List<String>> purviewTypesMap;
    private Map<String, List<List<String>>> purviewTypeListMap;

    public static PurviewTypeComparator getInstance()
    {
        return instance;
    }
    
    /**
     * Holds one map per slash-separated ordering, each mapping a permission type name to its
     * zero-based position in that ordering.
     */
    private class Comparator
    {
        private List<Map<String, Integer>> compares = new ArrayList<Map<String, Integer>>();
    }
    
    /**
     * Get all the optional purviewtype configued in purviewTypeCompare configuration.
     * @param type 
     * @return The return list order is the order that first configured purview type comes first.
     */
    public List<String> getAvailablePurviewTypes(String type)
    {
        init();
        // Null for an element type without its own entry; unlike compare there is no DEFAULT
        // fallback here.
        return purviewTypesMap.get(type);
    }
    
    public List<List<String>> getPurviewTypeOrdersList(String type)
    {
        init();
        // Each ordering comes back as its own list in configured order, or null for an
        // unconfigured type, again with no DEFAULT fallback.
        return purviewTypeListMap.get(type);
    }
    
    /**
     * 比较权限的先后优先顺序
     * @param elementType
     * @param t1
     * @param t2
     * @return 如果t1的权限优先级高于t2时，返回大于0的值。如果t1的权限优先级低于t2时，返回小于0的值。如果t1和t2的权限优先级相等，返回0。
     *         如果没有足够的定义，返回MIN_VALUE，表示不能比较。
     */
    public int compare(String elementType, PurviewType t1, PurviewType t2)
    {
        init();
        Comparator comparator = comparators.get(elementType);
        // Element types without their own rules use DEFAULT, so the configuration must define
        // DEFAULT for any type it does not list.
        if (comparator == null)
            comparator = comparators.get("DEFAULT");

        // Orderings are tried in configured order and the first one naming both types decides,
        // even if a later one would rank them differently.
        for (Map<String, Integer> compareItem : comparator.compares)
        {
            Integer t1Value = compareItem.get(t1.getName());
            Integer t2Value = compareItem.get(t2.getName());
            if (t1Value != null && t2Value != null)
            {
                // A later position means higher priority: with ordering a,b,c, comparing c to a
                // gives 2 - 0 = 2, so c ranks above a.
                return t1Value - t2Value;
            }
        }

        // MIN_VALUE signals that no ordering contains both types, so callers must check for it
        // before treating the result as a sign.
        return Integer.MIN_VALUE;
    }
    
    /**
     * Synchronized so concurrent first calls parse the configuration only once; after comparators
     * is set, later calls return immediately.
     */
    private synchronized void init()
    {
        if (comparators == null)
        {
            comparators = new HashMap<String, Comparator>();
            purviewTypesMap = new HashMap<String, List<String>>();
            purviewTypeListMap = new HashMap<String, List<List<String>>>();
            Properties prop = new Properties();
            try
            {
                // The configuration text passes through StringUtil.asciiToUnicode before
                // Properties parses it.
                prop.load(new StringReader(StringUtil.asciiToUnicode(
                    CatalogTreeModule.getInstance().getConfig()
                    .getPurviewTypeCompare())));

                for (Iterator<Map.Entry<Object, Object>> it = prop.entrySet()
                    .iterator(); it.hasNext();)
                {
                    Map.Entry<Object, Object> entry = it.next();
                    String key = (String) entry.getKey();
                    String value = (String) entry.getValue();
                    // Only the text before the first dot is kept, so keys such as x.1 and x.2 both
                    // map to x and whichever is processed later replaces the other; a key without
                    // a dot throws StringIndexOutOfBoundsException.
                    key = key.substring(0, key.indexOf('.'));
                    Comparator comp = new Comparator();
                    List<String> types = new ArrayList<String>();
                    parseComparator(key, value, comp, types);
                    comparators.put(key, comp);
                    purviewTypesMap.put(key, types);
                }
            } catch (IOException e)
            {
                // cannot happens
            }

        }
    }

    private void parseComparator(String key, String compareStr, Comparator comparator, List<String> types)
    {
        // Example: a,b/b,c gives two orderings, a=0,b=1 and b=0,c=1, while types collects a, b and
        // c once each in first-seen order.
        List<String> compares = StringUtil.split(compareStr, "/");
        List<List<String>> typesList = new ArrayList<List<String>>();
        for (String c : compares)
        {
            Map<String, Integer> cs = new HashMap<String, Integer>();
            List<String> typeList = new ArrayList<String>();
            List<String> compareItems = StringUtil.split(c.trim(), ",");
            for (int i = 0; i < compareItems.size(); i++)
            {
                String item = compareItems.get(i).trim();
                // types is the union across all orderings, so a name repeated in several orderings
                // is listed only once.
                if (!types.contains(item))
                    types.add(item);
                cs.put(item, i);
                typeList.add(item);
            }
            typesList.add(typeList);
            comparator.compares.add(cs);
        }
        // Writes straight into the shared map, relying on being called only from init while its
        // lock is held.
        purviewTypeListMap.put(key, typesList);
    }
}
