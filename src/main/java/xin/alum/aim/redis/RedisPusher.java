/*
 * Publishes cluster items over Redis pub/sub, sending protobuf messages as their encoded bytes.
 */
package xin.alum.aim.redis;

import com.google.protobuf.Message;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.scheduling.annotation.Async;

import xin.alum.aim.cluster.ClusterPusher;

public class RedisPusher extends ClusterPusher {
    @Qualifier("aimRedisTemplate")
    private final RedisTemplate<String, byte[]> redisTemplate;

    RedisPusher(RedisTemplate<String, byte[]> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    @Override
    protected <T> void channel(String channel, T data) {
        try {
            // Any other type is passed unchanged to the template, whose value serializer works on
            // byte arrays.
            if (data instanceof Message p) {
                redisTemplate.convertAndSend(channel, p.toByteArray());
            } else {
                redisTemplate.convertAndSend(channel, data);
            }
        } catch (Exception e) {
            // Failures are only logged, so the drain loop moves on to the next item.
            logger.error("Redis集群推送：{}", e);
        }
    }

    @Override
    @Async
    protected void pushQueue() {
        // executePipelined requires the callback to return null, and the results of the published
        // commands are not used here.
        redisTemplate.executePipelined((RedisCallback<Object>) connection -> {
            super.pushQueue();
            return null;
        });
    }
}
