package com.tellalor.pet;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f010000;
        public static int pet_accent = 0x7f010001;
        public static int pet_accent_dim = 0x7f010002;
        public static int pet_bg = 0x7f010003;
        public static int pet_hint = 0x7f010004;
        public static int pet_hint_bg = 0x7f010005;
        public static int pet_line = 0x7f010006;
        public static int pet_surface = 0x7f010007;
        public static int pet_text = 0x7f010008;
        public static int pet_text_dim = 0x7f010009;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_btn_ghost = 0x7f020000;
        public static int bg_btn_outline = 0x7f020001;
        public static int bg_btn_primary = 0x7f020002;
        public static int bg_card = 0x7f020003;
        public static int bg_chip = 0x7f020004;
        public static int bg_emoji_sheet = 0x7f020005;
        public static int bg_hint = 0x7f020006;
        public static int bg_input = 0x7f020007;
        public static int bg_window = 0x7f020008;
        public static int ic_back = 0x7f020009;
        public static int ic_chat = 0x7f02000a;
        public static int ic_close = 0x7f02000b;
        public static int ic_emoji = 0x7f02000c;
        public static int ic_launcher_foreground = 0x7f02000d;
        public static int ic_list = 0x7f02000e;
        public static int ic_mic = 0x7f02000f;
        public static int ic_notification = 0x7f020010;
        public static int ic_pet = 0x7f020011;
        public static int ic_plus = 0x7f020012;
        public static int ic_send = 0x7f020013;
    }

    public static final class id {
        private id() {}

        public static int autoStartCheck = 0x7f030000;
        public static int bubbleCheck = 0x7f030001;
        public static int chatBack = 0x7f030002;
        public static int chatEmoji = 0x7f030003;
        public static int chatEmpty = 0x7f030004;
        public static int chatInput = 0x7f030005;
        public static int chatList = 0x7f030006;
        public static int chatMic = 0x7f030007;
        public static int chatRun = 0x7f030008;
        public static int chatRunText = 0x7f030009;
        public static int chatSend = 0x7f03000a;
        public static int chatSending = 0x7f03000b;
        public static int chatStop = 0x7f03000c;
        public static int chatTitle = 0x7f03000d;
        public static int chatTyping = 0x7f03000e;
        public static int checkUpdateBtn = 0x7f03000f;
        public static int diagBtn = 0x7f030010;
        public static int displayModeRow = 0x7f030011;
        public static int displayModeValue = 0x7f030012;
        public static int historyBack = 0x7f030013;
        public static int historyCount = 0x7f030014;
        public static int historyEmpty = 0x7f030015;
        public static int historyList = 0x7f030016;
        public static int historyNew = 0x7f030017;
        public static int historyProject = 0x7f030018;
        public static int historyRoot = 0x7f030019;
        public static int historyRow = 0x7f03001a;
        public static int historySessions = 0x7f03001b;
        public static int hostInput = 0x7f03001c;
        public static int itemBubble = 0x7f03001d;
        public static int itemRow = 0x7f03001e;
        public static int itemText = 0x7f03001f;
        public static int launchBtn = 0x7f030020;
        public static int moreArrow = 0x7f030021;
        public static int moreBody = 0x7f030022;
        public static int moreHeader = 0x7f030023;
        public static int msgBubble = 0x7f030024;
        public static int msgRow = 0x7f030025;
        public static int msgText = 0x7f030026;
        public static int outfitSpinner = 0x7f030027;
        public static int permBox = 0x7f030028;
        public static int permBtn = 0x7f030029;
        public static int permMic = 0x7f03002a;
        public static int permOverlay = 0x7f03002b;
        public static int petRoot = 0x7f03002c;
        public static int pickerBack = 0x7f03002d;
        public static int pickerClose = 0x7f03002e;
        public static int pickerList = 0x7f03002f;
        public static int pickerScrim = 0x7f030030;
        public static int pickerSheet = 0x7f030031;
        public static int pickerTitle = 0x7f030032;
        public static int presetSpinner = 0x7f030033;
        public static int projectEmpty = 0x7f030034;
        public static int projectEmptyText = 0x7f030035;
        public static int projectList = 0x7f030036;
        public static int projectName = 0x7f030037;
        public static int projectPath = 0x7f030038;
        public static int projectRetry = 0x7f030039;
        public static int projectsBack = 0x7f03003a;
        public static int projectsRow = 0x7f03003b;
        public static int projectsTitle = 0x7f03003c;
        public static int report = 0x7f03003d;
        public static int rootScroll = 0x7f03003e;
        public static int saveBtn = 0x7f03003f;
        public static int scanAgainBtn = 0x7f030040;
        public static int scanBtn = 0x7f030041;
        public static int sessionList = 0x7f030042;
        public static int sessionName = 0x7f030043;
        public static int sessionRunning = 0x7f030044;
        public static int sessionTime = 0x7f030045;
        public static int sessionsBack = 0x7f030046;
        public static int sessionsEmpty = 0x7f030047;
        public static int sessionsEmptyText = 0x7f030048;
        public static int sessionsRetry = 0x7f030049;
        public static int sessionsTitle = 0x7f03004a;
        public static int settingsArrow = 0x7f03004b;
        public static int settingsBody = 0x7f03004c;
        public static int settingsHeader = 0x7f03004d;
        public static int spriteSpinner = 0x7f03004e;
        public static int statusDot = 0x7f03004f;
        public static int statusHost = 0x7f030050;
        public static int statusProject = 0x7f030051;
        public static int statusTitle = 0x7f030052;
        public static int stopBtn = 0x7f030053;
        public static int updateRow = 0x7f030054;
        public static int updateRowText = 0x7f030055;
        public static int updateState = 0x7f030056;
        public static int wakeCheck = 0x7f030057;
        public static int wakeHint = 0x7f030058;
        public static int wakeNameInput = 0x7f030059;
        public static int web = 0x7f03005a;
    }

    public static final class layout {
        private layout() {}

        public static int activity_history = 0x7f040000;
        public static int activity_main = 0x7f040001;
        public static int activity_projects = 0x7f040002;
        public static int activity_session = 0x7f040003;
        public static int activity_sessions = 0x7f040004;
        public static int item_history = 0x7f040005;
        public static int item_message = 0x7f040006;
        public static int item_project = 0x7f040007;
        public static int item_session = 0x7f040008;
        public static int overlay_pet = 0x7f040009;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f050000;
        public static int ic_launcher_round = 0x7f050001;
    }

    public static final class raw {
        private raw() {}

        public static int pet_ca = 0x7f060000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f070000;
        public static int notif_channel_name = 0x7f070001;
        public static int notif_text = 0x7f070002;
        public static int notif_title = 0x7f070003;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f080000;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f090000;
    }
}
