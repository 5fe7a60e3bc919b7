/*
 * Names the audit columns for creator, creation time, modifier, modification time and deletion
 * flag, each with a power-of-two code, and Set maps a code back to its constant.
 */
package veltefen.common.enums;

/**
 * 字段类型
 */
public enum FieldType {
    /**
     * 创建者
     */
    CREATEID(1),
    /**
     * 创建时间
     */
    CREATETIME(2),
    /**
     * 修改者
     */
    MODIFYID(4),
    /**
     * 修改时间
     */
    MODIFYTIME(8),
    /**
     * 是否被删除
     */
    ISDEL(16);

    public int Int;

    FieldType(int i) {
        this.Int = i;
    }

    public static FieldType Set(int i) {
        FieldType t;
        switch (i) {
            case 1:
                t = CREATEID;
                break;
            case 2:
                t = CREATETIME;
                break;
            case 4:
                t = MODIFYID;
                break;
            case 8:
                t = MODIFYTIME;
                break;
            case 16:
                t = ISDEL;
                break;
            // A code combining flags is not split and returns null, for example 3 for CREATEID
            // plus CREATETIME.
            default:
                t = null;
                break;
        }
        return t;
    }
}
