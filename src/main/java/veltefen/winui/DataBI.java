/*
 * Shows a business-intelligence screen as a ViewPager with one tab per sub-table of the chosen
 * table, or one tab for the table itself when it has none. Each search registers the current
 * search conditions through SysBI_Add and gets back a BID. Every tab then loads its data through a
 * procedure named after its table plus "_GEN", called with that BID. A tab's content is built the
 * first time the tab is shown, chosen by the table's BIType_2: a grid Builder, a line chart, a
 * combined line/column chart, or a custom layout. LOADS records which tabs have loaded since the
 * last search, so pages load lazily and reload only after a new search.
 */
package veltefen.winui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import veltefen.common.Const;
import veltefen.common.Func;
import veltefen.common.SubTable;
import veltefen.common.Table;
import veltefen.common.UserWait;
import veltefen.common.UserWaitRunAync;
import veltefen.common.enums.BIType;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.common.util.DataTable;
import veltefen.control.TabPageIndicator;
import veltefen.control.ViewPagerAdapter;
import veltefen.control.ViewPagerEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lecho.lib.hellocharts.ViewportChangeListener;
import lecho.lib.hellocharts.gesture.ContainerScrollType;
import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.ColumnValue;
import lecho.lib.hellocharts.model.ComboLineColumnChartData;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SimpleValueFormatter;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.AbstractChartView;
import lecho.lib.hellocharts.view.ComboLineColumnChartView;
import lecho.lib.hellocharts.view.LineChartView;
import lecho.lib.hellocharts.view.PreviewLineChartView;
import lecho.lib.hellocharts.view.PreviewLineColumnChartView;

