/*
 * Handles the Redis push channel. Each body is decoded as a JSON packet and sent to the session
 * group named by its recipient, whereas the event channel carries protobuf bytes.
 */
package xin.alum.aim.redis;

import com.fasterxml.jackson.core.type.TypeReference;

import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;

import xin.alum.aim.groups.SessionGroups;
import xin.alum.aim.model.Aim;
import xin.alum.aim.util.JSONUtils;

class PushMessageListener implements MessageListener {
    private final SessionGroups groups;

    PushMessageListener(SessionGroups groups) {
        this.groups = groups;
    }

    @Override
    public void onMessage(Message redisMessage, byte[] pattern) {
        Aim.Packet notice = JSONUtils.fromJson(redisMessage.getBody(), new TypeReference<Aim.Packet>() {
        });
        groups.get(notice.getRecipient()).sends(notice);
    }
}
