package com.cytevia.cytevia;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 0x7f020000;
    }
    public static final class string {
        public static final int app_name = 0x7f030000;
        public static final int bot0_cloths = 0x7f030001;
        public static final int bot1_cloths = 0x7f030002;
        public static final int bot2_cloths = 0x7f030003;
        public static final int bot_misc = 0x7f030004;
        public static final int bot_names = 0x7f030005;
        public static final int bot_neg = 0x7f030006;
        public static final int bot_pos = 0x7f030007;
        public static final int dead_heat = 0x7f030008;
        public static final int end_game_0 = 0x7f030009;
        public static final int i_first = 0x7f03000a;
        public static final int idle_text = 0x7f03000b;
        public static final int main_menu_btn0 = 0x7f03000c;
        public static final int main_menu_btn1 = 0x7f03000d;
        public static final int main_menu_btn2 = 0x7f03000e;
        public static final int main_menu_btn3 = 0x7f03000f;
        public static final int menu_title = 0x7f030010;
        public static final int no_undress = 0x7f030011;
        public static final int no_undress_dop = 0x7f030012;
        public static final int you_first = 0x7f030013;
    }
    public static final class attr {
    }
}