public class DataBI extends FormBase implements View.OnClickListener, ViewPager.OnPageChangeListener{
	/**
	 * Page titles. TITLES, VIEWS and TABLES are parallel lists indexed by page position, so
	 * TABLES.get(position) gives the table behind a page.
	 */
	ArrayList<String> TITLES=new ArrayList<String>();
	List<View> VIEWS = new ArrayList<View>();
	ArrayList<Integer> TABLES=new ArrayList<Integer>();
	/**
	 * Page positions whose data has been requested since the last DoSearch; clearing it makes
	 * every page reload when it is next selected.
	 */
	ArrayList<Integer> LOADS=new ArrayList<Integer>();
	/**
	 * Grid Builders keyed by table id, created once per grid tab by GridInit and dropped by
	 * ReloadGrid.
	 */
	HashMap<Integer,Builder> BS=new HashMap<Integer, Builder>();
	TabPageIndicator _indicator;
	ViewPagerEx _vpTab;
	/**
	 * Id returned by SysBI_Add for the current search. It starts at 0, is passed back into
	 * SysBI_Add on each search, and is the argument of every "_GEN" procedure.
	 */
	int BID;
	/**
	 * Series colors, indexed by value-column number minus one, plus an offset for the lines of a
	 * combined chart. ColorN holds display names in the same order.
	 */
	int[] Colors={Const.RED,Const.GREEN,Const.BLUE,Const.REQUIRED,Const.SELECT,Const.BLACK};
	String[] ColorN={"红色","绿色","蓝色","橙色","青色","黑色"};
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Picks the tablet or phone layout; both must contain indicator, vpTab, btSearch and
		// btCancel.
		setContentView(Func.IsPad?R.layout.databi_hd:R.layout.databi_mi);
		try {
			NaviBack();
			if(this.getIntent().getExtras()!=null){				
				TableId=GetArgInt("TableId");
				this.SetText(R.id.btSearch, "查询");
				this.SetText(R.id.btCancel, "取消查询");
				_indicator=(TabPageIndicator) findViewById(R.id.indicator);
				B=new Builder(this, this.TableId, "");
				this.SetTitle(B.T.DispName);
				if(B.T!=null){
					for(SubTable sub:B.T.SubTables()){
						LinearLayout lay=new LinearLayout(getContext());
						lay.setOrientation(LinearLayout.VERTICAL);
						// The "TAB_"+tableId tag is how every later method finds a page's
						// container through findViewWithTag.
						lay.setTag("TAB_"+sub.TableId);
						VIEWS.add(lay);					
						TITLES.add(sub.DispName);
						TABLES.add(sub.TableId);
					}
					if(VIEWS.size()==0){
						LinearLayout lay=new LinearLayout(getContext());
						lay.setOrientation(LinearLayout.VERTICAL);
						lay.setTag("TAB_"+this.TableId);
						VIEWS.add(lay);
						TITLES.add(B.T.DispName);
						TABLES.add(this.TableId);
						// With a single page, the tab indicator is collapsed to zero height rather
						// than removed, so setViewPager below still works.
						_indicator.getLayoutParams().height=0;
					}
					B.GetBIInit();
				}
				_vpTab=(ViewPagerEx)findViewById(R.id.vpTab);
				ViewPagerAdapter vpa=new ViewPagerAdapter(VIEWS);
				vpa.AddTitle(TITLES);
				_vpTab.setAdapter(vpa);
				
				_indicator.setViewPager(_vpTab);
				_indicator.setOnPageChangeListener(this);		
					
				// Runs the first search right away, which also tries to load the current page.
				DoSearch();
				// After a 100 ms wait, selects page 0 again. findViewWithTag returns null until
				// the pager has created the page view, and then onPageSelected records nothing. In
				// that case this delayed call performs the first load; if page 0 is already in
				// LOADS it only hides the keyboard.
				new UserWait(this, false, new UserWaitRunAync(){
					@Override
					public boolean execute() throws Exception {
						Func.Sleep(100);
						return true;
					}
					@Override
					public void success() throws Exception {
						onPageSelected(0);
					}
					@Override
					public void failure() throws Exception {
					
					}
					
				});
			}
		} catch (Exception ex) {
			this.ShowWarning(ex);
		}
	}
	/**
	 * Registers the current search conditions and reloads the visible page. Other pages reload
	 * when next selected, because LOADS is cleared.
	 */
	public void DoSearch(){
		try {
			// Wraps the concatenated search-cube pieces in a <T>...</T> element, which is sent as
			// the first procedure argument.
			String sql="<T>"+Func.Join(B.GetSearchCube(),"")+"</T>";
			BID=Func.ConvertInt(DB.ExecuteScalar("SysBI_Add", sql,this.UserId,B.T.ID,BID));
			LOADS.clear();			
			// LOADS was just cleared, so this always re-requests the current page's data with the
			// new BID.
			onPageSelected(_vpTab.getCurrentItem());
		} catch (Exception ex) {
			this.ShowWarning(ex);
		}	
	}
	@Override
	public void onClick(View v) {
	}
	
	/**
	 * Builds the grid for a tab only once. The layout (bigrid or bigrid_mi) follows
	 * Const.DATABI_MULTI() at build time, which is why ReloadGrid must drop the Builder to switch
	 * it.
	 */
	void GridInit(int tableid) throws Exception{
		if(BS.containsKey(tableid)==false){
			LinearLayout lay=(LinearLayout)_vpTab.findViewWithTag("TAB_"+tableid);
			Inflater(Const.DATABI_MULTI() ? R.layout.bigrid:R.layout.bigrid_mi, lay);
			Table t=FM.Tables.get(tableid);
			// Cascade condition limiting the grid's rows to those whose BID equals the current
			// search id, for example "Orders.BID=42".
			String cascade=t.TableName+".BID="+BID;
			Builder b=new Builder(this, tableid, cascade);
			b.GetBIGridInit(lay);
			BS.put(tableid, b);
		}
	}
	/**
	 * Re-queries the tab's grid Builder; it does nothing if GridInit has not run for this table.
	 */
	void GridShow(int tableid) throws Exception{
		if(BS.containsKey(tableid))
			BS.get(tableid).DoSearch();		
	}
	
	/**
	 * Adds three children in a fixed order: 0 = main combo chart (weight 2), 1 = 6 px separator, 2
	 * = preview chart (weight 1). LineColumnShow reads the children back by these indices. The
	 * main chart has zoom and scroll turned off; the preview's viewport listener drives it
	 * instead.
	 */
	void LineColumnInit(int tableid){
		LinearLayout lay=(LinearLayout)_vpTab.findViewWithTag("TAB_"+tableid);
	
		ComboLineColumnChartView chart=new ComboLineColumnChartView(this);
		chart.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2));
		chart.setZoomEnabled(false);
		chart.setScrollEnabled(false);
		View v=new View(this);
		LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 6);
		p.bottomMargin=p.topMargin=Func.dip2px(8);
		
		v.setLayoutParams(p);
		v.setBackgroundColor(Const.BGLABEL);
		
		PreviewLineColumnChartView previewChart=new PreviewLineColumnChartView(this);
		previewChart.setPreviewColor(Const.REQUIRED);
		previewChart.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		previewChart.setViewportChangeListener(new ViewportListener(chart));	
		
		lay.addView(chart);
		lay.addView(v);
		lay.addView(previewChart);
		lay.setBackgroundColor(Const.WHITE);
	
	}
	
	/**
	 * Expects at least four tables from the procedure. Table 0 holds the column bars (column 0 is
	 * the x label, the rest are values). Table 1 holds the values shown in line labels and
	 * touches. Table 2 holds the line series. Row 0 of table 3 gives the x-axis name, the y-axis
	 * name, and scale and sub.
	 */
	void LineColumnShow(int tableid,DataSet ds) throws Exception{
		LinearLayout lay=(LinearLayout)_vpTab.findViewWithTag("TAB_"+tableid);
		ComboLineColumnChartView chart=(ComboLineColumnChartView)lay.getChildAt(0);
		PreviewLineColumnChartView previewChart=(PreviewLineColumnChartView)lay.getChildAt(2);
		
		// Lines are colored after the bars. With table 0 having 3 columns (label + 2 values), the
		// bars use Colors[0] and Colors[1], the offset is 2, and the first line gets Colors[2].
		ComboLineColumnChartData data=new ComboLineColumnChartData(GetColumnData(ds.opt(0)), GetLineData(ds.opt(2),ds.opt(0).Cols()-1));
		//X轴显示项
		DataTable dt=ds.opt(0);
		List<AxisValue> axisValues = new ArrayList<AxisValue>();
		for(int j=0;j<dt.Count();j++){
			axisValues.add(new AxisValue(j, dt.opt(j).opt(0).toCharArray()));
		}
		DataRow dr=ds.opt(3).opt(0);
		data.setAxisXBottom(new Axis(axisValues).setName(dr.opt(0)));
		data.setAxisYLeft(new Axis().setHasLines(true).setName(dr.opt(1)));
		float f=(float)dr.getMoney("scale");
		float f1=(float)dr.getMoney("sub");
		
		int index=1;
		// Line n (counting from 1) labels each point with column n of table 1 at the point's row,
		// instead of the plotted height.
		for(Line c:data.getLineChartData().getLines()){
			c.setFormatter(new HeightValueFormater(ds.opt(1),index++,0,null,null));
		}
		chart.setComboLineColumnChartData(data);
		chart.setOnValueTouchListener(new LineColumnValueTouchListener(axisValues,ds.opt(1)));
		// The preview copies the data, then turns off labels and points so the overview strip
		// shows only shapes.
		ComboLineColumnChartData previewdata = new ComboLineColumnChartData(data);	
		for (Column column : previewdata.getColumnChartData().getColumns()) {
			column.setHasLabels(false);
		}
		for (Line line : previewdata.getLineChartData().getLines()) {
			line.setHasLabels(false).setHasPoints(false);
		}
		
		previewChart.setComboLineColumnChartData(previewdata);
		// 设置初始显示区间
		SetZoom(previewChart,chart.getMaximumViewport(),dt.Count());		
		
	}
	
	/**
	 * Narrows the preview's selected window to about size x-positions, centered, where size is 24
	 * on tablets and 8 on phones. Example: with 32 points on a phone, scale = (32-8)/2/32 = 0.375,
	 * so 37.5% of the width is cut from each side and 25% (8 points) stays visible. When sum is
	 * below size, scale is negative and inset widens the window instead.
	 */
	void SetZoom(AbstractChartView previewChart,Viewport chart,int sum){
		
		float size=Func.IsPad?24:8;
		float scale=sum;
		scale=(scale-size)/2/scale;
		Viewport tempViewport = new Viewport(chart);
		float dx = tempViewport.width() * scale;
		tempViewport.inset(dx, 0);
		// Setting the preview's viewport fires its ViewportListener, which moves the main chart to
		// the same window.
		previewChart.setCurrentViewport(tempViewport, false);
		previewChart.setZoomType(ZoomType.HORIZONTAL);
		previewChart.setContainerScrollEnabled(true,ContainerScrollType.HORIZONTAL);
	}

	
	/**折线标签的格式器*/
	private static class HeightValueFormater extends SimpleValueFormatter {
		
		/**
		 * Column of dt whose value replaces the label; rows are found from the point's x value.
		 */
		private int index;
		private DataTable dt;
		public HeightValueFormater(DataTable dt,int index,int digits, char[] prependedText, char[] apendedText) {
			super(digits, true, prependedText, apendedText);	
			this.dt=dt;
			this.index=index;
		}
		
		@Override
		public int formatValue(char[] formattedValue, float[] values, char[] label) {
			// 将values[1]替换为数据表中该点所在行的值
			values[1] = dt.opt(Func.ConvertInt(values[0])).optFloat(index);
			return super.formatValue(formattedValue, values, label);
		}

		@Override
		public int formatAutoValue(char[] formattedValue, float[] values, int digits) {
			// 将values[1]替换为数据表中该点所在行的值
			values[1] = dt.opt(Func.ConvertInt(values[0])).optFloat(index);
			return super.formatAutoValue(formattedValue, values, digits);
		}
	}
   	
	/**
	 * Builds one Column per data row, so column j lines up with x label j. Each column stacks the
	 * row's values from columns 1..Cols-1, and value i gets Colors[i-1].
	 */
	ColumnChartData GetColumnData(DataTable dt){
		List<Column> columns = new ArrayList<Column>();
		for(int j=0;j<dt.Count();j++){
			List<ColumnValue> values = new ArrayList<ColumnValue>();
			for(int i=1;i<dt.Cols();i++){
				values.add(new ColumnValue((float)dt.opt(j).optMoney(i),Colors[(i-1)]));
			}	
			Column column = new Column(values);
			column.setHasLabels(true);
			columns.add(column);
		}
		return new ColumnChartData(columns);
	}
	LineChartData GetLineData(DataTable dt){
		return GetLineData(dt,0);
	}
	/**
	 * Builds one Line per value column i (from 1), with one point (row, value) per row and color
	 * Colors[i-1+offset]. Column 0 is skipped because it holds the x labels.
	 */
	LineChartData GetLineData(DataTable dt,int offset){
		List<Line> lines = new ArrayList<Line>();
		for(int i=1;i<dt.Cols();i++){
			List<PointValue> values = new ArrayList<PointValue>();
			for(int j=0;j<dt.Count();j++){
				values.add(new PointValue(j,(float)dt.opt(j).optMoney(i)));
			}
			Line line = new Line(values);		
			line.setColor(Colors[(i-1+offset)]);
			line.setShape(ValueShape.CIRCLE);
			line.setHasPoints(true);//显示小圆点
			line.setHasLabels(true);//显示数值
			line.setHasLabelsOnlyForSelected(false);//不只在选中的点上显示标签
			lines.add(line);
		}	
		return new LineChartData(lines);
	}
	/**
	 * Same three-child layout as LineColumnInit (chart, separator, preview), which LineShow reads
	 * back at indices 0 and 2.
	 */
	void LineInit(int tableid){
		LinearLayout lay=(LinearLayout)_vpTab.findViewWithTag("TAB_"+tableid);
	
		LineChartView chart=new LineChartView(this);
		chart.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2));
		chart.setZoomEnabled(false);
		chart.setScrollEnabled(false);

		View v=new View(this);
		LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 6);
		p.bottomMargin=p.topMargin=Func.dip2px(8);
		
		v.setLayoutParams(p);
		v.setBackgroundColor(Const.BGLABEL);
		
		PreviewLineChartView previewChart=new PreviewLineChartView(this);
		previewChart.setPreviewColor(Const.REQUIRED);
		previewChart.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		previewChart.setViewportChangeListener(new ViewportListener(chart));	
		
		lay.addView(chart);
		lay.addView(v);
		lay.addView(previewChart);
		lay.setBackgroundColor(Const.WHITE);;
	
	}
	
	/**
	 * Expects table 0 with x labels in column 0 and series in the rest, and table 1 whose first
	 * row gives the x- and y-axis names.
	 */
	void LineShow(int tableid,DataSet ds) throws Exception{
		LinearLayout lay=(LinearLayout)_vpTab.findViewWithTag("TAB_"+tableid);
		LineChartView chart=(LineChartView)lay.getChildAt(0);
		PreviewLineChartView previewChart=(PreviewLineChartView)lay.getChildAt(2);
		
		DataTable dt=ds.opt(0);		
		LineChartData data = GetLineData(dt);
		
		//X轴显示项
		List<AxisValue> axisValues = new ArrayList<AxisValue>();
		for(int j=0;j<dt.Count();j++){
			axisValues.add(new AxisValue(j, dt.opt(j).opt(0).toCharArray()));
		}
		DataRow dr=ds.opt(1).opt(0);
		data.setAxisXBottom(new Axis(axisValues).setName(dr.opt(0)));
		data.setAxisYLeft(new Axis().setHasLines(true).setName(dr.opt(1)));
		
		chart.setLineChartData(data);
		// The toast text is built from the x label, the x-axis name and the touched point's
		// plotted y value.
		chart.setOnValueTouchListener(new ValueTouchListener(axisValues,dr.opt(0)));
		LineChartData predata = new LineChartData(data);	
		
		for (Line line : predata.getLines()) {
			line.setHasLabels(false).setHasPoints(false);
		}
		
		previewChart.setLineChartData(predata);
		// 设置初始显示区间
		SetZoom(previewChart,chart.getMaximumViewport(),dt.Count());	
	}
	
	/**
	 * Toasts the x label of a touched bar or point. Because GetColumnData makes one column per
	 * row, a bar's selectedLine is its row; a point's selectedValue is its row.
	 */
	private class LineColumnValueTouchListener implements ComboLineColumnChartView.ComboLineColumnChartOnValueTouchListener{
		List<AxisValue> axisValues;
		DataTable dt;
		float sub;
		public LineColumnValueTouchListener(List<AxisValue> val,DataTable dt){
			axisValues=val;
			this.dt=dt;
		}
		@Override
		public void onNothingTouched() {
			
		}
		@Override
		public void onColumnValueTouched(int selectedLine, int selectedValue,ColumnValue value) {
			ShowToastShort(new String(axisValues.get(selectedLine).getLabel())+"："+value.getValue());
		}

		@Override
		public void onPointValueTouched(int selectedLine, int selectedValue,PointValue value) {
			 // Uses the same table and column (selectedLine+1) as HeightValueFormater, so the
			 // toast matches the point's label rather than its height.
			 ShowToastShort(new String(axisValues.get(selectedValue).getLabel())+"："+dt.opt(selectedValue).optFloat(selectedLine+1));
		}
	}
	
	private class ValueTouchListener implements LineChartView.LineChartOnValueTouchListener {
		List<AxisValue> axisValues;
		String name;
		public ValueTouchListener(List<AxisValue> val,String name){
			axisValues=val;
			this.name=name;
		}
		@Override
		public void onValueTouched(int selectedLine, int selectedValue,PointValue value) {
			ShowToastShort(new String(axisValues.get(selectedValue).getLabel())+name+"："+value.getY());
		}

		@Override
		public void onNothingTouched() {
			
		}
	}
	/**
	 * Copies every viewport change of a preview chart onto its main chart. Exceptions are ignored
	 * so a failed sync does not break preview dragging.
	 */
	private class ViewportListener implements ViewportChangeListener {
		AbstractChartView chart;
		public ViewportListener(AbstractChartView chart){
			this.chart=chart;
		}
		@Override
		public void onViewportChanged(Viewport newViewport) {
			try {
				chart.setCurrentViewport(newViewport, false);	
			} catch (Exception e) {
				
			}
		}
	}
	
	
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) 	{
		
	}
	
	@Override
	public void onPageSelected(int arg0) {
		try {
			int tableid=TABLES.get(arg0);
			LinearLayout lay=(LinearLayout)_vpTab.findViewWithTag("TAB_"+tableid);
			if(lay!=null){
				Table t=FM.Tables.get(tableid);
				// Content is built only while the container is empty. Grid tabs emptied by
				// ReloadGrid are therefore rebuilt here.
				if(lay.getChildCount()==0){
					BIType bt=t.BIType_2;
					switch (bt) {
					case Grid:
						GridInit(tableid);
						break;
					case Line:
						LineInit(tableid);
						break;
					case LineColumn:
						LineColumnInit(tableid);
						break;
					case Custom:
						if(lay.getChildCount()==0){
							if(t.IsBICustom()){
								// Custom tabs inflate the shared "bicustom" layout when
								// IsBICustom() holds; otherwise they inflate a layout resource
								// named exactly after the table.
								Inflater(this.GetLayoutId("bicustom"), lay);
							}else{
								Inflater(this.GetLayoutId(t.TableName), lay);
							}
						}						
						break;						
					default:
						break;
					}
				}				
				KeyboardHide();
				//判断是否已经加载
				if(LOADS.contains(arg0)==false){
					// The page is recorded before the request runs, so re-selecting it while
					// loading starts no second request, and it is not requested again until
					// DoSearch clears LOADS.
					LOADS.add(arg0);
					// Empties an existing grid first so old rows do not stay on screen while the
					// new data loads.
					if(BS.containsKey(tableid))
						BS.get(tableid).grid.cleanAll();
					String gen=t.TableName+"_GEN";
					BIType type=t.BIType_2;
					// Copies BID so this request uses the id current when the page was selected,
					// even if a search changes BID before it runs.
					final int bid=BID;
					new UserWait(this, true, new UserWaitRunAync(){
						DataRow dr;
						DataSet ds;

						@Override
						public boolean execute() throws Exception {
							switch (type) {
							case Grid:
								// Grid tabs get no result set here; the procedure runs first, and
								// GridShow then re-queries the Builder, whose cascade filters on
								// this BID.
								DB.ExecuteNonQuery(gen, bid);
								break;
							case Line:
							case Column:
								// The second argument matches how many tables the Show method
								// reads: LineShow uses 2 and LineColumnShow uses 4.
								ds=DB.ExecuteTransMT(gen,2,bid);
								break;
							case LineColumn:
								ds=DB.ExecuteTransMT(gen,4,bid);
								break;
							case Custom:
								if(t.IsBICustom()){
									// Custom tabs with IsBICustom() call the "_GEN99" procedure
									// for a data set; other custom tabs read a single row.
									ds=DB.ExecuteTrans(gen+"99",bid);
								}else{
									dr=DB.ExecuteDataRow(gen, bid);
								}
								break;
							default:
								break;
							}							
							return true;
						}

						@Override
						public void success() throws Exception {
							// Skips drawing if the screen is closing by the time the background
							// call returns.
							if(DataBI.this.isFinishing()) return;
							switch (type) {
							case Grid:
								DataBI.this.GridShow(tableid);
								break;
							case Line:
								DataBI.this.LineShow(tableid, ds);
								break;
							case LineColumn:
								DataBI.this.LineColumnShow(tableid, ds);
								break;
							case Custom:
								if(t.IsBICustom()){
									CustomShow(tableid, ds);
								}else{
									// Converts the static texts of the inflated layout first. Then
									// each field of the row fills the TextView with id "tx" +
									// field name.
									StrConv(lay);
									TextView tx;
									for(String key:dr.keySet()){
										tx=(TextView)lay.findViewById(GetId("tx"+key));										
										SetText(tx,dr.get(key));
									}
								}
								break;
							default:
								break;
							}							
						}

						@Override
						public void failure() throws Exception {
							
						}	
					});
				}
			}
		} catch (Exception ex) {
			this.ShowWarning(ex);
		}
	}
	
	/**
	 * Finds the plMain panel inside a custom tab's inflated "bicustom" layout and fills it from
	 * the data set.
	 */
	void CustomShow(int tableid,DataSet ds){
		LinearLayout lay=(LinearLayout)_vpTab.findViewWithTag("TAB_"+tableid);
		LinearLayout plMain=(LinearLayout)lay.findViewById(R.id.plMain);
		CustomShow(plMain,ds);
	}
	
	/**
	 * Groups consecutive rows of table 0 by field A. Each new A value adds a centered title and a
	 * two-row table: row B holds the B values and row C the C values in link color. So each data
	 * row becomes one column. Example: rows (X,b1,c1), (X,b2,c2), (Y,b3,c3) give title X with two
	 * columns, then title Y with one. Only consecutive rows group, so X appearing again later
	 * starts a new block.
	 */
	public static void CustomShow(LinearLayout plMain,DataSet ds){
		// Clears earlier output so repeated loads replace the panel instead of appending to it.
		plMain.removeAllViews();
		TableLayout tab=null;
		TableRow rowB=null,rowC=null;
		TextView lb;
		String last="";
		LinearLayout.LayoutParams pslb;
		int h=Func.dip2px(40);
		Context ui=plMain.getContext();
		
		for(DataRow dr:ds.opt(0)){				
			String title=dr.get("A");
			if(title.equals(last)==false){
				last=title;
				lb=new TextView(ui);
				pslb=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				pslb.topMargin=10;
				lb.setLayoutParams(pslb);
				lb.setGravity(Gravity.CENTER);
				lb.setText(Func.StrConv(title));
				lb.setTextSize(13);
				lb.setPadding(3, 3, 3, 3);
				lb.setBackgroundColor(Const.WHITE);
				plMain.addView(lb);
								
				tab=new TableLayout(ui);
				tab.setStretchAllColumns(true);
				tab.setLayoutParams(new TableLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				tab.setOrientation(TableLayout.VERTICAL);				
				tab.setDividerDrawable(Func.GetDrawable(R.drawable.drive_v));
				tab.setShowDividers(TableLayout.SHOW_DIVIDER_MIDDLE);
				plMain.addView(tab);
				
				rowB=new TableRow(ui);				
				rowB.setDividerDrawable(Func.GetDrawable(R.drawable.drive_h));
				rowB.setShowDividers(TableRow.SHOW_DIVIDER_MIDDLE);				
				tab.addView(rowB);
				rowC=new TableRow(ui);
				rowC.setDividerDrawable(Func.GetDrawable(R.drawable.drive_h));
				rowC.setShowDividers(TableRow.SHOW_DIVIDER_MIDDLE);				
				tab.addView(rowC);			
			}
			
			TextView lbB=new TextView(ui);
			lbB.setSingleLine(false);
			lbB.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
			lbB.setHeight(h);
			lbB.setGravity(Gravity.CENTER);
			lbB.setText(Func.StrConv(dr.get("B")));
			lbB.setTextSize(14);
			lbB.setBackgroundColor(Const.WHITE);
			rowB.addView(lbB);
			
			TextView lbC=new TextView(ui);
			lbC.setSingleLine(false);
			lbC.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
			lbC.setHeight(h);
			lbC.setGravity(Gravity.CENTER);
			lbC.setText(Func.StrConv(dr.get("C")));
			lbC.setTextColor(Const.LINK);
			lbC.setTextSize(14);
			lbC.setBackgroundColor(Const.WHITE);
			rowC.addView(lbC);
		}
	}
	
	
	
	
	/**
	 * Walks the view tree recursively and passes every non-empty text of a non-group view through
	 * Func.StrConv.
	 */
	void StrConv(ViewGroup vg){
		int cnt=vg.getChildCount();
		for(int i=0;i<cnt;i++){
			View child=vg.getChildAt(i);
			if(child instanceof ViewGroup){
				StrConv((ViewGroup)child);
			}else{
				if(Func.IsNull(this.GetText(child))==false)
					this.SetText(child, Func.StrConv(this.GetText(child)));
			}
		}
	}
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.databi_menu, menu);
		return true;
	}
	/**
	 * Menu actions: back closes the screen, search reruns DoSearch, and the multi/single items
	 * switch the grid layout mode and rebuild the grids. Errors are only printed, and the super
	 * result is always returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {	
			case android.R.id.home:
				Close();
				break;
			case R.drawable.bt_search:
				DoSearch();
				break;
			case R.id.btMulti:
				Const.DATABI_MULTI(true);
				ReloadGrid();
				break;
				
			case R.id.btSingle:
				Const.DATABI_MULTI(false);
				ReloadGrid();
				break;
			
			default:
				break;
			}
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Drops the cached Builder and views of each grid tab that was already built, so its next
	 * selection rebuilds it with the new DATABI_MULTI layout. DoSearch then reloads the current
	 * page at once; other grid tabs rebuild when selected.
	 */
	void ReloadGrid() throws Exception{
		for(int tableid:TABLES){
			LinearLayout lay=(LinearLayout)_vpTab.findViewWithTag("TAB_"+tableid);
			if(lay!=null && lay.getChildCount()>0){
				Table t=FM.Tables.get(tableid);
				if(t.BIType_2==BIType.Grid){
					BS.remove(tableid);
					lay.removeAllViews();
				}
			}			
		}
		DoSearch();
	}
}
