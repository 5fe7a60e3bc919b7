/*
 * Defines single-bit flags for edit and display permissions and related column options, from 0x1
 * to 0x40000 with 0x80 left unused. There is no Set method. Because the bits are distinct, several
 * flags can share one integer and be tested with a bitwise AND; for example, mask & Unique.Int is
 * nonzero exactly when bit 0x200 is set.
 */
package veltefen.common.enums;

/**
 * 权限类型
 */
public enum PermisType {
    /**
     * 在明细单添加至少需要权限根
     */
    InsertDisp(0x1),
    /**
     * 在明细单添加至少需要系统根
     */
    InsertEdit(0x2),
    /**
     * 在明细单修改显示至少需要权限根
     */
    ModifyDisp(0x4),
    /**
     * 在明细单修改可修改至少需要系统根
     */
    ModifyEdit(0x8),
    /**
     * 在列表单维护至少需要权限根
     */
    ListDisp(0x10),
    /**
     * 在列表单可修改至少需要系统根
     */
    ListEdit(0x20),
    /**
     * 在查询单查询至少需要权限根
     */
    SearchDisp(0x40),
    /**
     * 自动回车末级状态
     */
    LineEnd(0x100),
    /**
     * 是否进行唯一性检查
     */
    Unique(0x200),
    /**
     * 初始矩阵式时保留列，如日期
     */
    LineBeg(0x400),
    /**
     * 输入时首字母缩写
     */
    Letter(0x800),
    /**
     * 列表重复性相同内容将合并行号
     */
    MergSame(0x1000),
    /**
     * 是否超级链接，超级链接打开关联内容，否则缓存中的内容
     */
    HyperLink(0x2000),
    /**
     * 是否冻结左侧列
     */
    FrozenCols(0x4000),
    /**
     * 新单是单据默认可修改，否是只能看
     */
    DefEdit(0x8000),
    /**
     * 单据历史信息中的最后一条
     */
    DefLast(0x10000),
    /**
     * 不导出
     */
    NoExport(0x20000),
    /**
     * 此选择为主键，如果有其它列必为其子项
     */
    ListMi(0x40000);

    /**
     * Bit value of the flag. It is the only link between a constant and its integer form here,
     * since no reverse lookup exists.
     */
    public int Int;

    PermisType(int i) {
        this.Int = i;
    }
}
