package info.androidhive.androidcameraapi;

public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin = 2131361792;
    }

    public static final class drawable {
        public static final int ic_launcher = 2130837579;
    }

    public static final class id {
        public static final int action_settings = 2131165512;
        public static final int btnCapturePicture = 2131165285;
        public static final int btnRecordVideo = 2131165286;
        public static final int imgPreview = 2131165287;
    }

    public static final class layout {
        public static final int activity_main = 2130903048;
    }

    public static final class menu {
        public static final int main = 2131492865;
    }

    public static final class string {
        public static final int action_settings = 2131034151;
        public static final int app_name = 2131034150;
        public static final int hello_world = 2131034152;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131296261;
        public static final int AppTheme = 2131296262;
    }
}
