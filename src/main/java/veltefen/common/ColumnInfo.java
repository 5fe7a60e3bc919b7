/*
 * Describes how one table column is shown: the constructor copies name, caption, width and type
 * from a Column, getGravity turns alignment into an Android Gravity, and format renders a raw
 * value as text according to DataType.
 */
package veltefen.common;

import veltefen.common.enums.AlignType;
import veltefen.common.enums.DataType;
import veltefen.common.enums.SortType;
import veltefen.common.util.DataRow;

import java.text.DecimalFormat;

public class ColumnInfo
{
	public Column Column;
	public String ColumnName;
	public String DispName;
	public String Fx;
	public int Width;
	public DataType DataType;
	public AlignType AlignType;
	public SortType SortType;

	public String FormatString;

	public ColumnInfo(Column c)
	{
		this.Column = c;
		this.ColumnName = c.ColumnName;
		this.DispName = c.DispName;
		// Both branches give the same result: ColWidth plus 32, converted by Func.dip2px.
		this.Width = (Func.IsPad ? Func.dip2px(c.ColWidth + 32) : Func.dip2px(c.ColWidth + 32));
		this.DataType = c.DataType_2;
		this.AlignType = veltefen.common.enums.AlignType.Left;
		this.FormatString = "0";
	}

	/**
	 * Maps the alignment to an android.view.Gravity value.
	 */
	public int getGravity()
	{
		int i;
		switch (this.AlignType)
		{
		case Left:
			i = android.view.Gravity.LEFT;
			break;
		case Right:
			i = android.view.Gravity.RIGHT;
			break;
		case Center:
			i = android.view.Gravity.CENTER;
			break;
		default:
			i = android.view.Gravity.LEFT;
			break;
		}
		return i;
	}

	public String format(DataRow dr)
	{
		// Fx is not set by the constructor, so callers must assign it before formatting rows.
		return format(dr.getStr(this.Fx));
	}

	public String format(String val)
	{
		String str;
		switch (this.DataType)
		{
		case Decimal:
			str = Func.IsNull(val) ? "" : new DecimalFormat(this.FormatString).format(Func.ConvertMoney(val));
			break;
		case DateTime:
			str = Func.FormatDate(this.FormatString, val);
			break;
		case Boolean:
			// Any value that converts to a positive int shows a filled square; zero or a negative
			// value shows an empty one.
			str = Func.ConvertInt(val) > 0 ? "■" : "□";
			break;
		case Status:
			try
			{
				// Replaces the numeric code with its status text; if the lookup throws, the trace
				// is printed and the raw value is shown.
				if (this.Column != null && this.Column.IsStatus())
				{
					val = this.Column.Status().GetText(Func.ConvertInt(val), this.Column.Multi());
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			str = val;
			break;
		default:
			str = this.Column.DataType_2 == veltefen.common.enums.DataType.DateTime ? "" + Func.ConvertInt(val) : val;
			break;
		}
		return str;
	}
}
