package veltefen.common.enums;

/**
 * 排序类型
 */
public enum SortType {
    /**
     * 不排序
     */
    None,
    /**
     * 升序排列
     */
    Ascending,
    /**
     * 降序排列
     */
    Descending
}
