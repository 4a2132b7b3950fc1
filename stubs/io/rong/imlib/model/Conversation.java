// Stand-in for the IM client's Conversation: its type and notification status.
package io.rong.imlib.model;

public class Conversation {
    public enum ConversationType {
        /**
         * Only PRIVATE here; the SDK also has GROUP and other types.
         */
        PRIVATE
    }

    public enum ConversationNotificationStatus {
        DO_NOT_DISTURB, NOTIFY
    }
}
