/*
 * Declares what a form offers to shared code: message, question and input dialogs, keyboard
 * control, launch-argument access, activity and child-form launching, view inflation and lookup,
 * phone and SMS calls, and access to the current Builder and FormBase.
 */
package veltefen.winui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import veltefen.control.PanelEx;

public interface UIBase
{
    boolean ShowMessage(String msg, Object... args);
    boolean ShowToast(String msg, Object... args);
    void ShowInput(DialogInterface.OnClickListener OK, int inputType, String title, String prompt, Object... args);

    boolean ShowWarning(Exception ex);
    boolean ShowWarning(String msg, Object... args);
    void ShowQuestion(DialogInterface.OnClickListener OK, String msg, Object... args);
    void ShowQuestion(DialogInterface.OnClickListener OK,
                      DialogInterface.OnClickListener Cancel, String msg, Object... args);

    void KeyboardShow(View view);
    void KeyboardHide();

    void SetIcon(int resid);
    void SetTitle(String title);
    void SetCurPanel(PanelEx panel);

    String GetString(String name);
    /**
     * Read launch arguments by name; Selector uses GetArgFlg for Multi and GetArgInt for TableId,
     * Orig and Dest.
     */
    String GetArg(String name);
    int GetArgInt(String name);
    boolean GetArgFlg(String name);

    void SetResultClose(int resultCode, String... args);

    void StartActivity(Intent intent);
    void StartActivityForResult(Intent intent, int requestCode);

    int GetTableId();
    int GetItemId();
    Builder B();
    void Close();

    ViewGroup GetRoot();
    View Inflater(int resource,  int idViewGroup);
    View Inflater(int resource, ViewGroup root);

    /**
     * argName and argValues pair by position. RdlcGrid passes three names with a style, TableId
     * and ItemId, and handles its requestCode 3 in onActivityResult.
     */
    void OpenChild(Class<?> cls, int requestCode, String[] argName, Object... argValues);

    void CallSms(String num, String text);
    void CallPhone(String num);

    void DoFavor(int favor);

    <T extends View> T findViewById(int id);
    int GetIconId();
    int GetImage(String name);
    int GetStringId(String name);
    Context getContext();
    FormBase getForm();
    void SetBuilder(Builder B1);
}
