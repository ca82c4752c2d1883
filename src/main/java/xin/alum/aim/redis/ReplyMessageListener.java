/*
 * Handles the Redis event channel: each body is a protobuf packet, delivered either to every
 * session or to one session group.
 */
package xin.alum.aim.redis;

import com.google.protobuf.InvalidProtocolBufferException;

import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;

import xin.alum.aim.groups.SessionGroups;
import xin.alum.aim.groups.Sessions;
import xin.alum.aim.model.Aim;

class ReplyMessageListener implements MessageListener {
    private final SessionGroups groups;
    private final Sessions sessions;

    ReplyMessageListener(SessionGroups groups, Sessions sessions) {
        this.groups = groups;
        this.sessions = sessions;
    }

    @Override
    public void onMessage(Message redisMessage, byte[] pattern) {
        try {
            Aim.Packet p = Aim.Packet.parseFrom(redisMessage.getBody());
            // An unset recipient reads as an empty string, so both it and AIM_ALL_SESSIONS mean
            // broadcast, while a recipient such as room1 goes only to group room1.
            if (p.getRecipient().isEmpty() || p.getRecipient().equals("AIM_ALL_SESSIONS")) {
                sessions.sends(p);
            } else {
                groups.get(p.getRecipient()).sends(p);
            }
        } catch (InvalidProtocolBufferException e) {
            // Wraps the checked parse error so that it can leave onMessage.
            throw new RuntimeException(e);
        }
    }
}
