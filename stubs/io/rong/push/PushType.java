// Stand-in for the push SDK's PushType: the vendors that the app's PushConfig names.
package io.rong.push;

public enum PushType {
    /**
     * The SDK's PushType lists further vendors, such as MEIZU.
     */
    HUAWEI, XIAOMI, VIVO, OPPO
}
