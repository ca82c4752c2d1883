/*
 * Maps group names to their Sessions and creates an empty one on first lookup, so callers never
 * get null.
 */
package xin.alum.aim.groups;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 本节点的会话组，按组名存放，首次使用时创建
 */
public class SessionGroups {
    private final Map<String, Sessions> groups = new ConcurrentHashMap<>();

    public Sessions get(String name) {
        // computeIfAbsent makes concurrent first callers share one Sessions instead of each
        // creating its own.
        return groups.computeIfAbsent(name, k -> new Sessions());
    }
}
