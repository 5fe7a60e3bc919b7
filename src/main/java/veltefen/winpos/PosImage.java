/*
 * Shows a style's pictures as swipeable pages with tab titles, and offers sharing and opening of
 * the picture currently shown. onCreate loads the style row. It then builds one empty LinearLayout
 * page per picture path, tags each page with its path, gives each a 1-based id and hands them to
 * the pager and the indicator. Picture views are created only when a page is selected:
 * onPageSelected finds the page by position+1 and records its picture in curImage. The menu
 * actions then read dr and curImage, so page ids must run 1, 2, 3 with no gaps.
 */
package veltefen.winpos;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import veltefen.common.Func;
import veltefen.common.UserWait;
import veltefen.common.UserWaitRunAync;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataTable;
import veltefen.control.TabPageIndicator;
import veltefen.control.ViewPagerAdapter;
import veltefen.winorder.OrdMain;
import veltefen.winui.FormBase;
import veltefen.winui.R;
import veltefen.winui.ZoomImageView;

import java.util.ArrayList;
import java.util.List;

public class PosImage extends FormBase implements ViewPager.OnPageChangeListener   {
	

	String STYLE;
	int ID;
	DataRow dr;
	TabPageIndicator _indicator;	
	ViewPager _vpTab; // 页面

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try{			
			OrdMain.SetNoScreen(this);
			STYLE = GetArg("Style");
			ID = GetArgInt("ID");
			// If no row matches, the form closes before any layout is set, and none of the other
			// fields are filled.
			dr = DB.ExecuteDataRow("GetStyleImg",CID,STYLE,ID);
			if(dr == null){
				Close();
				return ;
			}
			// Style and ID are re-read from the row, so the title and the picture query use the
			// stored values rather than the passed arguments.
			STYLE = dr.get("Style");
			ID= dr.getInt("ID");
			setContentView(R.layout.posimage);
			SetTitle(STYLE+"-图片", R.drawable.back);

	        List<View> views = new ArrayList<View>();  
	        List<String> titles = new ArrayList<String>();  
	        // i is the id of the last page added. It drops to 0 when there is no main picture, so
	        // the next page still gets id 1 and the ids stay gapless.
	        int i=1;
	        //图片信息
	        String imagepath =dr.get("Image1_PATH");
	        if(!Func.IsNull(imagepath))
	        	this.AddPage(views, titles,i , imagepath);
	        else
	        	i=0;
			
	        DataTable dt;
			// When the IMAGES_GET procedure exists, each row it returns adds a page. Otherwise
			// Image2_PATH to Image4_PATH of the same row are used, skipping empty ones.
			if(Func.HasProc("IMAGES_GET")){
				dt =DB.ExecuteDataTable("IMAGES_GET",2451,ID);
				for(DataRow row:dt){
					i++;
					imagepath=row.get("image1_path");
					this.AddPage(views, titles,i , imagepath);
				}
												
			}else{
				for(int n=2;n<=4;n++ ){
					imagepath =dr.get("Image"+n+"_PATH");
					if(!Func.IsNull(imagepath)){
						i++;
			        	AddPage(views, titles,i , imagepath);
					}
				}	
			}
	        ViewPagerAdapter pagerAdapter = new ViewPagerAdapter(views);  
	        pagerAdapter.AddTitle(titles);
			_vpTab = (ViewPager) findViewById(R.id.vpTab);  
	        _vpTab.setAdapter(pagerAdapter); 
	        _vpTab.setVisibility(View.VISIBLE);

	        _indicator = (TabPageIndicator) findViewById(R.id.indicator); 
			_indicator.setViewPager(_vpTab);  
			_indicator.setOnPageChangeListener(this);
			
			// The first page is loaded after a short background wait by calling onPageSelected(0)
			// directly, as the comment below says; it is not reported as a page change.
			if(titles.size()>0){
				// 稍作等待后加载第一页的图片
				new UserWait(this, false, new UserWaitRunAync() {
						@Override
						public boolean execute() throws Exception {
							Func.Sleep(100);
							return true;
						}
						@Override
						public void success() throws Exception {
							PosImage.this.onPageSelected(0);
													
						}
						@Override
						public void failure() throws Exception {
						}
					});
			}
		
		}catch(Exception ex){
			ShowWarning(ex);
		}	
	}
	/**
	 * Builds one placeholder page. Its id is i, the number onPageSelected uses to find it, and its
	 * tag holds the picture path to load. Page 1 is titled 主图 (main picture) and later pages
	 * 图片(i), so i=3 gives 图片(3).
	 */
	void AddPage(List<View> views, List<String> titles,int i ,String imagepath){
		LinearLayout v = new LinearLayout(this);
        android.view.ViewGroup.LayoutParams ps = new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        v.setLayoutParams(ps);
        v.setId(i);
    	v.setTag(imagepath);        	        	
        views.add(v);
        String title=i==1?"主图":"图片("+i+")";  
        titles.add(title);
          
	}
	
	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	ZoomImageView curImage=null; 
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	/**
	 * Position 0 maps to the page with id 1. A page with no children has not been loaded yet, so a
	 * zoomable image filling it is created from the tagged path; an already loaded page reuses its
	 * first child. Either way curImage becomes the picture shown, which the 打开 menu item opens. If
	 * no page with that id is found, curImage keeps its previous value.
	 */
	@Override
	public void onPageSelected(int arg0) {
		
		if(_vpTab!=null){
			int id = arg0+1;
			ViewGroup layout= (ViewGroup) _vpTab.findViewById(id);
			if(layout!=null){
				if (layout.getChildCount() == 0) { // 该Layout无子项表示没有加载图片
					String imgpatch = (String)layout.getTag();
					ZoomImageView img = new ZoomImageView(this);
					android.view.ViewGroup.LayoutParams ps = new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                            android.view.ViewGroup.LayoutParams.MATCH_PARENT);
					img.setLayoutParams(ps);	
					Func.SetImageUrl(img, imgpatch);
					layout.addView(img);
		       		curImage = img;
				}else{
					curImage = (ZoomImageView)layout.getChildAt(0);
				}
			}
			
		}		
		
	}    

	@Override  
	public boolean onCreateOptionsMenu(Menu menu){  
	 	// When OrdMain.NoScreen is set, only the share-preview item is added.
	 	if(OrdMain.NoScreen){
			AddMenu(menu, R.drawable.bt_retail_en, "分享预览");
		}else{   
			AddMenu(menu, R.drawable.bt_export_en, "分享");
			AddMenu(menu, R.drawable.bt_retail_en, "分享预览");
			AddMenu(menu, R.drawable.bt_search_en, "打开");
		}
	    return  super.onCreateOptionsMenu(menu); 
	}
	@Override  
	public boolean onOptionsItemSelected(MenuItem item){  
		// The switch compares item ids with the drawable ids passed to AddMenu. The shared
		// document url carries the row id and the app key, and the shared text is the style number
		// and name.
		String url = DB.POSTURL+"/GetDoc.aspx?tid=327&id="+dr.get("id")+"&type=GetDocImg&appkey="+User.AppKey;
		String content= "款号："+dr.get("style")+"\r\n品名："+dr.get("stylename");
		switch (item.getItemId()) { 
		 case R.drawable.bt_export_en: 
			   this.CallWxUrl(url,"示例软件款号分享",content, Func.HttpUrl(dr.get("Image1_PATH")));		   
			   break; 
		case R.drawable.bt_retail_en:
			Func.OpenWebWithBack(this, url,content,"");			
			break;
		case R.drawable.bt_search_en: 
			doClick(curImage); 				
			break;
		default:
			break;		
		
		 }
		return super.onOptionsItemSelected(item);	
	  }    	
	/**
	 * Opens the picture at full size. Its parent page supplies the page number and the path, and
	 * the caption is the style name plus the page title built the same way as in AddPage. Nothing
	 * happens while curImage is still null.
	 */
	void doClick(View v) {		
		if (v != null && v instanceof ZoomImageView) {  
				ViewGroup vg = (ViewGroup) v.getParent();
				int id=Func.ConvertInt(vg.getId());
				String imgpatch = Func.HttpUrl((String)vg.getTag());
				String content = dr.get("StyleName");
				content =content+"\r\n"+(id==1?"主图":"图片("+id+")");
				Func.OpenUrl(this, imgpatch, dr.get("style"), content);
		 } 
		 
		}
    
}
