// Stand-in for Kongzue DialogV3's com.kongzue.dialog.util.BaseDialog (not served): the common type
// of its dialogs, as handed to a button listener.
package com.kongzue.dialog.util;

public abstract class BaseDialog {
}
