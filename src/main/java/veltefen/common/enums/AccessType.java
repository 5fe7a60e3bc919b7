/*
 * Maps the four access levels to integer codes 0 to 3 and back. Set is the inverse of the Int
 * field, so AccessType.Set(t.Int) returns t for each constant.
 */
package veltefen.common.enums;

/**
 * 访问类型
 */
public enum AccessType {
    /**
     * 隐藏
     */
    Hidden(0),
    /**
     * 可见
     */
    Visible(1),
    /**
     * 可修改
     */
    CanEdit(2),
    /**
     * 始终级
     */
    Always(3);

    public int Int;

    AccessType(int i) {
        this.Int = i;
    }

    public static AccessType Set(int i) {
        AccessType t;
        switch (i) {
            case 0:
                t = AccessType.Hidden;
                break;
            case 1:
                t = AccessType.Visible;
                break;
            case 2:
                t = AccessType.CanEdit;
                break;
            case 3:
                t = AccessType.Always;
                break;
            default:
                // Any code outside 0 to 3, such as -1 or 4, yields null, so callers must check the
                // result before using it.
                t = null;
                break;
        }
        return t;
    }
}
