/*
 * Insertion-ordered links keyed by link ID. The same class serves as a definition's full link list
 * and as each node's Nexts and Prevs.
 */
package veltefen.common.flow;

import veltefen.common.util.DataRow;
import veltefen.winui.FormBase;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class FlowLinks implements Iterable<FlowLink> {
    LinkedHashMap<Integer, FlowLink> _rows = new LinkedHashMap<>();

    /**
     * Clears any existing contents before loading one flow's links, then returns itself for
     * chaining.
     */
    public FlowLinks Search(int flowId) throws Exception {
        _rows.clear();
        for (DataRow dr : FormBase.DB.ExecuteDataTable("FlowLink_Get", flowId)) {
            FlowLink link = new FlowLink(dr);
            _rows.put(link.ID, link);
        }
        return this;
    }

    public FlowLink get(int id) {
        return _rows.containsKey(id) ? _rows.get(id) : null;
    }

    /**
     * A link whose ID is already present replaces the earlier one but keeps that link's original
     * position in the iteration order.
     */
    public void Add(FlowLink link) {
        _rows.put(link.ID, link);
    }

    @Override
    public Iterator<FlowLink> iterator() {
        return _rows.values().iterator();
    }
}
