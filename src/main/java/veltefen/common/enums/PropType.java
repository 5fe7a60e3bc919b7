/*
 * Defines single-bit flags from 0x1 to 0x2000 for column display and processing properties, such
 * as horizontal layout, label colon, required input and skipping foreign-key checks. With no Set
 * method, the Int values are the only conversion. Because the bits are distinct, several
 * properties can be ORed into one integer; for example, Required.Int | LabelShow.Int equals 0x24.
 */
package veltefen.common.enums;

/**
 * 列属性类别
 */
public enum PropType {
    /**
     * 是否横向显示
     */
    Horizontal(0x1),
    /**
     * 是否在标签上显示冒号
     */
    LabelColon(0x2),
    /**
     * 是否显示标签
     */
    LabelShow(0x4),
    /**
     * 是否左右两列，父段单据类别中也用此表示分页键 (显示明细段时)，但如果历史类也有此项不分页
     */
    Multi(0x8),
    /**
     * 是否创建临时表并进行合计，否则只是合计
     */
    TmpSql(0x10),
    /**
     * 是否必输字段
     */
    Required(0x20),
    /**
     * 是否总是更新客户端
     */
    ProcAlways(0x40),
    /**
     * 是否存盘前进行检查，需要进行实现
     */
    ProcCheck(0x80),
    /**
     * 是否在程序按确定键或关闭时检查，或只在程序打开时检查并提示当前范围权限
     */
    ProcClose(0x100),
    /**
     * 是否总是由客户端确定更新
     */
    ProcSave(0x200),
    /**
     * 使用后不进行下拉
     */
    NoDrop(0x400),
    /**
     * 是否自动接收的条码枪扫描录入的数据，需要在服务器键实现
     */
    Scan(0x800),
    /**
     * 是否不检查外键约束
     */
    NoForeign(0x1000),
    /**
     * 多对一模糊查询
     */
    ImportKey(0x2000);

    public int Int;

    PropType(int i) {
        this.Int = i;
    }
}
