/*
 * Sets up the Redis pub/sub cluster transport when aim.cluster.mode is redis. It builds a template
 * with string keys and byte values for the pusher, three listeners, and one container that
 * subscribes each listener to its channel. An item published on a channel name reaches every
 * subscribed node, the sender included, and each listener then decodes the body in its own format.
 */
package xin.alum.aim.redis;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

import xin.alum.aim.constant.Constants;
import xin.alum.aim.groups.SessionGroups;
import xin.alum.aim.groups.Sessions;

@ConditionalOnProperty(prefix = "aim.cluster", name = "mode", havingValue = "redis")
@AutoConfigureBefore(RedisAutoConfiguration.class)
public class RedisConfig {
    @Bean
    RedisTemplate<String, byte[]> aimRedisTemplate(RedisConnectionFactory factory) {
        RedisTemplate<String, byte[]> template = new RedisTemplate<>();
        template.setConnectionFactory(factory);
        StringRedisSerializer stringRedisSerializer = new StringRedisSerializer();
        template.setKeySerializer(stringRedisSerializer);
        template.setHashKeySerializer(stringRedisSerializer);
        // Values are written as raw bytes, so the pusher can hand over protobuf byte arrays
        // unchanged.
        template.setValueSerializer(RedisSerializer.byteArray());
        template.setHashValueSerializer(RedisSerializer.byteArray());
        // Initialises the template here so it is ready when it is returned.
        template.afterPropertiesSet();
        return template;
    }

    @Bean
    KickMessageListener kickMessageListener(Sessions sessions) {
        return new KickMessageListener(sessions);
    }

    @Bean
    PushMessageListener pushMessageListener(SessionGroups groups) {
        return new PushMessageListener(groups);
    }

    @Bean
    ReplyMessageListener replyMessageListener(SessionGroups groups, Sessions sessions) {
        return new ReplyMessageListener(groups, sessions);
    }

    @Bean
    public RedisMessageListenerContainer redisMessageListenerContainer(RedisConnectionFactory connectionFactory,
                                                                       PushMessageListener pushMessageListener,
                                                                       KickMessageListener kickMessageListener,
                                                                       ReplyMessageListener replyMessageListener) {
        RedisMessageListenerContainer container = new RedisMessageListenerContainer();
        // Probes Redis at startup with a connection that is closed again. If it reports closed, the
        // container gets no factory and no listeners, so nothing is subscribed.
        try (RedisConnection connection = connectionFactory.getConnection()) {
            // Returning early still registers the container bean, only an empty one.
            if (connection.isClosed()) {
                return container;
            }
        }
        // The push channel gets JSON packets, the bind channel protobuf sessions and the event
        // channel protobuf packets. Event and bind are the channel names ClusterPusher publishes
        // on.
        container.setConnectionFactory(connectionFactory);
        container.addMessageListener(pushMessageListener, new ChannelTopic(Constants.PUSH_MESSAGE_INNER_QUEUE));
        container.addMessageListener(kickMessageListener, new ChannelTopic(Constants.BIND_MESSAGE_INNER_QUEUE));
        container.addMessageListener(replyMessageListener, new ChannelTopic(Constants.EVENT_MESSAGE_INNER_QUEUE));
        return container;
    }

    /**
     * Takes the template by bean name so it receives the byte-valued one defined above rather than
     * another RedisTemplate bean.
     */
    @Bean
    public RedisPusher redisPusher(@Qualifier("aimRedisTemplate") RedisTemplate<String, byte[]> redis) {
        return new RedisPusher(redis);
    }
}
