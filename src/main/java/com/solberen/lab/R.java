package com.solberen.lab;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int background;
        public static int btn_send_background;
        public static int btn_send_color;
        public static int btn_send_disable;
        public static int btn_send_down;
        public static int btn_send_normal;
        public static int button_plus_background;
        public static int button_plus_down;
        public static int button_plus_normal;
        public static int notification_icon;

        static {
            background = 0x7F060001;
            btn_send_background = 0x7F060003;
            btn_send_color = 0x7F060004;
            btn_send_disable = 0x7F060005;
            btn_send_down = 0x7F060006;
            btn_send_normal = 0x7F060007;
            button_plus_background = 0x7F060008;
            button_plus_down = 0x7F060009;
            button_plus_normal = 0x7F06000A;
            notification_icon = 0x7F060029;
        }
    }

    public static final class id {
        private id() {}

        public static int inputCon;
        public static int inputText;
        public static int kButtonPlus;
        public static int kChatBarRightCon;
        public static int kInputText;
        public static int kMainContainer;
        public static int kSendButton;
        public static int mainContainer;
        public static int mainTest;
        public static int thirdBtnBack;
        public static int thirdBtnPush;

        static {
            inputCon = 0x7F070034;
            inputText = 0x7F070035;
            kButtonPlus = 0x7F070037;
            kChatBarRightCon = 0x7F070038;
            kInputText = 0x7F070039;
            kMainContainer = 0x7F07003A;
            kSendButton = 0x7F07003B;
            mainContainer = 0x7F07003F;
            mainTest = 0x7F070040;
            thirdBtnBack = 0x7F070059;
            thirdBtnPush = 0x7F07005A;
        }
    }

    public static final class layout {
        private layout() {}

        public static int chatbar;
        public static int input;
        public static int main;
        public static int thirdactivity;

        static {
            chatbar = 0x7F090000;
            input = 0x7F090002;
            main = 0x7F090003;
            thirdactivity = 0x7F09000A;
        }
    }

    public static final class string {
        private string() {}

        public static int app_name;

        static {
            app_name = 0x7F0D003F;
        }
    }
}
