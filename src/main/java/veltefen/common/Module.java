/*
 * Represents one node of a module tree, read from a data row, with children added in order through
 * Add.
 */
package veltefen.common;

import veltefen.common.enums.ContentType;
import veltefen.common.util.DataRow;

import java.util.ArrayList;

public class Module {
    public Module()
    {   }
    public Module(DataRow dr)
    {
        ID = dr.getInt("ID");
        ParentId = dr.getInt("ParentId");
        DispName = Func.StrConv(dr.get("DispName"));
        ContentType_2 = ContentType.Set(dr.getInt("ContentType"));
        ContentId = dr.getInt("ContentId");
        Icon = dr.get("Icon");
        Diag = dr.get("ModuleDiag");
    }


    public int ID;

    public int ParentId;

    public String DispName;

    public ContentType ContentType_2;

    public int ContentId;

    public String Icon;

    public String Diag;

    //region IList<Module> 成员

    public ArrayList<Module> Child;
    /**
     * IDS and Child are created together on the first Add and kept parallel, so the same index
     * gives a child and its ID.
     */
    public void Add(Module mod) {
        if (IDS == null) {
                IDS = new ArrayList<Integer>();
                Child = new ArrayList<Module>();
            }
        IDS.add(mod.ID);
        Child.add(mod);
    }

    public ArrayList<Integer> IDS;


    //endregion


    public Module get(int index) {
        return Child.get(index);
    }

    /**
     * Finds the ID's position in IDS. An ID that was never added gives index -1 and ArrayList.get
     * throws, and any lookup before the first Add fails because Child is null.
     */
    public Module getById(int ID) {
        return Child.get(IDS.indexOf(ID));
    }
}
