/*
 * Runs the app's main screen: a four-tab host whose tabs all draw into one content container,
 * where module menus, module data views, a message list and favorites are added, shown and hidden
 * as tagged fragments. onCreate publishes this activity through Func, builds the tabs and opens
 * the first top module's menu tree. It then optionally sets up push and a printer, registers with
 * WeChat, and either lets the user pick a system or fetches a system message. Menu picks and
 * module requests go through MenuClick and OpenModule, which open child screens, token-carrying
 * URLs or fragments. lastMenuTree and lastModule remember which tagged fragment the first two tabs
 * show, so a tab switch can re-show it and hide the rest.
 */
package veltefen.winui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.gengcon.www.jcapi.api.JCAPI;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import veltefen.api.ShotShareUtil;
import veltefen.common.Func;
import veltefen.common.UserWait;
import veltefen.common.UserWaitRunAync;
import veltefen.common.enums.ContentType;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataTable;
import veltefen.winfrag.DataCube;
import veltefen.winfrag.DataList;
import veltefen.winfrag.MenuFavor;
import veltefen.winfrag.MenuTree;
import veltefen.winfrag.UserSample;
import veltefen.winorder.OrdIndex;
import veltefen.winorder.OrdMain;
import veltefen.winvip.VipMain;

import java.util.ArrayList;
import java.util.List;

