/*
 * Holds one flow definition row and builds its node graph on first use. Nodes() loads the nodes
 * for this definition's ID, then walks Links() and adds each link to the Nexts of its MasterId
 * node and the Prevs of its NextId node. Both collections are fetched once per instance and then
 * served from the package-private fields.
 */
package veltefen.common.flow;

import veltefen.common.Func;
import veltefen.common.util.DataRow;

public class FlowDef {
    public int ID;
    public int FlowTypeId;
    public String DefName;
    public String Remark;
    public int Ver;

    public FlowDef(DataRow dr) {
        ID = Func.ConvertInt(dr.get("ID"));
        FlowTypeId = Func.ConvertInt(dr.get("FlowTypeId"));
        DefName = Func.ConvertStr(dr.get("DefName"));
        Remark = Func.ConvertStr(dr.get("Remark"));
        Ver = Func.ConvertInt(dr.get("Ver"));
    }

    FlowNodes nodes;
    FlowLinks links;

    /**
     * Returns null when the ID is not a node of this definition. The first call loads all nodes
     * and links.
     */
    public FlowNode get(int nodeId) throws Exception {
        return Nodes().get(nodeId);
    }

    public FlowNodes Nodes() throws Exception {
        if (nodes == null) {
            nodes = new FlowNodes().Search(ID);
            for (FlowLink link : Links()) {
                // A link whose endpoint is not among the loaded nodes is skipped on that side
                // instead of failing.
                if (nodes.ContainsKey(link.MasterId))
                    nodes.get(link.MasterId).Nexts.Add(link);

                if (nodes.ContainsKey(link.NextId))
                    nodes.get(link.NextId).Prevs.Add(link);
            }
        }
        return nodes;
    }

    public FlowLinks Links() throws Exception {
        if (links == null) {
            links = new FlowLinks().Search(ID);
        }
        return links;
    }
}
