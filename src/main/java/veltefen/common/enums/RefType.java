/*
 * Names the actions taken on a referencing row (no action, cascade, set null) with codes 1, 2 and
 * 4, and Set maps a code back to its constant.
 */
package veltefen.common.enums;

/**
 * 引用的动作类别
 */
public enum RefType {
    /**
     * 不操作
     */
    Noaction(1),
    /**
     * 级联
     */
    Cascade(2),
    /**
     * 置为空
     */
    Setnull(4);
    public int Int;

    RefType(int i) {
        this.Int = i;
    }

    public static RefType Set(int i) {
        RefType t;
        switch (i) {
            case 0x1:
                t = RefType.Noaction;
                break;
            case 0x2:
                t = RefType.Cascade;
                break;
            case 0x4:
                t = RefType.Setnull;
                break;
            // Any other code returns null.
            default:
                t = null;
                break;
        }
        return t;
    }
}
