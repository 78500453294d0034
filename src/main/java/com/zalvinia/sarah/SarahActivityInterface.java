/*
 * Operations a host activity offers to the fragments and helpers that receive it: fragment-stack
 * navigation, starting activities, reusing list-row views, message, question and wait dialogs, and
 * slots holding the current Condition, Command and Action so separate screens can pass them along
 * through the host. get and getMainActivity give access to concrete activities when a caller needs
 * more than this contract.
 */
package com.zalvinia.sarah;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.zalvinia.sarah.activities.MainActivity;
import com.zalvinia.sarah.activities.SarahActivity;
import com.zalvinia.sarah.data.Action;
import com.zalvinia.sarah.data.Command;
import com.zalvinia.sarah.data.Condition;
import com.zalvinia.sarah.data.Service;
import com.zalvinia.sarah.fragments.SarahFragment;

/**
 * Interface with commonly used operations in Sarah Activity
 */
public interface SarahActivityInterface {

	public void pushFragment(SarahFragment fragment, boolean isAllowBack);
	public void popFragment(SarahFragment fragment, boolean popTillThis);
	public void popCurrentFragment(boolean popTillThis);
    /**
     * getString, startActivity, overridePendingTransition and finish match Activity's own public
     * signatures, so an Activity subclass satisfies them by inheritance.
     */
    public String getString(int resId);
	public void updateOrientation();
	public void startActivity(Intent intent);
    public void overridePendingTransition(int enterAnim, int exitAnim);
    public View getReusableView(View convertView, int layoutId, ViewGroup viewGroup);
    public View getReusableView(View convertView, int layoutId, int itemType, ViewGroup viewGroup);

    /**
     * Message overloads take either literal strings or resource ints; the listener versions let
     * callers run code once the dialog is dismissed.
     */
    public void showMessage(final String title, final String message, DialogInterface.OnDismissListener listener);
    public void showMessage(final int title, final int message, DialogInterface.OnDismissListener listener);
    public void showMessage(final String title, final String message);
    public void showMessage(final String title);
    public void showMessage(final int title, final int message);
    public void showWait();
    public void showWaitWithText(int text);
    public void showWait(long delay);
    public void hideWait();
    public void hideWaitForError();
    public void hideWaitShowTickForASecond(final int message);
    /**
     * Title and message are strings while button arguments are ints; the choice comes back through
     * the OnClickListener's which-button argument.
     */
    public void showQuestion(final String title, final String message, int ok, int cancel, DialogInterface.OnClickListener listener);
    public void showQuestion(String title, String message, int ok, int cancel, int other, DialogInterface.OnClickListener listener);
    public void openService(final Service service);
    public SarahActivity get();
    public void finish();

    public Condition getCondition();
    public void setCondition(Condition condition);

    public Command getCommand();
    public void setCommand(Command command);

    public Action getAction();
    public void setAction(Action action);

    public MainActivity getMainActivity();
}
