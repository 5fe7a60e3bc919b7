/*
 * Lists what a content area can display, each with a power-of-two code, and Set maps a stored code
 * back to its constant.
 */
package veltefen.common.enums;

/**
 * 内容类型
 */
public enum ContentType {
    /**
     * 显示自定义内容
     */
    Custom(1),
    /**
     * 显示父段列表或数据
     */
    List(2),
    /**
     * 显示多维数据
     */
    Cube(4),
    /**
     * 显示BI数据
     */
    BI(8);

    public int Int;

    ContentType(int i) {
        this.Int = i;
    }

    public static ContentType Set(int i) {
        ContentType t;
        switch (i) {
            case 1:
                t = ContentType.Custom;
                break;
            case 2:
                t = ContentType.List;
                break;
            case 4:
                t = ContentType.Cube;
                break;
            case 8:
                t = ContentType.BI;
                break;
            // Codes that are not exactly 1, 2, 4 or 8, such as a combined 6, return null.
            default:
                t = null;
                break;
        }
        return t;
    }
}
