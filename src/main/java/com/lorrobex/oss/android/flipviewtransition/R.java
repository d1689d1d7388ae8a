package com.lorrobex.oss.android.flipviewtransition;

public final class R {

    public static final class drawable {
        public static final int grid = 2130837673;
        public static final int icon = 2130837679;
        public static final int larrypage = 2130837694;
        public static final int larrypage_bio = 2130837695;
    }

    public static final class id {
        public static final int imageView1 = 2131492946;
        public static final int imageView2 = 2131492947;
        public static final int viewFlipper = 2131492945;
    }

    public static final class layout {
        public static final int main = 2130903050;
    }

    public static final class string {
        public static final int app_name = 2131165222;
        public static final int hello = 2131165275;
    }
}
