package com.example.studyplanner;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int forest_bottom_leaves = 0x7f060002;
        public static int forest_card_seedling = 0x7f060003;
        public static int forest_fern_corner_v2 = 0x7f060004;
        public static int forest_paper_light = 0x7f060005;
        public static int forest_vines = 0x7f060006;
        public static int ic_launcher_foreground = 0x7f06002a;
        public static int sujian_paper_texture = 0x7f060038;
        public static int widget_background_dark = 0x7f060039;
        public static int widget_background_light = 0x7f06003a;
        public static int widget_circle_dark = 0x7f06003b;
        public static int widget_circle_light = 0x7f06003c;
        public static int widget_preview = 0x7f06003d;
        public static int zhiyu_felt_bg = 0x7f06003e;
        public static int zhiyu_felt_blue = 0x7f06003f;
        public static int zhiyu_felt_card_ivory = 0x7f060040;
        public static int zhiyu_felt_green = 0x7f060041;
        public static int zhiyu_felt_red = 0x7f060042;
        public static int zhiyu_felt_yellow = 0x7f060043;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f110001;
        public static int backup_rules = 0x7f110000;
        public static int study_tasks_widget = 0x7f110002;
    }

    public static final class style {
        private style() {}
        public static int Theme_StudyPlanner = 0x7f0f0029;
    }

    public static final class dimen {
        private dimen() {}
        public static int widget_corner_radius = 0x7f050019;
    }

    public static final class font {
        private font() {}
        public static int simli = 0x7f070000;
    }

    public static final class layout {
        private layout() {}
        public static int widget_initial = 0x7f0b0492;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e0003;
        public static int widget_name = 0x7f0e0069;
        public static int widget_description = 0x7f0e0066;
        public static int widget_initial_title = 0x7f0e0068;
        public static int widget_initial_message = 0x7f0e0067;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f04002c;
    }
}
