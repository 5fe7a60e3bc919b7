/*
 * Callbacks a VIP list screen supplies for paging search, row taps, left-image hiding and
 * right-icon choice.
 */
package veltefen.winvip;

import veltefen.common.util.DataRow;

public interface IVipForm {
	void VipSearch(int page,int pageSize,int groupid);
	void VipOnClickItem(DataRow dr) throws Exception;
	boolean VipHideImg();
	int VipResId(DataRow data);
}
