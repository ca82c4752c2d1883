package xin.alum.aim.rocketmq;

import org.springframework.data.redis.serializer.Jackson2JsonRedisSerializer;

import xin.alum.aim.cluster.ClusterPusher;
import xin.alum.aim.model.Aim;

/**
 * MQ版本的推送器
 */
public class RocketMQPusher extends ClusterPusher {

    private final RocketMqProducer rocketMqProducer;
    private final Jackson2JsonRedisSerializer<Object> jackson;

    public RocketMQPusher(RocketMqProducer rocketMqProducer,
                          Jackson2JsonRedisSerializer<Object> json) {
        this.rocketMqProducer = rocketMqProducer;
        this.jackson = json;
    }

    /**
     * Packets are tagged with "group_" and their recipient, so the tag is never blank and never
     * TAG_KILL; sessions are tagged with TAG_KILL. The consumer reads the tag to tell a kick from a
     * delivery.
     */
    @Override
    protected <T> void channel(String channel, T data) {
        if (data instanceof Aim.Packet p) {
            rocketMqProducer.sendAsync("group_" + p.getRecipient(), jackson.serialize(data));
        } else if (data instanceof Aim.Session) {
            rocketMqProducer.sendAsync(RocketMQConfig.TAG_KILL, jackson.serialize(data));
        } else {
            logger.warn("通信数据请继承自：Transportable");
        }
    }
}
