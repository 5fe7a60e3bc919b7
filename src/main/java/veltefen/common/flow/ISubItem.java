package veltefen.common.flow;

/**
 * Only a veto hook; implementers keep their save logic elsewhere.
 */
public interface ISubItem {
    /**
     * 保存子项前触发事件
     *
     * @return 可否保存
     */
    boolean OnSave();
}
