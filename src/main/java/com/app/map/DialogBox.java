/*
 * Wraps an Android AlertDialog.Builder bound to the running activity instance. Callers set a title
 * and up to three buttons, then show builds and displays the dialog.
 */
package com.app.map;

import com.mr.anhei.MMSMS.small.Diablo3_MMSMS_Small;

public final class DialogBox
{

    android.app.AlertDialog.Builder builder;

    public DialogBox()
    {
        builder = new android.app.AlertDialog.Builder(Diablo3_MMSMS_Small.instance);
    }

    public void show()
    {
        builder.show();
    }

    public void setTitle(String title)
    {
        if(builder != null)
            builder.setTitle(title);
    }

    /**
     * Index 0 sets the positive button, 1 the negative and 2 the neutral. Any other index is
     * ignored.
     */
    public void setButton(String label, int index, android.content.DialogInterface.OnClickListener handler)
    {
        switch(index)
        {
        case 0:
            builder.setPositiveButton(label, handler);
            break;

        case 1:
            builder.setNegativeButton(label, handler);
            break;

        case 2:
            builder.setNeutralButton(label, handler);
            break;
        }
    }
}
