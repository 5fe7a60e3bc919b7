/*
 * Lists the operations a user can perform, each tied to a distinct single-bit code, and converts
 * between constant, integer code and Chinese display label. Set turns a stored code back into its
 * constant, and GetText turns a constant into the label shown to users. Both switches use the same
 * codes as the constructor arguments, so a new constant needs a case in each.
 */
package veltefen.common.enums;

/**
 * 动作类别
 */
public enum ActionType {
    /**
     * 查询
     */
    Search(0x1),
    /**
     * 添加
     */
    Insert(0x8),
    /**
     * 修改
     */
    Update(0x10),
    /**
     * 删除
     */
    Delete(0x20),
    /**
     * 提交
     */
    Submit(0x40),
    /**
     * 撤销提交
     */
    Unsubmit(0x80),
    /**
     * 还原
     */
    Revert(0x100),
    /**
     * 导出
     */
    Export(0x200),
    /**
     * 冲账
     */
    ImpAnti(0x400);
    public int Int;

    ActionType(int i) {
        this.Int = i;
    }

    /**
     * Only exact single codes match. A combined value such as 0x18 (Insert plus Update), or the
     * unused bits 0x2 and 0x4, falls to the default and returns null.
     */
    public static ActionType Set(int i) {
        ActionType t;
        switch (i) {
            case 0x1:
                t = ActionType.Search;
                break;
            case 0x8:
                t = ActionType.Insert;
                break;
            case 0x10:
                t = ActionType.Update;
                break;
            case 0x20:
                t = ActionType.Delete;
                break;
            case 0x40:
                t = ActionType.Submit;
                break;
            case 0x80:
                t = ActionType.Unsubmit;
                break;
            case 0x100:
                t = ActionType.Revert;
                break;
            case 0x200:
                t = ActionType.Export;
                break;
            case 0x400:
                t = ActionType.ImpAnti;
                break;
            default:
                t = null;
                break;
        }
        return t;
    }

    /**
     * Switches on the code rather than the constant, so a null argument throws
     * NullPointerException when Int is read. The empty-string start value is returned only if a
     * code matches no case.
     */
    public static String GetText(ActionType act) {
        String ss = "";
        switch (act.Int) {
            case 0x1:
                ss = "查询";
                break;
            case 0x8:
                ss = "添加";
                break;
            case 0x10:
                ss = "修改";
                break;
            case 0x20:
                ss = "删除";
                break;
            case 0x40:
                ss = "提交";
                break;
            case 0x80:
                ss = "撤销提交";
                break;
            case 0x100:
                ss = "还原";
                break;
            case 0x200:
                ss = "导出";
                break;
            case 0x400:
                ss = "冲账";
                break;
        }
        return ss;
    }
}