public class FormMain extends veltefen.winui.FormBase implements View.OnClickListener {
    /**
     * The same id is used to create the API, to register, and to register again from the refresh
     * receiver.
     */
    private static final String APP_ID = "YOUR_WX_APP_ID"; // 微信APP_ID
    /**
     * Static so other classes can reach the instance; it stays null until onCreate reaches
     * RegToWx.
     */
    public static IWXAPI ApiWx;
    /**
     * Kept so onDestroy can unregister it; it stays null if onCreate failed before RegToWx.
     */
    BroadcastReceiver wxReceiver;
    /**
     * Creates and registers the WeChat API and re-registers whenever the refresh broadcast
     * arrives. It also runs the X5 setup and asks for camera and storage permissions. onCreate
     * calls it once, after the push and printer setup.
     */
    void RegToWx() {
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        ApiWx = WXAPIFactory.createWXAPI(this, APP_ID, true);

        // 将应用的appId注册到微信
        ApiWx.registerApp(APP_ID);
        // 监听微信刷新广播，收到后重新注册到微信
        registerReceiver(wxReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // 将该app注册到微信
                ApiWx.registerApp(APP_ID);
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        APPAplication.initX5(getContext());
        String[] PERMISSION_STORAGE = {
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};
        // Request code 1; the request is asynchronous, so this method returns before the user
        // answers.
        ActivityCompat.requestPermissions(this, PERMISSION_STORAGE, 1);
    }
    /**
     * Set only when system setting 3220 equals 3; with any other value it stays null.
     */
    public static JCAPI mApi;
    @SuppressWarnings("rawtypes")
    private Class[] lsCls = { UserSample.class, UserSample.class, UserSample.class, UserSample.class };
    private int[] lsImg = { R.drawable.tab_home_btn, R.drawable.tab_square_btn, R.drawable.tab_message_btn, R.drawable.tab_selfinfo_btn };
    /**
     * Each label is also its tab's tag, and TabChangeListener matches tags against these entries,
     * so a label and its routing change together.
     */
    private String[] lsTxt = { Func.StrConv("首页"), Func.StrConv("列表"), Func.StrConv("消息"), Func.StrConv("我的") };
    private LayoutInflater layout;
    private FragmentTabHost tabHost;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Func.UI and Func.FormMain are set before initView and OpenMenuTree because
        // TabChangeListener and OpenModule report errors through Func.UI. Any exception skips the
        // remaining steps and is shown by ShowWarning.
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.formmain);
            Func.UI = this;
            Func.FormMain = this;
            initView();
            // Opens the first top module's menu tree when there is one; this also selects tab 0.
            if (Func.TopModule.size() > 0) OpenMenuTree(Func.TopModule.get(0).ID);
            Func.SoundLoader(R.raw.di);
            Func.SoundLoader(R.raw.di2);
            // Push registration uses the user's unique name and runs only when flag 3200 is set.
            if (FM.GetSysFlg(3200)) XGPushManager.registerPush(getApplicationContext(), User.UniqueName());
            // Setting 3220 picks the printer path: 1 calls CreatePrint, 3 creates the JCAPI
            // instance with mCallBack, and other values set up neither.
            if (FM.GetSysInt(3220) == 1) Func.UI.CreatePrint();
            if (FM.GetSysInt(3220) == 3) mApi = JCAPI.getInstance(this, mCallBack);
            RegToWx();
            // For non-app users, names holds up to two systems granted by HasSys. Exactly one
            // opens at once; with none or two, the choice dialog is shown instead.
            if (!User.IsApp) {
                final List<String> names = new ArrayList<>();
                if (User.HasSys(1)) names.add("手机订货会");
                if (User.HasSys(2)) names.add("快乐导购");
                if (names.size() == 1) OpenUserSys(names.get(0));
                else {
                    // The dialog items come from names, so which indexes straight back into that
                    // list.
                    new AlertDialog.Builder(FormMain.this).setTitle(Func.StrConv("选系统")).setItems(Func.ToStrings(names), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            OpenUserSys(names.get(which));
                        }
                    }).create().show();
                }
            } else {
                // For app users the GetSysMsg result is kept in rst for success to read; failure
                // leaves nothing to show.
                new UserWait(FormMain.this, false, new UserWaitRunAync() {
                    String rst = null;

                    public boolean execute() throws Exception {
                        rst = DB.ExecuteScalar("GetSysMsg", UserId);
                        return true;
                    }

                    public void success() throws Exception {
                        // An empty or null message shows no dialog.
                        if (!Func.IsNull(rst))
                            ShowQuestion(new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Tab 2 is the message tab; selecting it runs
                                    // TabChangeListener, which adds or re-shows the message list.
                                    tabHost.setCurrentTab(2);
                                }
                            }, rst);
                    }

                    public void failure() {
                    }
                });
            }
        } catch (Exception ex) {
            ShowWarning(ex);
        }
    }

    /**
     * Maps a system name to its menu id and runs MenuClick with the name as title; unknown names
     * do nothing. Called from the startup choice and from OpenModule's menu-prefixed modules.
     */
    void OpenUserSys(String name) {
        if (name.equals("手机订货会")) MenuClick(R.id.sys_order, name);
        else if (name.equals("快乐导购")) MenuClick(R.id.sys_ecrm, name);
        else if (name.equals("BI报表")) MenuClick(R.id.sys_bi, name);
    }

    /**
     * setup must run before addTab so the tabs know the fragment manager and container.
     */
    private void initView() {
        layout = LayoutInflater.from(this);
        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        int count = lsCls.length;
        for (int i = 0; i < count; i++) {
            TabHost.TabSpec tabSpec = tabHost.newTabSpec(lsTxt[i]).setIndicator(getTabItemView(i));
            tabHost.addTab(tabSpec, lsCls[i], null);
        }
        // The listener is set after the tabs are added, so adding them does not run
        // TabChangeListener.
        tabHost.setOnTabChangedListener(TabChangeListener);
    }

    /**
     * Returns null before onCreate has run initView.
     */
    public TabHost getTabHost() {
        return tabHost;
    }

    /**
     * Builds a tab indicator from the icon and label at the same index.
     */
    private View getTabItemView(int index) {
        View view = layout.inflate(R.layout.tab_item_view, null);

        ImageView imageView = (ImageView) view.findViewById(R.id.imageview);
        imageView.setImageResource(lsImg[index]);

        TextView textView = (TextView) view.findViewById(R.id.textview);
        textView.setText(lsTxt[index]);

        return view;
    }

    /**
     * Required by View.OnClickListener; clicks routed here do nothing.
     */
    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.formmain_menu, menu);
        // Item visibility follows the user's systems and whether the related system variables are
        // set.
        menu.findItem(R.id.sys_order).setVisible(User.HasSys(1));
        menu.findItem(R.id.sys_ebuy).setVisible(!Func.IsNull(FM.GetSysVar(3005)));
        menu.findItem(R.id.sys_ecrm).setVisible(User.HasSys(2));
        menu.findItem(R.id.sys_bi).setVisible(!Func.IsNull(FM.GetSysVar(3003)));
        // When BI is shown, the sysuser biset value "0" hides it again; a failing query leaves
        // biset empty and the item visible.
        if (menu.findItem(R.id.sys_bi).isVisible()) {
            String biset = "";
            try {
                biset = DB.ExecuteScalarStr("select biset from sysuser where id=:1", User.ID);
            } catch (Exception e) {
            }
            if (biset.equals("0")) menu.findItem(R.id.sys_bi).setVisible(false);
        }
        SetTitle(menu, R.id.sys_module, "选平台");
        SetTitle(menu, R.id.sys_setting, "系统");
        SetTitle(menu, R.id.sys_order, "手机订货会");
        SetTitle(menu, R.id.sys_ebuy, "e订货");
        SetTitle(menu, R.id.sys_ecrm, "快乐导购");
        SetTitle(menu, R.id.sys_bi, "BI报表");
        SetTitle(menu, R.id.sys_setup, "用户参数");
        SetTitle(menu, R.id.sys_changepswd, "修改密码");
        SetTitle(menu, R.id.sys_share, "截屏分享");
        SetTitle(menu, R.id.sys_restart, "退出登录");
        SetTitle(menu, R.id.sys_update, "升级");
        SetTitle(menu, R.id.sys_info, "注册信息");
        SetTitle(menu, R.id.sys_web, "联系我们");

        // For user code 111 in company 160101, six items are hidden.
        if (User.UserCode.equals("111") && User.Company.equals("160101")) {
            menu.findItem(R.id.sys_module).setVisible(false);
            menu.findItem(R.id.sys_setup).setVisible(false);
            menu.findItem(R.id.sys_share).setVisible(false);
            menu.findItem(R.id.sys_update).setVisible(false);
            menu.findItem(R.id.sys_info).setVisible(false);
            menu.findItem(R.id.sys_web).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shown title is passed on so URL screens are captioned with the menu text.
        String title = item.getTitle().toString();
        MenuClick(item.getItemId(), title);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches on the menu id. Each case catches its own exception and shows it, so a failure
     * does not leave this method; ids without a case do nothing.
     */
    void MenuClick(int id, String title) {
        switch (id) {
            case R.id.sys_module:
                try {
                    final List<String> names = new ArrayList<>();
                    final List<Integer> ids = new ArrayList<>();
                    // names and ids are filled in step, so the dialog's which index selects the
                    // matching module id.
                    for (veltefen.common.Module mod : Func.TopModule) {
                        names.add(mod.DispName);
                        ids.add(mod.ID);
                    }
                    new AlertDialog.Builder(FormMain.this).setTitle(Func.StrConv("选平台")).setItems(Func.ToStrings(names), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            OpenMenuTree(ids.get(which));
                        }
                    }).create().show();
                } catch (Exception ex) {
                    ShowWarning(ex);
                }
                break;

            case R.id.sys_order:
                try {
                    // With flag 4079 set, the first row of DefOrder_GetLast reopens that order in
                    // OrdMain with its OrderId and BespeakId; with no rows, or the flag unset,
                    // OrdIndex opens.
                    if (FM.GetSysFlg(4079)) {
                        DataTable dt = DB.ExecuteDataTable("DefOrder_GetLast", UserId);
                        if (dt.Count() > 0)
                            OpenChild(OrdMain.class, -1, new String[]{"OrderId", "BespeakId"}, dt.opt(0).getInt("OrderId"), dt.opt(0).getInt("BespeakId"));
                        else OpenChild(OrdIndex.class, -1, null);
                    } else
                        OpenChild(OrdIndex.class, -1, null);
                } catch (Exception ex) {
                    ShowWarning(ex);
                }
                break;
            case R.id.sys_ebuy:
                try {
                    Func.OpenUrl(this, FM.GetSysVar(3005) + "token=" + User.Token, title, true);
                } catch (Exception ex) {
                    ShowWarning(ex);
                }
                break;
            case R.id.sys_ecrm:
                try {
                    // The value "VipMain" opens the native screen; any other value is used as a
                    // URL prefix as in sys_ebuy.
                    if(FM.GetSysVar(3006).equals("VipMain")){
                        OpenChild(VipMain.class, -1, null);
                    } else
                        Func.OpenUrl(this, FM.GetSysVar(3006) + "token=" + User.Token, title, true);
                } catch (Exception ex) {
                    ShowWarning(ex);
                }
                break;
            case R.id.sys_bi:
                try {
                    Func.OpenUrl(this, FM.GetSysVar(3003) + "token=" + User.Token, title, true);
                } catch (Exception ex) {
                    ShowWarning(ex);
                }
                break;
            case R.id.sys_setup:
                try {
                    // Goes through OpenModule, so this module follows the same routing by content
                    // type.
                    OpenModule(1447);
                } catch (Exception ex) {
                    ShowWarning(ex);
                }
                break;
            case R.id.sys_changepswd:
                try {
                    OpenChild(ChangePswd.class, -1, null);
                } catch (Exception ex) {
                    ShowWarning(ex);
                }
                break;

            case R.id.sys_share:
                try {
                    ShotShareUtil.shotShare(this);
                } catch (Exception ex) {
                    ShowWarning(ex);
                }
                break;
            case R.id.sys_restart:
                try {
                    ShowQuestion(new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // onDestroy is run here so the logout record and receiver release
                            // happen before Restart.
                            onDestroy();
                            Restart();
                        }
                    }, "是否退出登录？");
                } catch (Exception ex) {
                    ShowWarning(ex);
                }
                break;

            case R.id.sys_update:
                try {
                    UpdateManager up = new UpdateManager(this);
                    up.checkUpdate();
                } catch (Exception ex) {
                    ShowWarning(ex);
                }
                break;
            case R.id.sys_info:
                try {
                    // Each ideographic space (U+3000) becomes a line break, so every segment shows
                    // on its own line.
                    ShowMessage(DB.ExecuteScalar("GetRegInfo2", UserId).replace("\u3000", "\r\n"));
                } catch (Exception ex) {
                    ShowWarning(ex);
                }
                break;
            case R.id.sys_web:
                try {
                    // The scheme is added here, so SYSWeb holds only the host and path.
                    Func.OpenUrl(this, "http://" + CheckLogin.SYSWeb, title, true);
                } catch (Exception ex) {
                    ShowWarning(ex);
                }
                break;
        }
    }

    /**
     * 程序退出
     **/
    @Override
    protected void onDestroy() {
        try {
            // Records the logout with user id, IPv4 address, source type and "392"; a failure is
            // only printed, so teardown goes on.
            DB.ExecuteNonQuery("CheckLogout", User.ID, Func.IPHostv4(), User.SourceType, "392");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Skipped when RegToWx never ran and no receiver exists.
        if (wxReceiver != null) unregisterReceiver(wxReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back only asks; finish runs on confirm, and super.onBackPressed is not called.
        ShowQuestion(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }, "确认退出吗？");
    }

    /**
     * The tag is the tab label. Home re-shows the last menu tree, and List re-shows the last
     * module view. Messages and favorites are added on first visit and shown and refreshed later.
     * The fragments of the other tabs are hidden, and every change goes into one transaction
     * committed at the end.
     */
    TabHost.OnTabChangeListener TabChangeListener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tag) {
            try {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // Each branch replaces this first lookup with its own.
                Fragment frag = fm.findFragmentByTag(tag);
                if (tag.equals(lsTxt[0])) {
                    // Before any tree is opened, lastMenuTree is 0 and no fragment has tag "0", so
                    // only the hiding happens.
                    frag = fm.findFragmentByTag(String.valueOf(lastMenuTree));
                    if (frag != null && frag.isHidden()) {
                        ft.show(frag);
                        ((MenuTree) frag).SetTitle();
                    }
                    HideFrag(fm, ft, lastModule, "MenuFavor", "Message");
                } else if (tag.equals(lsTxt[1])) {
                    frag = fm.findFragmentByTag(String.valueOf(lastModule));
                    if (frag != null && frag.isHidden()) {
                        ft.show(frag);
                        SetTitle(frag);
                    }
                    HideFrag(fm, ft, lastMenuTree, "MenuFavor", "Message");
                } else if (tag.equals(lsTxt[2])) {
                    HideFrag(fm, ft, lastMenuTree, lastModule, "MenuFavor");
                    frag = fm.findFragmentByTag("Message");
                    // The cached messager is added under tag "Message" the first time; later
                    // visits show it and call DoSearch.
                    if (frag == null) ft.add(R.id.realtabcontent, getMessager(), "Message");
                    else {
                        ft.show(frag);
                        getMessager().B.DoSearch();
                    }
                    SetTitle(lsTxt[2], R.drawable.message);
                } else if (tag.equals(lsTxt[3])) {
                    HideFrag(fm, ft, lastMenuTree, lastModule, "Message");
                    frag = fm.findFragmentByTag("MenuFavor");
                    // Same pattern as messages: added once under "MenuFavor", later shown and
                    // refreshed with DoShow.
                    if (frag == null) ft.add(R.id.realtabcontent, getMenuFavor(), "MenuFavor");
                    else {
                        ft.show(frag);
                        getMenuFavor().DoShow();
                    }
                    SetTitle(lsTxt[3], R.drawable.favs);
                }
                ft.commit();
            } catch (Exception ex) {
                Func.UI.ShowWarning(ex);
            }
        }
    };

    /**
     * Module id of the menu tree last opened; 0 until OpenMenuTree runs.
     */
    int lastMenuTree;

    /**
     * Selecting tab 0 first runs TabChangeListener, which commits its own transaction. This method
     * then adds the tree tagged with the module id, or shows the existing one. Opening 5 then 7
     * adds tree 7, hides tree 5 and leaves lastMenuTree at 7.
     */
    public void OpenMenuTree(int moduleId) {
        tabHost.setCurrentTab(0);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment frag = fm.findFragmentByTag(String.valueOf(moduleId));
        if (frag == null) {
            frag = new MenuTree();
            Bundle bundle = new Bundle();
            bundle.putInt("ID", moduleId);
            frag.setArguments(bundle);
            ft.add(R.id.realtabcontent, frag, String.valueOf(moduleId));
        } else {
            ft.show(frag);
            ((MenuTree) frag).SetTitle();
        }
        if (moduleId != lastMenuTree)
            HideFrag(fm, ft, lastMenuTree);
        ft.commit();
        lastMenuTree = moduleId;
    }

    /**
     * Removes the fragment tagged with the module id; the transaction is committed even when
     * nothing matched. OpenModule uses it to evict the oldest open module.
     */
    public void CloseModule(int moduleId) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment frag = fm.findFragmentByTag(String.valueOf(moduleId));
        if (frag != null) ft.remove(frag);
        ft.commit();
    }

    /**
     * Module id of the data view last shown in tab 1; 0 until OpenModule shows one.
     */
    int lastModule;

    @Override
    public void OpenModule(int moduleId) {
        if (moduleId > 0)
            try {
                if (Func.AllModule.indexOfKey(moduleId) < 0) {
                    DataRow dr = DB.ExecuteDataRowStr("select * from sysmodule where id=" + moduleId);
                    veltefen.common.Module mod = new veltefen.common.Module(dr);
                    Func.AllModule.put(mod.ID, mod);
                }
                veltefen.common.Module mod = Func.AllModule.get(moduleId);
                if (mod.ContentType_2 == ContentType.Custom) {
                    if (mod.Diag.startsWith("http") || mod.Diag.startsWith("$URL")) {
                        String url = mod.Diag.replace("$URLHOST$", DB.POSTURLHost).replace("$URL$", DB.POSTURL);
                        if (!url.contains("?")) url += "?";
                        Func.OpenUrl(this, url + "token=" + User.Token + "&modid=" + mod.ID, mod.DispName, true);
                    } else if (mod.Diag.startsWith("菜单-")) {
                        // The three-character prefix is cut, so "菜单-BI报表" passes "BI报表" and opens
                        // sys_bi.
                        OpenUserSys(mod.Diag.substring(3));
                    } else {
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putInt("ModuleId", mod.ID);
                        bundle.putInt("TableId", mod.ContentId);
                        bundle.putString("DispName", mod.DispName);
                        // Only DataEdit modules get an ItemId, read from dataeditid for this
                        // module and user.
                        if ("DataEdit".equals(mod.Diag))
                            bundle.putInt("ItemId", Func.ConvertInt(DB.ExecuteScalar("dataeditid", mod.ID, UserId)));
                        // Diag names an activity class in veltefen.winui. If the name does not
                        // resolve, startActivity throws and the error reaches ShowWarning below.
                        intent.setClassName(this, "veltefen.winui." + mod.Diag);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                } else if (mod.ContentType_2 == ContentType.BI) {
                    // BI modules open as a child screen and do not join the tab fragments or
                    // RunModule.
                    OpenChild(DataBI.class, -1, new String[]{"TableId", "IconId"}, mod.ContentId, GetImage(mod.Icon));
                } else {
                    tabHost.setCurrentTab(1);
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    Fragment frag = fm.findFragmentByTag(String.valueOf(moduleId));
                    if (frag == null) {
                        // List content gets DataList; every other non-custom, non-BI type gets
                        // DataCube.
                        if (mod.ContentType_2 == ContentType.List) frag = new DataList();
                        else frag = new DataCube();
                        Bundle bundle = new Bundle();
                        bundle.putInt("ModuleId", mod.ID);
                        bundle.putInt("TableId", mod.ContentId);
                        bundle.putInt("IconId", GetImage(mod.Icon));
                        frag.setArguments(bundle);
                        ft.add(R.id.realtabcontent, frag, String.valueOf(moduleId));
                    } else ft.show(frag);
                    // Only the previous module's view is hidden; the menu tree was already hidden
                    // by the tab switch.
                    if (moduleId != lastModule) {
                        frag = fm.findFragmentByTag(String.valueOf(lastModule));
                        if (frag != null) ft.hide(frag);
                    }
                    ft.commit();
                    lastModule = moduleId;
                    // RunModule keeps at most nine open module views. When a tenth is added, the
                    // oldest fragment is removed in its own transaction and dropped from the list,
                    // so size 10 falls back to 9.
                    if (!Func.RunModule.contains(mod)) {
                        Func.RunModule.add(mod);
                        if (Func.RunModule.size() > 9) {
                            Func.FormMain.CloseModule(Func.RunModule.get(0).ID);
                            Func.RunModule.remove(0);
                        }
                    }
                    // SetTitle(mod) sets the title and icon, but a hidden view re-shown by the tab
                    // listener goes through SetTitle(Fragment) instead.
                    SetTitle(mod);
                }
            } catch (Exception ex) {
                Func.UI.ShowWarning(ex);
            }
    }

    DataList messager;

    /**
     * Created once and reused, so the tab shows the same list instance on each visit.
     */
    DataList getMessager() {
        if (messager == null) {
            messager = new DataList();
            Bundle bundle = new Bundle();
            bundle.putInt("TableId", 536);
            bundle.putInt("IconId", R.drawable.message);
            messager.setArguments(bundle);
        }
        return messager;
    }

    MenuFavor menuFavor;

    MenuFavor getMenuFavor() {
        // Created once and reused across visits to the favorites tab.
        if (menuFavor == null) menuFavor = new MenuFavor();
        return menuFavor;
    }

    /**
     * Tags go through toString, so int module ids and string tags both work; tags with no fragment
     * are skipped.
     */
    void HideFrag(FragmentManager fm, FragmentTransaction ft, Object... args) {
        for (Object tag : args) {
            Fragment frag = fm.findFragmentByTag(tag.toString());
            if (frag != null) ft.hide(frag);
        }
    }

    /**
     * The tag is parsed as a number, so only module-tagged fragments with a positive id get a
     * title.
     */
    public void SetTitle(Fragment fragment) {
        int id = Func.ConvertInt(fragment.getTag());
        if (id > 0) SetTitle(id);
    }

    public void SetTitle(int modid) {
        // An id missing from AllModule gives null, which SetTitle(Module) ignores.
        SetTitle(Func.AllModule.get(modid));
    }

    @Override
    public void SetTitle(veltefen.common.Module mod) {
        if (mod != null) try {
            setTitle(mod.DispName);
            // The action bar icon changes only when GetImage returns a positive resource id.
            int ico = GetImage(mod.Icon);
            if (ico > 0) getActionBar().setIcon(ico);
        } catch (Exception ex) {ShowWarning(ex);}
    }

    /***************
     * 打印机连接状态回调
     ************/
    JCAPI.CallBack mCallBack = new JCAPI.CallBack() {
        // Each printer event shows a toast through Func.UI.
        @Override
        public void onConnectSuccess() {

            Func.UI.ShowToast("精臣打印机连接成功");
        }

        @Override
        public void onConnectFail() {


            Func.UI.ShowToast("精臣打印机连接失败");
        }

        @Override
        public void disConnect() {

            Func.UI.ShowToast("精臣打印机断开");
        }

        @Override
        public void onAbnormalResponse(int i) {
            // The SDK's response code is shown as-is in the toast.
            Func.UI.ShowToast("精臣打印机异常："+i);
        }

        // Changes of the printer's charge level show nothing.
        @Override
        public void electricityChange(int i) {

        }
    };

}
