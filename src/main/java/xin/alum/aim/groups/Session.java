/*
 * Pairs a uid with its Netty channel; Lombok generates the accessors, equals, hashCode and both
 * constructors.
 */
package xin.alum.aim.groups;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.netty.channel.Channel;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 本节点上的一个客户端连接。只有 uid 经消息队列传递，连接本身不序列化。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Session {
    private String uid;
    /**
     * Jackson skips this field, so a deserialized session gets only its uid and a null channel.
     */
    @JsonIgnore
    private Channel channel;
}
