/*
 * List dialog of three share choices built on LoaderListDialog. It supplies its rows through
 * loadItems and its request code through getRequestCode, and show() puts a single copy on screen.
 */
package com.velbevik.view.album;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.view.fragment.dialog.LoaderListDialog;
import com.velbevik.view.list.ListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Ways to share the picture shown in an album: make a postcard of it (12111111), send it by e-mail
 * (12111112) or share it on Facebook (12111113). The choice goes to the album's onItemChosen under
 * the request code 1046.
 */
public class ShareOptionsDialog extends LoaderListDialog {

    /**
     * Any earlier instance under the same tag is removed first, so only one copy is shown.
     */
    public static ShareOptionsDialog show(FragmentManager fm) {
        // The tag is the class's toString, "class " followed by the full class name, and show()
        // below uses the same string, so this removal finds any earlier copy.
        removeFragmentByTag(fm, ShareOptionsDialog.class.toString());
        ShareOptionsDialog dialog = new ShareOptionsDialog();
        // The dialog takes no parameters, but giving it an empty bundle means getArguments returns
        // a bundle rather than null.
        dialog.setArguments(new Bundle());
        dialog.show(fm, ShareOptionsDialog.class.toString());
        return dialog;
    }

    @Override
    protected final List<ListItem> loadItems() {
        List<ListItem> items = new ArrayList<>();
        // Each row is built from a short string, a localised label and the number that identifies
        // the choice.
        items.add(new ListItem("!", getString(R.string.Send_a_postcard), 12111111));
        items.add(new ListItem("\"", getString(R.string.Send_by_email), 12111112));
        items.add(new ListItem("f", getString(R.string.Share_on_Facebook), 12111113));
        return items;
    }

    @Override
    protected final int getRequestCode() {
        // Both hooks are final, so subclasses cannot change the rows or the code.
        return 1046;
    }
}
