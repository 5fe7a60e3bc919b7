/*
 * Back-navigation targets for a flow node. Each constant carries a power-of-two code, so
 * FlowNode.ContainBack can test a constant with a bitwise AND.
 */
package veltefen.common.flow;

public enum BackType {
    Prevs(1), First(2), Every(4);

    public int Int;

    BackType(int value) {
        Int = value;
    }

    /**
     * Turns a stored code into its constant. Any value other than 1, 2 or 4, including a sum such
     * as 3, gives null.
     */
    public static BackType Set(int value) {
        switch (value) {
            case 1:
                return Prevs;
            case 2:
                return First;
            case 4:
                return Every;
            default:
                return null;
        }
    }

    /**
     * Returns the Chinese display label for the previous node, the initiating node or any node.
     */
    public static String GetString(BackType type) {
        switch (type) {
            case Prevs:
                return "上一节点";
            case First:
                return "发起节点";
            case Every:
                return "任意节点";
            default:
                return "";
        }
    }
}
