/*
 * Sets an item's category status to 1, then reads back whether that category is enabled. When it
 * is enabled, the confirm dialog opens for the item; otherwise GuideCountTask takes over for the
 * same item. Message 95 is posted before the work, and hideLoading follows unless the fragment is
 * finishing.
 */
package com.velbevik.view.guide;

import android.os.AsyncTask;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.CategoryQuery;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseFragment3;
import com.velbevik.view.fragment.dialog.ConfirmDialogHelper;

final class GuideRefreshTask extends AsyncTask {

    private final int itemId;
    private final BaseFragment3 fragment;

    GuideRefreshTask(BaseFragment3 fragment, int itemId) {
        this.fragment = fragment;
        this.itemId = itemId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        ((BaseMtripActivity)fragment.getActivity()).postEmptyMessage(95);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return refreshGuide();
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        if (!fragment.isFinishing()) {
            fragment.hideLoading();
            if ((Boolean)result) {
                ConfirmDialogHelper.show(fragment.getChildFragmentManager(), itemId);
            } else {
                (new GuideCountTask(fragment, itemId)).execute();
            }
        }
    }

    /**
     * The result starts as FALSE and is FALSE again after a logged exception, so a failed write or
     * read leads on to GuideCountTask rather than to the dialog.
     */
    private Boolean refreshGuide(){
        Boolean bool=Boolean.FALSE;
        try{
            CategoryQuery.setCategoryStatus(itemId, 1, (DatabaseManager)fragment.getDbHelper());
            bool = CategoryQuery.isCategoryEnabled(itemId, fragment.getDbHelper());

        }catch (Exception error){
            AppUtils.logError(error, false);
            bool = Boolean.FALSE;
        }
        return bool;
    }
}
