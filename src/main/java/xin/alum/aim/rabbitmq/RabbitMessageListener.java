/*
 * Consumes this node's cluster queues. Messages routed with the bind key carry a JSON session to
 * kick. Everything else, push and event keys alike, carries a JSON packet that goes to the session
 * group named by its recipient.
 */
package xin.alum.aim.rabbitmq;

import com.fasterxml.jackson.core.type.TypeReference;
import com.rabbitmq.client.Channel;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.listener.api.ChannelAwareMessageListener;

import xin.alum.aim.constant.Constants;
import xin.alum.aim.groups.SessionGroups;
import xin.alum.aim.groups.Sessions;
import xin.alum.aim.model.Aim;
import xin.alum.aim.util.JSONUtils;

class RabbitMessageListener implements ChannelAwareMessageListener {
    private final Sessions sessions;
    private final SessionGroups groups;

    RabbitMessageListener(SessionGroups groups, Sessions sessions) {
        this.groups = groups;
        this.sessions = sessions;
    }

    @Override
    public void onMessage(Message message, Channel channel) {
        // Chooses the body type by the routing key the message was received with, not by the queue
        // name.
        if (message.getMessageProperties().getReceivedRoutingKey().equals(Constants.BIND_MESSAGE_INNER_QUEUE)) {
            sessions.kick(JSONUtils.fromJson(message.getBody(), Aim.Session.class));
        } else {
            Aim.Packet p = JSONUtils.fromJson(message.getBody(), new TypeReference<Aim.Packet>() {
            });
            groups.get(p.getRecipient()).sends(p);
        }
    }
}
