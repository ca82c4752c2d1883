/*
 * Keeps this node's sessions keyed by uid: a packet is written to every channel, and a kick closes
 * and removes one.
 */
package xin.alum.aim.groups;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import xin.alum.aim.model.Aim;

/**
 * 本节点的会话，按 uid 存放
 */
public class Sessions {
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    public void add(Session s) {
        // A second session with the same uid replaces the first, and the first channel is not
        // closed.
        sessions.put(s.getUid(), s);
    }

    /**
     * 把消息包写到每个会话的连接
     */
    public void sends(Aim.Packet p) {
        sessions.values().forEach(s -> s.getChannel().writeAndFlush(p));
    }

    public void kick(Aim.Session s) {
        kick(s.getUid());
    }

    public void kick(Session s) {
        kick(s.getUid());
    }

    /**
     * 关闭该 uid 的连接并移除其会话
     */
    private void kick(String uid) {
        // Removing before closing means an unknown or already kicked uid finds null and nothing
        // happens.
        Session s = sessions.remove(uid);
        if (s != null) {
            s.getChannel().close();
        }
    }
}
