/*
 * Lists the date display formats with codes 1, 2, 4 and 8 and maps a stored code back to its
 * constant. Custom marks that a custom format string is used.
 */
package veltefen.common.enums;

/**
 * 日期显示格式
 */
public enum DateTimeFormat {
    /**
     * 长日期
     */
    Long(1),
    /**
     * 短日期
     */
    Short(2),
    /**
     * 时间
     */
    Time(4),
    /**
     * 自定义格式字符串
     */
    Custom(8);

    public int Int;

    DateTimeFormat(int i) {
        this.Int = i;
    }

    public static DateTimeFormat Set(int i) {
        DateTimeFormat t;
        switch (i) {
            case 1:
                t = Long;
                break;
            case 2:
                t = Short;
                break;
            case 4:
                t = Time;
                break;
            case 8:
                t = Custom;
                break;
            // Long and Short above are the constants, shadowing the java.lang types. Any other
            // code gives null.
            default:
                t = null;
                break;
        }
        return t;
    }
}
