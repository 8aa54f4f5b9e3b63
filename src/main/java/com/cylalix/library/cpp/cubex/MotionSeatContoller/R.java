package com.cylalix.library.cpp.cubex.MotionSeatContoller;

public final class R {
    public static final class layout {
        public static final int activity_main = 2131361819;

        public static final int device_element = 2131361836;

        public static final int device_list = 2131361837;
    }

    public static final class mipmap {
        public static final int ic_launcher_cubex = 2131427328;
    }

    public static final class string {
        public static final int lib_name = 2131492901;
    }

    public static final class id {
        public static final int internal = 2131230824;
        public static final int period = 2131230857;
        public static final int paired = 2131230851;
        public static final int about = 2131230726;
        public static final int clearBtn = 2131230775;
        public static final int enumAllPortsBtn = 2131230801;
        public static final int openOrClosePortsBtn = 2131230849;
        public static final int selectedPort = 2131230897;
        public static final int receiveTextClearBtn = 2131230868;
        public static final int receiveCount = 2131230863;
        public static final int receiveClear = 2131230862;
        public static final int receiveData = 2131230865;
        public static final int receviceRate = 2131230869;
        public static final int receiveFormat = 2131230866;
        public static final int sendBtn = 2131230899;
        public static final int sendCount = 2131230900;
        public static final int sendData = 2131230902;
        public static final int sendTextClearBtn = 2131230904;
        public static final int sendFormat = 2131230903;
        public static final int new_devices = 2131230843;
        public static final int empty = 2131230796;
        public static final int scroll = 2131230881;
        public static final int name = 2131230840;
        public static final int address = 2131230748;
        public static final int btn_cancel = 2131230758;
        public static final int title_devices = 2131230938;
        public static final int sendCountText = 2131230901;
        public static final int receiveCountText = 2131230864;
        public static final int receiveRateText = 2131230867;
        public static final int reveiveTital = 2131230870;
        public static final int selectedPortLayout = 2131230898;
        public static final int sendTital = 2131230905;
        public static final int rssi = 2131230874;
    }
}
