/*
 * Stand-in for the Umeng update SDK (com.umeng.update), which cannot be had here: the button pressed
 * in the update dialog (UpdateStatus.Update, NotNow or Ignore).
 */
package com.umeng.update;

public interface UmengDialogButtonListener {
	void onClick(int status);
}
