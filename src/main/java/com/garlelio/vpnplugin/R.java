package com.garlelio.vpnplugin;

/**
 * 插件自带的 R 类。
 *
 * 字段必须与 res/ 下的资源文件名完全一致。
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_vpn_notification = 2131099842;
        public static int ym_brand_logo = 2131099915;
    }

    public static final class style {
        private style() {}
        public static int YmVpnPermissionTheme = 2131624307;
    }

    public static final class string {
        private string() {}
        public static int vpn_notification_channel = 2131558729;
        public static int vpn_notification_channel_description = 2131558730;
        public static int vpn_notification_title = 2131558738;
        public static int vpn_notification_expired = 2131558736;
        public static int vpn_notification_connected = 2131558731;
        public static int vpn_notification_connecting = 2131558733;
        public static int vpn_notification_reconnecting = 2131558737;
        public static int vpn_notification_disconnect = 2131558735;
        public static int vpn_notification_connected_node = 2131558732;
        public static int vpn_notification_connecting_node = 2131558734;
        public static int vpn_notification_waiting_network = 2131558739;
    }
}
