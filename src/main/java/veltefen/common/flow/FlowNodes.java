/*
 * Insertion-ordered map of a flow's nodes keyed by node ID. It is filled from FlowNode_Get and
 * used by FlowDef for lookup and link wiring.
 */
package veltefen.common.flow;

import veltefen.common.util.DataRow;
import veltefen.winui.FormBase;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class FlowNodes implements Iterable<FlowNode> {
    LinkedHashMap<Integer, FlowNode> _rows = new LinkedHashMap<Integer, FlowNode>();

    /**
     * Clears earlier contents first, so a second call reloads instead of appending. Returns this
     * for chaining.
     */
    public FlowNodes Search(int flowId) throws Exception {
        _rows.clear();
        for (DataRow dr : FormBase.DB.ExecuteDataTable("FlowNode_Get", flowId)) {
            FlowNode node = new FlowNode(dr);
            _rows.put(node.ID, node);
        }
        return this;
    }

    /**
     * Gives null for an unknown ID. FlowDef.Nodes checks ContainsKey before it dereferences a
     * node.
     */
    public FlowNode get(int id) {
        return _rows.containsKey(id) ? _rows.get(id) : null;
    }

    public boolean ContainsKey(int id) {
        return _rows.containsKey(id);
    }

    /**
     * A node with an existing ID replaces the stored one.
     */
    public void Add(FlowNode node) {
        _rows.put(node.ID, node);
    }

    @Override
    public Iterator<FlowNode> iterator() {
        return _rows.values().iterator();
    }
}
