/*
 * Names the grid and chart styles for BI output with codes 0 to 3, plus 99 for the custom kind,
 * and Set maps a stored code back to its constant.
 */
package veltefen.common.enums;

/**
 * BI类型
 */
public enum BIType {
    /**
     * 表格
     */
    Grid(0),
    /**
     * 线图
     */
    Line(1),
    /**
     * 柱图
     */
    Column(2),
    /**
     * 柱线图
     */
    LineColumn(3),
    /**
     * 自定义，自写运行、数据库类型
     */
    Custom(99);
    public int Int;

    BIType(int i) {
        this.Int = i;
    }

    public static BIType Set(int i) {
        BIType t;
        switch (i) {
            case 0:
                t = Grid;
                break;
            case 1:
                t = Line;
                break;
            case 2:
                t = Column;
                break;
            case 3:
                t = LineColumn;
                break;
            case 99:
                t = Custom;
                break;
            // Codes 4 to 98 and any other undefined value give null.
            default:
                t = null;
                break;
        }
        return t;
    }
}
