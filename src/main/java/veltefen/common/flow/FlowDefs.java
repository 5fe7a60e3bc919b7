/*
 * Caches flow definitions by flow ID so runs can share them, and queries FormBase.DB only when an
 * entry is missing.
 */
package veltefen.common.flow;

import veltefen.common.util.DataRow;
import veltefen.winui.FormBase;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class FlowDefs implements Iterable<FlowDef> {
    LinkedHashMap<Integer, FlowDef> _rows = new LinkedHashMap<Integer, FlowDef>();

    /**
     * A cached entry is dropped and reloaded only when the requested version is newer. For
     * example, with cached Ver 3, a ver of 4 reloads, while 2 or 3 reuses the entry.
     */
    public FlowDef Select(int flowId, int ver) throws Exception {
        if (_rows.containsKey(flowId))
            if (ver > _rows.get(flowId).Ver)
                _rows.remove(flowId);

        if (!_rows.containsKey(flowId)) {
            DataRow dr = FormBase.DB.ExecuteDataRow("FlowDef_Get", flowId);
            _rows.put(flowId, new FlowDef(dr));
        }

        return _rows.get(flowId);
    }

    /**
     * Pure lookup that never queries the database; gives null until Select has loaded that ID.
     */
    public FlowDef get(int id) {
        return _rows.containsKey(id) ? _rows.get(id) : null;
    }

    @Override
    public Iterator<FlowDef> iterator() {
        return _rows.values().iterator();
    }

}
