// Stand-in for the push SDK's PushConfig: which vendors' push is enabled.
package io.rong.push.pushconfig;

import io.rong.push.PushType;

import java.util.EnumSet;
import java.util.Set;

public class PushConfig {
    private final Set<PushType> enabledPushTypes;

    private PushConfig(Set<PushType> enabledPushTypes) {
        this.enabledPushTypes = enabledPushTypes;
    }

    public static class Builder {
        private final Set<PushType> enabled = EnumSet.noneOf(PushType.class);

        public Builder enableHWPush(boolean enable) {
            return enable(PushType.HUAWEI, enable);
        }

        public Builder enableVivoPush(boolean enable) {
            return enable(PushType.VIVO, enable);
        }

        /**
         * appId and appKey are ignored, as is OPPO's pair below; the SDK passes them to the
         * vendor's push service.
         */
        public Builder enableMiPush(String appId, String appKey) {
            return enable(PushType.XIAOMI, true);
        }

        public Builder enableOppoPush(String appKey, String appSecret) {
            return enable(PushType.OPPO, true);
        }

        private Builder enable(PushType type, boolean enable) {
            if (enable) {
                enabled.add(type);
            }
            return this;
        }

        public PushConfig build() {
            return new PushConfig(EnumSet.copyOf(enabled));
        }
    }
}
