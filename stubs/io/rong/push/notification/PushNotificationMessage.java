// Stand-in for the push SDK's PushNotificationMessage: the conversation a push is for and the data
// it carries.
package io.rong.push.notification;

import java.io.Serializable;

/**
 * The SDK's class also carries title, content and conversation type.
 */
public class PushNotificationMessage implements Serializable {
    private final String targetId;
    private final String pushData;

    public PushNotificationMessage(String targetId, String pushData) {
        this.targetId = targetId;
        this.pushData = pushData;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getPushData() {
        return pushData;
    }
}
