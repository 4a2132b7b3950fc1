/*
 * Takes a message body that arrives as bytes and keeps it as one UTF-8 string, which getContent
 * returns unchanged.
 */
package com.melmemex.xst_jz_2;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;

/**
 * The app's pass-through message: its content is the JSON the sender put in, such as
 * {"type":"audio","name":"Li","roomId":7}, kept as it came.
 */
@MessageTag("XST:TestMsg")
public class TestMessage extends MessageContent {
    private final String content;

    public TestMessage(byte[] data) {
        // Malformed UTF-8 bytes are replaced with the replacement character rather than rejected.
        content = new String(data, StandardCharsets.UTF_8);
    }

    public String getContent() {
        return content;
    }
}
