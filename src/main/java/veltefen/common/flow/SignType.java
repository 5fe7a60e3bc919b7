/*
 * Signature usage levels with consecutive codes from 0 to 2.
 */
package veltefen.common.flow;

// 签章使用类型
public enum SignType {
    // 未使用
    Disabled(0),

    // 启用盖章
    Enabled(1),

    // 必须盖章
    Must(2);

    public int Int;

    SignType(int value) {
        Int = value;
    }

    /**
     * Any other stored code gives null, and FlowNode keeps that null as its SignType_2.
     */
    public static SignType Set(int value) {
        switch (value) {
            case 0:
                return Disabled;
            case 1:
                return Enabled;
            case 2:
                return Must;
            default:
                return null;
        }
    }
}
