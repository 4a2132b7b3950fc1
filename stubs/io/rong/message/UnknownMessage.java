// Stand-in for the IM client's content of a message whose object name has no registered class: it
// keeps the JSON as it came.
package io.rong.message;

import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;

public class UnknownMessage extends MessageContent {
    private final String json;

    public UnknownMessage(byte[] data) {
        json = new String(data, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return json;
    }
}
