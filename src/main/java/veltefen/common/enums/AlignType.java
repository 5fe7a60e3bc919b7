package veltefen.common.enums;

/**
 * 对齐类型
 */
public enum AlignType {
   /** 左对齐*/
    Left,
    /** 右对齐*/
    Right,
    /** 居中*/
    Center
}
