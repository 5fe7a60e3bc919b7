/*
 * Lists the UI control kinds with codes 1 through 1024, each a separate bit, and Set converts a
 * stored code back to its constant. The codes double from one constant to the next, so a new kind
 * would take 2048. Set's switch must gain a matching case, or that code will map to null.
 */
package veltefen.common.enums;

/**
 * 控件类型
 */
public enum ControlType {
    /**
     * 标签
     */
    Label(1),
    /**
     * 文本框
     */
    TextBox(2),
    /**
     * 按钮
     */
    Button(4),
    /**
     * 列表框
     */
    ListBox(8),
    /**
     * 组合框
     */
    ComboBox(16),
    /**
     * 日期选择、时间选择
     */
    DateTimePicker(32),
    /**
     * 复选框
     */
    CheckBox(64),
    /**
     * 数值及数值增减框
     */
    NumericUpDown(128),
    /**
     * Panel或GroupBox，无权限控制
     */
    GroupBox(256),
    /**
     * 多列表框
     */
    ListView(512),
    /**
     * 超级框，没有数据源
     */
    RichText(1024);

    /**
     * Code passed to the constructor. Set reads the same values in its cases, so the two must be
     * kept in step.
     */
    public int Int;

    ControlType(int i) {
        this.Int = i;
    }

    public static ControlType Set(int i) {
        ControlType t;
        switch (i) {
            case 1:
                t = ControlType.Label;
                break;
            case 2:
                t = ControlType.TextBox;
                break;
            case 4:
                t = ControlType.Button;
                break;
            case 8:
                t = ControlType.ListBox;
                break;
            case 16:
                t = ControlType.ComboBox;
                break;
            case 32:
                t = ControlType.DateTimePicker;
                break;
            case 64:
                t = ControlType.CheckBox;
                break;
            case 128:
                t = ControlType.NumericUpDown;
                break;
            case 256:
                t = ControlType.GroupBox;
                break;
            case 512:
                t = ControlType.ListView;
                break;
            case 1024:
                t = ControlType.RichText;
                break;
            default:
                // Codes that match no single constant, including combined masks like 3, give null.
                t = null;
                break;
        }
        return t;
    }
}
