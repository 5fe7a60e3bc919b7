/*
 * Names the channels for contacting a member (phone, text message, WeChat) with codes 1, 2 and 4,
 * and Set converts a code back to its constant.
 */
package veltefen.common.enums;

/**
 * 联系会员的类型
 */
public enum CallType {
    /**
     * 电话
     */
    Call(1),
    /**
     * 短信
     */
    Msg(2),
    /**
     * 微信
     */
    Wx(4);

    public int Int;

    CallType(int i) {
        this.Int = i;
    }

    public static CallType Set(int i) {
        CallType t;
        switch (i) {
            case 1:
                t = CallType.Call;
                break;
            case 2:
                t = CallType.Msg;
                break;
            case 4:
                t = CallType.Wx;
                break;
            // Any other code, including 3, returns null.
            default:
                t = null;
                break;
        }
        return t;
    }
}
