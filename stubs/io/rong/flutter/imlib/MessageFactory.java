// Stand-in for the IM Flutter plug-in's MessageFactory: a message as JSON, through Gson.
package io.rong.flutter.imlib;

import com.google.gson.Gson;

import io.rong.imlib.model.Message;

public class MessageFactory {
    private static final MessageFactory INSTANCE = new MessageFactory();

    public static MessageFactory getInstance() {
        return INSTANCE;
    }

    public String message2String(Message message) {
        return new Gson().toJson(message);
    }
}
