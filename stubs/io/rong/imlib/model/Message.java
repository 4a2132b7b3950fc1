// Stand-in for the IM client's Message: a decoded message as the client hands it to the listener.
package io.rong.imlib.model;

/**
 * Holds only these four fields; the SDK's Message also carries ids, sender and sent time.
 */
public class Message {
    private final Conversation.ConversationType conversationType;
    private final String targetId;
    private final String objectName;
    private final MessageContent content;

    public Message(Conversation.ConversationType conversationType, String targetId, String objectName,
                   MessageContent content) {
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.objectName = objectName;
        this.content = content;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getObjectName() {
        return objectName;
    }

    public MessageContent getContent() {
        return content;
    }
}
