/*
 * Signature viewing modes with power-of-two codes, decoded from stored integers by Set.
 */
package veltefen.common.flow;

//签章查看模式
public enum SignDispType {
    // 查看所有签章
    DispAll(1),

    // 查看自已签章
    DispSelf(2),

    // 查看节点签章
    DispNode(4);

    public int Int;

    SignDispType(int value) {
        Int = value;
    }

    /**
     * Codes other than 1, 2 or 4 give null, so combined masks are not decoded.
     */
    public static SignDispType Set(int value) {
        switch (value) {
            case 1:
                return DispAll;
            case 2:
                return DispSelf;
            case 4:
                return DispNode;
            default:
                return null;
        }
    }
}
