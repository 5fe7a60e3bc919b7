/*
 * Names the SQL join kinds left, right, inner and full with codes 1, 2, 4 and 8, and Set converts
 * a stored code back to the constant.
 */
package veltefen.common.enums;

/**
 * 关系类别
 */
public enum JoinType {
    /**
     * 左连接
     */
    LEFT_JOIN(1),
    /**
     * 右连接
     */
    RIGHT_JOIN(2),
    /**
     * 内链接
     */
    INNER_JOIN(4),
    /**
     * 全连接
     */
    FULL_JOIN(8);

    public int Int;

    JoinType(int i) {
        this.Int = i;
    }

    public static JoinType Set(int i) {
        JoinType t;
        switch (i) {
            case 1:
                t = JoinType.LEFT_JOIN;
                break;
            case 2:
                t = JoinType.RIGHT_JOIN;
                break;
            case 4:
                t = JoinType.INNER_JOIN;
                break;
            case 8:
                t = JoinType.FULL_JOIN;
                break;
            // Other codes, such as 0 or 3, return null.
            default:
                t = null;
                break;
        }
        return t;
    }
}
