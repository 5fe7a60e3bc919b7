/*
 * Lists the ways a column's value is produced, each with its own power-of-two code from 1 to 1024.
 * These include picking, typing, choosing a parent document or number, sub-items, copying, enums,
 * custom rules and filters. Set maps a stored code back to its constant.
 */
package veltefen.common.enums;

/**
 * 列生成规则类别
 */
public enum InputType {
    /**
     * 直接选客户
     */
    Null(1),
    /**
     * 直接输入
     */
    Input(2),
    /**
     * 选父单
     */
    ForeignKey(4),
    /**
     * 选单号
     */
    DocNo(8),
    /**
     * 选下级子项
     */
    SubItem(16),
    /**
     * 状态统计类
     */
    Status(32),
    /**
     * 选择其它的值
     */
    Others(64),
    /**
     * 复制列，为其它如末级类别的值
     */
    Copy(128),
    /**
     * 枚举
     */
    Enum(256),
    /**
     * 自定义规则生成
     */
    Custom(512),
    /**
     * 数据过滤，可下面的条件限制
     */
    Filter(1024);

    public int Int;

    InputType(int i) {
        this.Int = i;
    }

    public static InputType Set(int i) {
        InputType t;
        switch (i) {
            case 1:
                // Null here is the constant with code 1, not the null literal, so Set(1) returns a
                // non-null value.
                t = Null;
                break;
            case 2:
                t = Input;
                break;
            case 4:
                t = ForeignKey;
                break;
            case 8:
                t = DocNo;
                break;
            case 16:
                t = SubItem;
                break;
            case 32:
                t = Status;
                break;
            case 64:
                t = Others;
                break;
            case 128:
                t = Copy;
                break;
            case 256:
                t = Enum;
                break;
            case 512:
                t = Custom;
                break;
            case 1024:
                t = Filter;
                break;

            // Any other code, including 0 or a combination like 6, returns null.
            default:
                t = null;
                break;
        }
        return t;
    }
}
