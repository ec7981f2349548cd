/*
 * One button of a CustomDialogBuilder dialog: its label and what a press does.
 */
package com.brisavik.knsdk.livedata

import android.content.DialogInterface

class DialogOption(val text: String?, val listener: DialogInterface.OnClickListener?)
