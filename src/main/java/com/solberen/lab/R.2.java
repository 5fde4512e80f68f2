package com.solberen.lab;

public final class R {
    public static final class drawable {
		public static final int background = 0x7f020058;
		public static final int btn_send_background = 0x7f020059;
		public static final int btn_send_color = 0x7f02005a;
		public static final int btn_send_disable = 0x7f02005b;
		public static final int btn_send_down = 0x7f02005c;
		public static final int btn_send_normal = 0x7f02005d;
		public static final int button_plus_background = 0x7f02005e;
		public static final int button_plus_down = 0x7f02005f;
		public static final int button_plus_normal = 0x7f020060;
		public static final int notification_icon = 0x7f02009a;
    };
    public static final class layout {
        public static final int chatbar = 0x7f040018;
		public static final int input = 0x7f04001c;
        public static final int main = 0x7f04001d;
		public static final int thirdactivity = 0x7f040025;
    };
    public static final class id {
		public static final int kMainContainer = 0x7f0c0065;
		public static final int kChatBarRightCon = 0x7f0c0066;
		public static final int kSendButton = 0x7f0c0067;
		public static final int kButtonPlus = 0x7f0c0068;
		public static final int kInputText = 0x7f0c0069;
    	public static final int inputText = 0x7f0c0072;
    	public static final int inputCon = 0x7f0c0071;
    	public static final int mainContainer = 0x7f0c0073;
    	public static final int mainTest = 0x7f0c0074;
    	public static final int thirdBtnBack = 0x7f0c0076;
		public static final int thirdBtnPush	 = 0x7f0c0077;
    };
    public static final class string {
		public static final int app_name = 0x7f0d003f;
    }
    
    
}
