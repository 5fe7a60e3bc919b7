/*
 * Names the value kinds a column can hold, each with a power-of-two code from 1 to 64, and Set
 * turns a stored code back into its constant.
 */
package veltefen.common.enums;

/**
 * 数据类型
 */
public enum DataType {
    /**
     * 字符
     */
    String(1),
    /**
     * 小数
     */
    Decimal(2),
    /**
     * 日期和时间
     */
    DateTime(4),
    /**
     * 是否
     */
    Boolean(8),
    /**
     * Guid
     */
    Guid(16),
    /**
     * 状态统计类
     */
    Status(32),
    /**
     * 超级链接
     */
    HyperLink(64);

    public int Int;

    DataType(int i) {
        this.Int = i;
    }

    /**
     * Inside the enum, the bare names String and Boolean in the case bodies resolve to the
     * constants, not the java.lang types, because a variable is preferred over a type name in an
     * expression.
     */
    public static DataType Set(int i) {
        DataType t;
        switch (i) {
            case 1:
                t = String;
                break;
            case 2:
                t = Decimal;
                break;
            case 4:
                t = DateTime;
                break;
            case 8:
                t = Boolean;
                break;
            case 16:
                t = Guid;
                break;
            case 32:
                t = Status;
                break;
            case 64:
                t = HyperLink;
                break;
            // Unmatched codes return null.
            default:
                t = null;
                break;
        }
        return t;
    }
}
