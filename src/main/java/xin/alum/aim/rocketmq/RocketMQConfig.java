package xin.alum.aim.rocketmq;

import org.apache.rocketmq.client.apis.ClientConfiguration;
import org.apache.rocketmq.client.apis.ClientException;
import org.apache.rocketmq.client.apis.ClientServiceProvider;
import org.apache.rocketmq.client.apis.SessionCredentialsProvider;
import org.apache.rocketmq.client.apis.StaticSessionCredentialsProvider;
import org.apache.rocketmq.client.apis.producer.Producer;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.data.redis.serializer.Jackson2JsonRedisSerializer;

import xin.alum.aim.groups.SessionGroups;
import xin.alum.aim.groups.Sessions;

/**
 * These beans exist only when aim.cluster.mode is "rocket"; the producer, consumer and pusher all
 * share the topic and client configuration below.
 */
@ConditionalOnProperty(prefix = "aim.cluster", name = "mode", havingValue = "rocket")
public class RocketMQConfig {
    //远程ip，注意类似使用阿里云可能需要端口开放
    @Value("${rocketmq.proxy:127.0.0.1:8081}")
    public String proxy;
    //分组号，这里注意尽量每个服务都是不同的分组，否则会共用消息
    @Value("${rocketmq.consumer.group:consumer-group}")
    public String consumerGroup;
    //自定义的Topic名，就相当于是信箱名字
    @Value("${rocketmq.topic:aim-topic}")
    public String topic;
    //帐号登录，只有开启权限认证就需要设置
    @Value("${rocketmq.accessKey:your-access-key}")
    public String accessKey;
    @Value("${rocketmq.secretKey:your-secret-key}")
    public String secretKey;
    //踢人标记
    public static final String TAG_KILL = "kill";

    @Bean
    public ClientServiceProvider clientServiceProvider() {
        // Finds the RocketMQ client implementation through the Java service loader.
        return ClientServiceProvider.loadService();
    }

    @Bean
    public ClientConfiguration configuration() {
        // Credentials are always attached, even when the broker has no auth enabled. SSL is off,
        // so the proxy must accept plain connections.
        SessionCredentialsProvider sessionCredentialsProvider = new StaticSessionCredentialsProvider(accessKey, secretKey);
        return ClientConfiguration.newBuilder()
                .enableSsl(false)
                .setEndpoints(proxy)
                .setCredentialProvider(sessionCredentialsProvider)
                .build();
    }

    @Bean
    public Producer producer(ClientServiceProvider provider, ClientConfiguration configuration) throws ClientException {
        // The producer is bound to this topic when it is built. A ClientException here fails bean
        // creation.
        return (provider.newProducerBuilder())
                .setClientConfiguration(configuration)
                .setTopics(topic)
                .build();
    }

    @Bean
    @Primary
    public RocketMqProducer rocketMqProducer(ClientServiceProvider provider, Producer producer) {
        // Marked primary so this wrapper is chosen if another bean of the same type is present.
        return new RocketMqProducer(this, provider, producer);
    }

    @Bean
    @Primary
    public RocketMqConsumer rocketMqConsumer(ClientServiceProvider provider, ClientConfiguration configuration,
                                             Jackson2JsonRedisSerializer<Object> json, Sessions sessions, SessionGroups groups) {
        // The constructor subscribes straight away, so messages can arrive as soon as this bean
        // exists.
        return new RocketMqConsumer(this, provider, configuration, json, sessions, groups);
    }

    @Bean
    public RocketMQPusher rocketMQPusher(RocketMqProducer producer, Jackson2JsonRedisSerializer<Object> json) {
        return new RocketMQPusher(producer, json);
    }
}
