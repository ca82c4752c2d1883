/*
 * Declares the one operation for sending a packet to a named group.
 */
package xin.alum.aim.groups;

import xin.alum.aim.model.Aim;

/**
 * 集群推送：把消息包送到各节点上名为 recipient 的会话组
 */
public interface ClusterFactory {
    void push(String recipient, Aim.Packet p);
}
