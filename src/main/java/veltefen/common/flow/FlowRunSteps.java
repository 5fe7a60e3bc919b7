/*
 * Steps of one run keyed by step ID, kept in load order. Supports both lookup by ID and access by
 * position.
 */
package veltefen.common.flow;

import veltefen.common.util.DataRow;
import veltefen.winui.FormBase;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class FlowRunSteps implements Iterable<FlowRunStep> {
    LinkedHashMap<Integer, FlowRunStep> _rows = new LinkedHashMap<Integer, FlowRunStep>();

    /**
     * Copies the values to an array on every call. An index at or past the size gives null, and a
     * negative index throws.
     */
    public FlowRunStep opt(int index) {
        return index < _rows.size() ? (FlowRunStep) _rows.values().toArray()[index] : null;
    }

    public FlowRunStep get(int id) {
        return _rows.containsKey(id) ? _rows.get(id) : null;
    }

    /**
     * Clears the contents first, so a reload replaces them. Order follows the rows from
     * FlowRunStep_Get, and LoadFlowData relies on that order to treat the last matching step as
     * the latest.
     */
    public FlowRunSteps Search(int runId) throws Exception {
        _rows.clear();
        for (DataRow dr : FormBase.DB.ExecuteDataTable("FlowRunStep_Get", runId)) {
            FlowRunStep step = new FlowRunStep(dr);
            _rows.put(step.ID, step);
        }
        return this;
    }

    public int Count() {
        return _rows.size();
    }

    @Override
    public Iterator<FlowRunStep> iterator() {
        return _rows.values().iterator();
    }
}
