/*
 * Subscribes to the configured topic and acts on each message by its tag. A body tagged kill is
 * read as an Aim.Session and kicked through Sessions. Any other body is read as an Aim.Packet and
 * sent to every session or to the recipient's group. The constructor subscribes to all tags at
 * once. Every message is acknowledged, even when handling it throws, so a failed message is logged
 * and not redelivered.
 */
package xin.alum.aim.rocketmq;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.rocketmq.client.apis.ClientConfiguration;
import org.apache.rocketmq.client.apis.ClientException;
import org.apache.rocketmq.client.apis.ClientServiceProvider;
import org.apache.rocketmq.client.apis.consumer.ConsumeResult;
import org.apache.rocketmq.client.apis.consumer.FilterExpression;
import org.apache.rocketmq.client.apis.consumer.FilterExpressionType;
import org.apache.rocketmq.client.apis.consumer.PushConsumer;
import org.springframework.data.redis.serializer.Jackson2JsonRedisSerializer;

import xin.alum.aim.groups.SessionGroups;
import xin.alum.aim.groups.Sessions;
import xin.alum.aim.model.Aim;

/**
 * 消费端
 */
@Slf4j
public class RocketMqConsumer {
    private final Sessions sessions;
    private final SessionGroups groups;
    private final Jackson2JsonRedisSerializer<Object> jackson;
    private final ClientServiceProvider provider;
    /**
     * Supplies the consumer group and topic each time a consumer is built.
     */
    private final RocketMQConfig config;
    private final ClientConfiguration configuration;
    // 最近构建的消费者，销毁时关闭
    private PushConsumer pushConsumer;

    public RocketMqConsumer(RocketMQConfig config, ClientServiceProvider provider, ClientConfiguration configuration,
                            Jackson2JsonRedisSerializer<Object> json, Sessions sessions, SessionGroups groups) {
        this.config = config;
        this.provider = provider;
        this.configuration = configuration;
        this.sessions = sessions;
        this.groups = groups;
        this.jackson = json;
        // "*" matches every tag, so one consumer receives both kicks and packets.
        Consumer("*");
    }

    /**
     * Builds and starts a push consumer. On ClientException it only logs and returns, and this
     * instance stays unsubscribed. Each call adds another consumer in the same group; only the last
     * one is kept, and close() shuts it down.
     */
    public void Consumer(String tag) {
        //按tag订阅，收到后再根据消息的tag区分踢人与普通消息
        FilterExpression filterExpression = new FilterExpression(tag, FilterExpressionType.TAG);

        try {
            // Overwrites any earlier consumer reference; that earlier consumer keeps running but
            // is no longer closed here.
            pushConsumer = provider.newPushConsumerBuilder()
                    .setClientConfiguration(configuration)
                    .setConsumerGroup(config.consumerGroup)
                    .setSubscriptionExpressions(Collections.singletonMap(config.topic, filterExpression))
                    .setMessageListener(message -> {
                        // Covers both branches: a failed cast, a null kick body or a
                        // deserialization error is logged here.
                        try {
                            if (log.isDebugEnabled()) {
                                log.info("消费消息:{}", StandardCharsets.UTF_8.decode(message.getBody()));
                            }
                            // Copies the bytes from the buffer's current position to its limit,
                            // because the serializer takes a byte array.
                            byte[] arr = new byte[message.getBody().remaining()];
                            message.getBody().get(arr);

                            //踢人
                            if (message.getTag().isPresent() && message.getTag().get().equals(RocketMQConfig.TAG_KILL)) {
                                // A body that deserializes to null throws here and is caught
                                // below. A body that is not a Session fails the cast and is caught
                                // the same way.
                                sessions.kick((Aim.Session) Objects.requireNonNull(jackson.deserialize(arr)));
                            } else {
                                Aim.Packet p = (Aim.Packet) jackson.deserialize(arr);
                                if (p != null) {
                                    // A blank recipient or "AIM_ALL_SESSIONS" means a broadcast to
                                    // all local sessions; any other value names a group.
                                    if (p.getRecipient().isEmpty() || p.getRecipient().equals("AIM_ALL_SESSIONS")) {
                                        sessions.sends(p);
                                    } else {
                                        groups.get(p.getRecipient()).sends(p);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            log.error("消费异常：{0}", e);
                        }
                        // ack消息
                        return ConsumeResult.SUCCESS;
                    })
                    .build();
        } catch (ClientException e) {
            // On failure pushConsumer keeps its previous value, which is null on the first call,
            // and the success log below is skipped.
            log.error("构建MQ5.0消费者失败", e);
            return;
        }
        log.info("构建MQ5.0消费者成功：proxy:{}, topic:{}, group：{}", config.proxy, config.topic, config.consumerGroup);
    }

    /**
     * Called by Spring when the bean is destroyed.
     */
    public void close() throws IOException {
        // Null when the constructor's build failed, so nothing is closed then.
        if (pushConsumer != null) {
            pushConsumer.close();
        }
    }
}
