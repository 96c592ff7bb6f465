/*
 * Builds the buttons of one page from TalismanServer's page data and keeps them current through
 * bus events while the fragment is resumed. onCreateView reads the page id from the arguments,
 * looks up the page and fills the buttons layout with populateButtonsLayout from
 * AbstractButtonFragment. onResume registers the fragment on the bus and reports the page as
 * shown; onPause undoes both. The subscribers rebuild the buttons when new data for this page
 * arrives and change one button's image on request.
 */
package com.zalvalor.talisman.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalvalor.talisman.R;
import com.zalvalor.talisman.bus.TalismanBusProvider;
import com.zalvalor.talisman.bus.event.CurrentPageUpdatedEvent;
import com.zalvalor.talisman.bus.event.NewPagesEvent;
import com.zalvalor.talisman.bus.event.UpdateButtonImageEvent;
import com.zalvalor.talisman.network.TalismanServer;
import com.zalvalor.talisman.network.model.Page;
import com.squareup.otto.Subscribe;

public class ButtonFragment extends AbstractButtonFragment {
    private static final String PAGE_KEY = "page_key";
    private int currentPageId;
    private RelativeLayout rootLayout;
    private LinearLayout buttonsLayout;

    public static ButtonFragment newInstance(int pageId) {
        ButtonFragment buttonFragment = new ButtonFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(PAGE_KEY, pageId);
        buttonFragment.setArguments(bundle);
        return buttonFragment;
    }

    @Subscribe
    public void handleNewPageEvent(NewPagesEvent event) {
        // Each page in the event is compared with this fragment's id; only a match rebuilds the
        // layout.
        for (Page page : event.getPages()) {
            if(currentPageId == page.getId()) {
                // The page is fetched again from the server by id; the event's page object is used
                // only for its id.
                Page currentPage = TalismanServer.INSTANCE.getPage(currentPageId);
                populateButtonsLayout(buttonsLayout, currentPage.getButtons().getButtons(), false);

                //Post a CurrentPageUpdatedEvent only if the currentPage has been added.
                TalismanBusProvider.INSTANCE.BUS.post(new CurrentPageUpdatedEvent(page.getId()));
            }
        }
    }

    @Subscribe
    public void handleUpdateButtonImageEvent(UpdateButtonImageEvent event) {
        updateButtonImage(event.getButtonId(), event.getImageId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // Arguments come from newInstance; the page must already be known to TalismanServer, since
        // its buttons are read straight away.
        currentPageId = arguments.getInt(PAGE_KEY);

        Page currentPage = TalismanServer.INSTANCE.getPage(currentPageId);

        rootLayout = (RelativeLayout) inflater.inflate(R.layout.buttons_layout, null);
        buttonsLayout = rootLayout.findViewById(R.id.buttons);
        populateButtonsLayout(buttonsLayout, currentPage.getButtons().getButtons(), false);
        return rootLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits bus updates to the resumed
        // fragment, in step with the shown and hidden messages sent to the server.
        TalismanBusProvider.INSTANCE.BUS.register(this);
        TalismanServer.INSTANCE.sendPageShownEvent(currentPageId);
    }

    @Override
    public void onPause() {
        super.onPause();
        TalismanBusProvider.INSTANCE.BUS.unregister(this);
        TalismanServer.INSTANCE.sendPageHiddenEvent(currentPageId);
    }
}
