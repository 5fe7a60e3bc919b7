/*
 * Lists reasons for contacting a member, each with a power-of-two code, and Set maps a stored code
 * back to its constant.
 */
package veltefen.common.enums;

/**
 * 联系会员的类型
 */
public enum CallDoc {
    /**
     * 预购
     */
    Retail(1),
    /**
     * 生日
     */
    Birth(2),
    /**
     * 假日
     */
    Holiday(4),
    /**
     * 沉睡
     */
    Sleep(8),
    /**
     * 其它
     */
    Other(16);

    public int Int;

    CallDoc(int i) {
        this.Int = i;
    }

    public static CallDoc Set(int i) {
        CallDoc t;
        switch (i) {
            case 1:
                t = CallDoc.Retail;
                break;
            case 2:
                t = CallDoc.Birth;
                break;
            case 4:
                t = CallDoc.Holiday;
                break;
            case 8:
                t = CallDoc.Sleep;
                break;
            case 16:
                t = CallDoc.Other;
                break;
            // Unmatched codes, such as 0 or a sum like 3, map to Other, so Set never returns null
            // and an unknown reason is treated as Other.
            default:
                t = CallDoc.Other;
                break;
        }
        return t;
    }
}
