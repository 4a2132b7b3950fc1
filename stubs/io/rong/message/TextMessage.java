// Stand-in for the IM client's TextMessage (object name RC:TxtMsg), decoded from
// {"content":"...","extra":"..."}.
package io.rong.message;

import com.google.gson.Gson;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;

@MessageTag("RC:TxtMsg")
public class TextMessage extends MessageContent {
    private String content;
    private String extra;

    private TextMessage() {
    }

    /**
     * Only content and extra are read; the SDK also decodes sender user info and more.
     */
    public TextMessage(byte[] data) {
        TextMessage decoded = new Gson().fromJson(new String(data, StandardCharsets.UTF_8), TextMessage.class);
        content = decoded.content;
        extra = decoded.extra;
    }

    @Override
    public String toString() {
        return "TextMessage{content='" + content + "', extra='" + extra + "'}";
    }
}
