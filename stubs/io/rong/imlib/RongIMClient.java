// Stand-in for the IM service's client: the real SDK needs its native library and its server, and
// neither can be had here. It keeps the registered message classes (object name -> class), the
// listener, the token it was connected with and each conversation's notification status (NOTIFY
// until set). Its server side delivers a message (conversation type, target id, object name, JSON
// bytes), decoded into the class registered for that name, to the listener.
package io.rong.imlib;

import android.content.Context;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;
import io.rong.message.UnknownMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RongIMClient {
    private static final RongIMClient INSTANCE = new RongIMClient();
    private static final Map<String, Class<? extends MessageContent>> messageTypes = new HashMap<>();
    private static final Map<String, Conversation.ConversationNotificationStatus> notificationStatus = new HashMap<>();
    private static OnReceiveMessageWrapperListener receiveListener;
    private static String connectedToken;

    /** Starts the client afresh for this process. */
    public static void init(Context context, String appKey) {
        messageTypes.clear();
        messageTypes.put("RC:TxtMsg", TextMessage.class);
        notificationStatus.clear();
        receiveListener = null;
        connectedToken = null;
    }

    public static RongIMClient getInstance() {
        return INSTANCE;
    }

    /** The stand-in's server takes any non-empty token, the user id being the token itself. */
    public static void connect(String token, ConnectCallback callback) {
        if (token == null || token.isEmpty()) {
            callback.onError(ConnectionErrorCode.RC_CONN_TOKEN_INCORRECT);
            return;
        }
        connectedToken = token;
        // onDatabaseOpened is never called here, while the SDK also calls it when its local
        // message database opens.
        callback.onSuccess(token);
    }

    public static void registerMessageType(List<Class<? extends MessageContent>> types)
            throws AnnotationNotFoundException {
        for (Class<? extends MessageContent> type : types) {
            MessageTag tag = type.getAnnotation(MessageTag.class);
            if (tag == null) {
                throw new AnnotationNotFoundException(type.getName() + " has no MessageTag");
            }
            messageTypes.put(tag.value(), type);
        }
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageWrapperListener listener) {
        receiveListener = listener;
    }

    public void getConversationNotificationStatus(Conversation.ConversationType type, String targetId,
                                                  ResultCallback<Conversation.ConversationNotificationStatus> callback) {
        Conversation.ConversationNotificationStatus status = notificationStatus.get(type + ":" + targetId);
        callback.onSuccess(status == null ? Conversation.ConversationNotificationStatus.NOTIFY : status);
    }

    // The stand-in's server side.

    public static String getConnectedToken() {
        return connectedToken;
    }

    public static void setConversationNotificationStatus(Conversation.ConversationType type, String targetId,
                                                         Conversation.ConversationNotificationStatus status) {
        notificationStatus.put(type + ":" + targetId, status);
    }

    /** Decodes and hands one message to the listener; false when no listener is installed. */
    public static boolean deliver(Conversation.ConversationType type, String targetId, String objectName, byte[] json) {
        if (receiveListener == null) {
            return false;
        }
        Class<? extends MessageContent> contentClass = messageTypes.get(objectName);
        MessageContent content;
        try {
            content = contentClass == null ? new UnknownMessage(json)
                    : contentClass.getConstructor(byte[].class).newInstance((Object) json);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot decode " + objectName, e);
        }
        // left is always 0, and hasPackage and offline are always false, while the SDK reports how
        // many messages remain and whether they came from offline sync; the listener's return
        // value is ignored.
        receiveListener.onReceived(new Message(type, targetId, objectName, content), 0, false, false);
        return true;
    }

    public enum ConnectionErrorCode {
        RC_CONN_TOKEN_INCORRECT
    }

    /**
     * Has no values here, unlike the SDK's enum, so onDatabaseOpened could be given no real
     * status.
     */
    public enum DatabaseOpenStatus {
    }

    /**
     * Has no values here, unlike the SDK's, so ResultCallback.onError can never be given one.
     */
    public enum ErrorCode {
    }

    public abstract static class ConnectCallback {
        public abstract void onSuccess(String userId);

        public abstract void onError(ConnectionErrorCode errorCode);

        public abstract void onDatabaseOpened(DatabaseOpenStatus status);
    }

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T result);

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class OnReceiveMessageWrapperListener {
        public abstract boolean onReceived(Message message, int left, boolean hasPackage, boolean offline);
    }
}
