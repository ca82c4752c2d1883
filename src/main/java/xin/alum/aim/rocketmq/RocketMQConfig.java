/*
 * Declares the RocketMQ 5 client beans for cluster mode, built from the rocketmq.* properties. The
 * service provider and client configuration feed both sides: the built Producer is wrapped in
 * RocketMqProducer, which RocketMQPusher uses to publish, and RocketMqConsumer subscribes to the
 * same topic and passes what it receives to Sessions and SessionGroups. The pusher and the
 * consumer share one json serializer bean, so a body written by one side carries enough type
 * information for the other side to rebuild the same protobuf class.
 */
package xin.alum.aim.rocketmq;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.WritableTypeId;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.hubspot.jackson.datatype.protobuf.ProtobufJacksonConfig;
import com.hubspot.jackson.datatype.protobuf.ProtobufModule;
import com.hubspot.jackson.datatype.protobuf.builtin.serializers.MessageSerializer;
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
 * The beans below are only considered when aim.cluster.mode is exactly "rocket"; if the property
 * is missing, the condition does not match.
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
    /**
     * Paired with accessKey in configuration() as static credentials for the proxy.
     */
    @Value("${rocketmq.secretKey:your-secret-key}")
    public String secretKey;
    //踢人标记
    public static final String TAG_KILL = "kill";

    @Bean
    public ClientServiceProvider clientServiceProvider() {
        // Finds the client implementation on the classpath through the Java ServiceLoader
        // mechanism.
        return ClientServiceProvider.loadService();
    }

    @Bean
    public ClientConfiguration configuration() {
        // Credentials are always attached, whatever the two key properties resolve to.
        SessionCredentialsProvider sessionCredentialsProvider = new StaticSessionCredentialsProvider(accessKey, secretKey);
        // Sends all client traffic to the single proxy endpoint string, without TLS.
        return ClientConfiguration.newBuilder()
                .enableSsl(false)
                .setEndpoints(proxy)
                .setCredentialProvider(sessionCredentialsProvider)
                .build();
    }

    @Bean
    public Producer producer(ClientServiceProvider provider, ClientConfiguration configuration) throws ClientException {
        // Declares the topic when the producer is built; a ClientException from build() fails
        // creation of this bean and of every bean that depends on it.
        return provider.newProducerBuilder()
                .setClientConfiguration(configuration)
                .setTopics(topic)
                .build();
    }

    @Bean
    @Primary
    public RocketMqProducer rocketMqProducer(ClientServiceProvider provider, Producer producer) {
        // Passes this config so the producer reads the topic on each send.
        return new RocketMqProducer(this, provider, producer);
    }

    @Bean
    @Primary
    public RocketMqConsumer rocketMqConsumer(ClientServiceProvider provider, ClientConfiguration configuration,
                                             Jackson2JsonRedisSerializer<Object> json, Sessions sessions, SessionGroups groups) {
        // The consumer subscribes inside its own constructor, so creating this bean starts
        // consuming.
        return new RocketMqConsumer(this, provider, configuration, json, sessions, groups);
    }

    /**
     * Writes each value with its class name, so the consumer reads back the Aim.Packet or Aim.Session
     * that was sent.
     */
    @Bean
    public Jackson2JsonRedisSerializer<Object> json() {
        ObjectMapper mapper = new ObjectMapper().registerModule(new ProtobufModule());
        // Type ids are written for every value. When reading, a class name is accepted only if
        // that class is a subtype of protobuf Message.
        mapper.activateDefaultTyping(BasicPolymorphicTypeValidator.builder().allowIfSubType(Message.class).build(),
                ObjectMapper.DefaultTyping.EVERYTHING);
        // 注册在 ProtobufModule 之后，优先于它的序列化器，并写出类型标识
        mapper.registerModule(new SimpleModule().addSerializer(Message.class,
                new MessageSerializer(ProtobufJacksonConfig.getDefaultInstance()) {
                    @Override
                    public void serializeWithType(MessageOrBuilder value, JsonGenerator gen, SerializerProvider provider,
                                                  TypeSerializer typeSer) throws IOException {
                        // With the default wrapper-array inclusion, an Aim.Packet comes out as a
                        // two-element JSON array: its class name (for example
                        // xin.alum.aim.model.Aim$Packet), then its fields as an object.
                        WritableTypeId typeId = typeSer.writeTypePrefix(gen,
                                typeSer.typeId(value, JsonToken.VALUE_EMBEDDED_OBJECT));
                        // Writes the message fields using the inherited protobuf serializer,
                        // between the type prefix and the suffix.
                        serialize(value, gen, provider);
                        // Closes whatever writeTypePrefix opened; the two calls must stay paired.
                        typeSer.writeTypeSuffix(gen, typeId);
                    }
                }));
        // Targets Object, so deserialize() picks the concrete class from the embedded type id.
        return new Jackson2JsonRedisSerializer<>(mapper, Object.class);
    }

    @Bean
    public RocketKickListener rocketKickListener() {
        return new RocketKickListener();
    }

    /**
     * Gets the same serializer as the consumer, so the format written matches the format read.
     */
    @Bean
    public RocketMQPusher rocketMQPusher(RocketMqProducer producer, Jackson2JsonRedisSerializer<Object> json) {
        return new RocketMQPusher(producer, json);
    }
}
