/*
 * Static helpers turn navigation input into device display codes: a maneuver type becomes an icon
 * number, a type becomes a secondary image code, a lane array becomes a fixed 12-slot array, and
 * broadcast text becomes a traffic icon number by keyword matching. The methods share no state and
 * can be called independently and in any order.
 */
package com.pelrovan.hudble.utils;

public class HudDeviceData {

    public static final int LANE_HIDE = 0;//消隐显示
    public static final int LANE_GO_STRAIGHT = 1;//直行
    public static final int LANE_TURN_LEFT = 2;//左转
    public static final int LANE_TURN_RIGHT = 3;//右转
    public static final int LANE_U_TURN = 4;//掉头
    public static final int LANE_BUS = 5;
    public static final int LANE_NO_GO_STRAIGHT = 6;//不可直行
    public static final int LANE_NO_TURN_LEFT = 7;//不可左转
    public static final int LANE_NO_TURN_RIGHT = 8;//不可右转
    public static final int LANE_NO_U_TURN = 9;//不可掉头
    public static final int LANE_MAX = 9;

    /**
     * Unlisted types, for example 7 or 10, match no case and keep -1, so callers must handle -1.
     * Several types share one code: 9, 11, 12, 17, 18, 23 and 27 all return 48, and 2, 21 and 25
     * all return 26.
     */
    public static int gaodeIconToDeviceIcon(int type) {
        //高德图标类型转换为设备图标编号，未知类型返回 -1
        int result = -1;
        switch (type) {
            case 2://左转
                result = 26;
                break;
            case 3://右转
                result = 25;
                break;
            case 4://向左前方行驶
                result = 46;
                break;
            case 5://向右前方行驶
                result = 43;
                break;
            case 6://向左后方行驶
                result = 45;
                break;
            case 8://掉头
                result = 55;
                break;
            case 9://进入环岛
                result = 48;
                break;
            case 11://减速慢行
                result = 48;
                break;
            case 12://靠左行驶
                result = 48;
                break;
            case 13://靠右行驶
                result = 58;
                break;
            case 14://右侧车道合并
                result = 59;
                break;
            case 15://左侧车道合并
                result = 61;
                break;
            case 16://从右方汇入
                result = 60;
                break;
            case 17://从左方汇入
                result = 48;
                break;
            case 18://通过人行横道
                result = 48;
                break;
            case 21://别克 左转
                result = 26;
                break;
            case 22://别克 右转
                result = 43;
                break;
            case 23://别克 左前方
                result = 48;
                break;
            case 24://别克 右前方
                result = 55;
                break;
            case 25://凯迪拉克 左转
                result = 26;
                break;
            case 26://凯迪拉克 右转
                result = 43;
                break;
            case 27://别克 导航结束
                result = 48;
                break;
            case 28://别克 直行
                result = 49;
                break;
        }

        return result;
    }

    /**
     * Unlisted types fall to the default and return 0. Only types 11, 12, 17, 18 and 21 to 28 give
     * a nonzero code: 11 and 17 give 27, 12 and 18 give 38, and 21 to 28 all give 27.
     */
    public static int getViceCustomImgCode(int type) {
        int result = 0;
        switch (type) {
            case 11:
                result = 27;
                break;
            case 12:
                result = 38;
                break;
            case 17:
                result = 27;
                break;
            case 18:
                result = 38;
                break;
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
                result = 27;
                break;
            default:
                result = 0;
                break;
        }
        return result;
    }

    /**
     * The result always has exactly 12 slots, and input index i maps to output index i. Input
     * entries past index 11 are ignored. Slots with no input stay 0, which is distinct from every
     * mapped value. For example, {0, 1, 7} gives {1, 2, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0}. A null
     * array throws NullPointerException at lanes.length.
     */
    public static int[] getLaneData(int[] lanes) {
        /*从左到右，12条车道*/
        int[] lan = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < lan.length; i++) {
            if (i < lanes.length)
                switch (lanes[i]) {
                    case 0:
                        lan[i] = 1;
                        break;
                    case 1:
                        lan[i] = 2;
                        break;
                    case 3:
                        lan[i] = 3;
                        break;
                    case 5:
                        lan[i] = 4;
                        break;
                    case 21:
                        lan[i] = 6;
                        break;
                    case 255:
                        lan[i] = 6;
                        break;
                    default:
                        lan[i] = 6;
                        break;
                }
        }
        return lan;
    }


    /**
     * The checks run in sequence, and each match overwrites result, so the last matching keyword
     * wins. For example, text containing both 车道合并 and 堵 returns 19, not 10. Text that matches no
     * keyword returns -1, and null text throws NullPointerException.
     */
    public static int getTrafficIconWithString(String broadcastText) {
        int result = -1;
        if (broadcastText.contains("车道合并")) {
            result = 10;
        }
        if (broadcastText.contains("急转弯")) {
            result = 11;
        }
        if (broadcastText.contains("道路变窄") || broadcastText.contains("车道变窄")
                || broadcastText.contains("前方车道变窄")) {
            result = 12;
        }
        if (broadcastText.contains("右边变窄") || broadcastText.contains("右侧车道变窄")) {
            result = 13;
        }
        if (broadcastText.contains("左边变窄") || broadcastText.contains("左侧车道变窄")) {
            result = 14;
        }
        // These two checks test 右 or 左 anywhere in the text, so text containing 汇入 together with
        // both characters ends at 16.
        if (broadcastText.contains("右") && broadcastText.contains("汇入")) {
            result = 15;
        }
        if (broadcastText.contains("左") && broadcastText.contains("汇入")) {
            result = 16;
        }
        if (broadcastText.contains("道路施工")) {
            result = 17;
        }
        if (broadcastText.contains("落石")) {
            result = 18;
        }
        if (broadcastText.contains("堵") || broadcastText.contains("塞")) {
            result = 19;
        }
        if (broadcastText.contains("事故多发地") && broadcastText.contains("事故多发")) {
            result = 20;
        }
        // This is the final check, so 下陡坡 overrides every earlier match.
        if (broadcastText.contains("下陡坡")) {
            result = 21;
        }
        return result;
    }
}
