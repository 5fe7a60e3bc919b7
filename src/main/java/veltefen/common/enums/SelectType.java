/*
 * Lists the kinds of selection list a column can use, each with a power-of-two code from 1 to 32,
 * and Set maps a stored code back to its constant.
 */
package veltefen.common.enums;

/**
 * 选单类别
 */
public enum SelectType {
    /**
     * 空
     */
    Null(1),
    /**
     * 级联
     */
    Cascade(2),
    /**
     * 显示过滤
     */
    DispFilter(4),
    /**
     * 下级子项
     */
    SubItem(8),
    /**
     * 从表明细子项，直接select必须为空
     */
    Detail(16),
    /**
     * 当前系统所有颜色的选择
     */
    SysColor(32);

    public int Int;

    SelectType(int i) {
        this.Int = i;
    }

    public static SelectType Set(int i) {
        SelectType t;
        switch (i) {
            case 1:
                // Null is the constant with code 1, so Set(1) returns SelectType.Null. That
                // constant is distinct from the null literal returned for unknown codes.
                t = SelectType.Null;
                break;
            case 2:
                t = SelectType.Cascade;
                break;
            case 4:
                t = SelectType.DispFilter;
                break;
            case 8:
                t = SelectType.SubItem;
                break;
            case 16:
                t = SelectType.Detail;
                break;
            case 32:
                t = SelectType.SysColor;
                break;
            // Codes outside the six single bits, such as 0 or a combined 3, return null.
            default:
                t = null;
                break;
        }
        return t;
    }
}
