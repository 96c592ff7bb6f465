/*
 * Tells the server which rendered page is on screen: the page is reported as shown on resume and
 * as hidden on pause, using the currentPageId inherited from BaseRenderingFragment.
 */
package com.zalvalor.talisman.fragment;

import android.os.Bundle;

import com.zalvalor.talisman.network.TalismanServer;

public class RenderingFragment extends BaseRenderingFragment {

    private static final String PAGE_ID = "page_id";

    public static RenderingFragment newInstance(int pageId) {
        RenderingFragment f = new RenderingFragment();
        Bundle args = new Bundle();
        // The page id is kept under page_id in the arguments bundle, which stays with the fragment
        // when it is recreated.
        args.putInt(PAGE_ID, pageId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onResume() {
        super.onResume();
        TalismanServer.INSTANCE.sendPageShownEvent(currentPageId);
    }

    @Override
    public void onPause() {
        super.onPause();
        TalismanServer.INSTANCE.sendPageHiddenEvent(currentPageId);
    }
}
