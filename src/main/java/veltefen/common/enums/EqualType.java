/*
 * Lists the comparison operators used for matching and range tests under Chinese identifiers. They
 * use consecutive codes 0 to 8 rather than bits, so they cannot be combined, and Set maps a code
 * back to its constant.
 */
package veltefen.common.enums;

/**
 * 比较类型
 */
public enum EqualType {
    /**
     * 匹配
     */
    匹配(0),
    /**
     * 左匹配
     */
  左匹配(1),
  /**
   * 右匹配
   */
  右匹配(2),
  /**
   * 等于
   */
  等于(3),
  /**
   * 大于
   */
  大于(4),
  /**
   * 小于
   */
  小于(5),
  /**
   * 不等于
   */
  不等于(6),
  /**
   * 大于等于
   */
  大于等于(7),
  /**
   * 小于等于
   */
  小于等于(8);

  /**
   * Holds the code given to the constructor, the same number Set's cases match on.
   */
  public int Int;

    EqualType(int i) {
    this.Int = i;
  }

  public static EqualType Set(int i){
      EqualType t;
    switch(i){
      case 0:
          t= EqualType.匹配;
        break;
      case 1:
          t= EqualType.左匹配;
        break;
      case 2:
          t= EqualType.右匹配;
        break;
      case 3:
          t= EqualType.等于;
        break;
      case 4:
          t= EqualType.大于;
        break;
      case 5:
          t= EqualType.小于;
        break;
      case 6:
          t= EqualType.不等于;
        break;
      case 7:
          t= EqualType.大于等于;
        break;
      case 8:
          t= EqualType.小于等于;
        break;
      // Codes below 0 or above 8 return null.
      default:
          t= null;
        break;
    }
    return t;
  }
}
