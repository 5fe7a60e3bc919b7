/*
 * Defines single-bit flags for how a list column is shown and printed, from 0x2 to 0x8000 with
 * several bits unused, and Set maps one code back to its constant. Set's cases are written in
 * decimal while the constants use hexadecimal, so 0x800 matches case 2048 and 0x4000 matches case
 * 16384.
 */
package veltefen.common.enums;

/**
 * 列表显示类别
 */
public enum ShowType {
    /**
     * 是否显示为总结，为多单号对应后只显示一个
     */
    Summary(0x2),
    /**
     * 是否允许换行
     */
    WrapText(0x40),
    /**
     * 在打印报表时是否显示
     */
    Print(0x80),
    /**
     * 下级数据表中报表列
     */
    BusPrint(0x100),
    /**
     * 数据表是哪种类型矩阵式
     */
    Matrix(0x200),
    /**
     * 大量数据的显示，即不需要延时即显示
     */
    Mass(0x400),
    /**
     * 是否不允许排序
     */
    NoSort(0x800),
    /**
     * 制控码默认字段
     */
    MasterCode(0x1000),
    /**
     * 是否显示行号
     */
    MultiIndex(0x4000),
    /**
     * 已合并，Set不返回此项
     */
    ComboAll(0x8000);

    public int Int;

    ShowType(int i) {
        this.Int = i;
    }

    public static ShowType Set(int i) {
        ShowType t;
        switch (i) {
            case 2:
                t = Summary;
                break;
            case 64:
                t = WrapText;
                break;
            case 128:
                t = Print;
                break;
            case 256:
                t = BusPrint;
                break;
            case 512:
                t = Matrix;
                break;
            case 1024:
                t = Mass;
                break;
            case 2048:
                t = NoSort;
                break;
            case 4096:
                t = MasterCode;
                break;
            case 16384:
                t = MultiIndex;
                break;
            // ComboAll's code 0x8000 (32768) has no case, so it returns null like any unmatched or
            // combined code, for example 0x82 for Summary plus Print.
            default:
                t = null;
                break;
        }
        return t;
    }
}
