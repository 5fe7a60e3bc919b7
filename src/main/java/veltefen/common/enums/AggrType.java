/*
 * Names the aggregate functions (sum, count, average, maximum, minimum) with power-of-two codes
 * and maps a stored code back to its constant.
 */
package veltefen.common.enums;

/**
 * 聚合类别
 */
public enum AggrType {
    /**
     * 合计
     */
    DCSum(1),
    /**
     * 总数
     */
    DCCount(2),
    /**
     * 平均
     */
    DCAvg(4),
    /**
     * 最大
     */
    DCMax(8),
    /**
     * 最小
     */
    DCMin(16);

    public int Int;

    AggrType(int i) {
        this.Int = i;
    }

    public static AggrType Set(int i) {
        AggrType t;
        switch (i) {
            case 1:
                t = AggrType.DCSum;
                break;
            case 2:
                t = AggrType.DCCount;
                break;
            case 4:
                t = AggrType.DCAvg;
                break;
            case 8:
                t = AggrType.DCMax;
                break;
            case 16:
                t = AggrType.DCMin;
                break;
            default:
                // Unknown codes, including 0 and combinations like 3, fall back to DCSum instead
                // of null, so Set never returns null.
                t = AggrType.DCSum;
                break;
        }
        return t;
    }
}
