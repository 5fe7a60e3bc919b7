/*
 * Gives each pivot-table placement (hidden, column, row, data, page) a power-of-two code and maps
 * a stored code back to its constant.
 */
package veltefen.common.enums;

/**
 * 数据透视表布局
 */
public enum OrientType {
    /**
     * 不在透视表显示
     */
    DCHidden(1),
    /**
     * 在透视表列字段显示
     */
    DCColumn(2),
    /**
     * 在透视表行字段显示
     */
    DCRow(4),
    /**
     * 在透视表数据字段显示
     */
    DCData(8),
    /**
     * 在透视表页显示
     */
    DCPage(16);

    /**
     * The initializer 0 is overwritten by the constructor, so every constant ends up with its
     * declared code.
     */
    public int Int = 0;

    OrientType(int i) {
        this.Int = i;
    }

    public static OrientType Set(int i) {
        OrientType t;
        switch (i) {
            case 1:
                t = OrientType.DCHidden;
                break;
            case 2:
                t = OrientType.DCColumn;
                break;
            case 4:
                t = OrientType.DCRow;
                break;
            case 8:
                t = OrientType.DCData;
                break;
            case 16:
                t = OrientType.DCPage;
                break;
            // Unknown codes fall back to DCHidden, so Set never returns null.
            default:
                t = OrientType.DCHidden;
                break;
        }
        return t;
    }
}
