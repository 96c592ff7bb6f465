/*
 * Fills the toolbar layout with the tool-bar buttons of one page, taken from TalismanServer by the
 * page id in the arguments, through populateButtonsLayout inherited from AbstractButtonFragment.
 * While resumed it listens on the bus. A NewPagesEvent for its page refills the buttons, hides the
 * parent container when there are none and posts CurrentPageUpdatedEvent, and an
 * UpdateButtonImageEvent changes one button's image. Selecting a button also posts a
 * ToolBarButtonClickedEvent with the button's centre x position.
 */
package com.zalvalor.talisman.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalvalor.talisman.R;
import com.zalvalor.talisman.bus.TalismanBusProvider;
import com.zalvalor.talisman.bus.event.CurrentPageUpdatedEvent;
import com.zalvalor.talisman.bus.event.NewPagesEvent;
import com.zalvalor.talisman.bus.event.ToolBarButtonClickedEvent;
import com.zalvalor.talisman.bus.event.UpdateButtonImageEvent;
import com.zalvalor.talisman.network.TalismanServer;
import com.zalvalor.talisman.network.model.Button;
import com.zalvalor.talisman.network.model.Page;
import com.squareup.otto.Subscribe;

import java.util.List;

public class ToolBarFragment
    extends AbstractButtonFragment
{
    private static final String PAGE_ID = "page_id";

    private LinearLayout toolBarLayout;
    private int pageId;
    /**
     * Parent view passed to onCreateView; handleNewPageEvent shows or hides it depending on
     * whether the page has buttons.
     */
    private ViewGroup containerLayout;

    public static ToolBarFragment newInstance(
        int pageId
    )
    {
        final ToolBarFragment fragment = new ToolBarFragment();
        final Bundle args = new Bundle();

        args.putInt( PAGE_ID, pageId );

        fragment.setArguments( args );

        return fragment;
    }

    @Override
    public View onCreateView(
        LayoutInflater layoutInflater,
        ViewGroup parent,
        Bundle savedInstanceState
    )
    {
        final Bundle args = getArguments();

        // Any earlier setPageId value is overwritten here by the argument.
        pageId = args.getInt( PAGE_ID );

        final Page page = TalismanServer.INSTANCE.getPage( pageId );
        containerLayout = parent;

        final LinearLayout rootLayout = ( LinearLayout ) layoutInflater.inflate( R.layout.toolbar_layout, null );

        toolBarLayout = rootLayout.findViewById( R.id.toolbar );

        // The first fill does not change the container's visibility; only the update event does.
        populateButtonsLayout( toolBarLayout, page.getToolBarButtons().getButtons(), true );

        return rootLayout;
    }

    @Subscribe
    public void handleNewPageEvent(
        NewPagesEvent newPageEvent
    )
    {
        for( final Page page : newPageEvent.getPages() )
        {
            // Events for other pages are ignored, so only this fragment's page refreshes its
            // buttons.
            if( pageId == page.getId() )
            {
                final List< Button > buttons = page.getToolBarButtons().getButtons();

                populateButtonsLayout( toolBarLayout, buttons, true );

                if( containerLayout != null )
                {
                    // A page with no tool-bar buttons hides the whole container, and buttons
                    // appearing later show it again.
                    containerLayout.setVisibility( ( buttons.isEmpty() ) ? View.GONE : View.VISIBLE );
                }

                // Posted after the layout is refilled, so listeners see the updated toolbar.
                TalismanBusProvider.INSTANCE.BUS.post( new CurrentPageUpdatedEvent( page.getId() ) );
            }
        }
    }

    @Subscribe
    public void handleUpdateButtonImageEvent(
        UpdateButtonImageEvent updateButtonImageEvent
    )
    {
        updateButtonImage( updateButtonImageEvent.getButtonId(),
                           updateButtonImageEvent.getImageId() );
    }

    @Override
    public void onResume()
    {
        super.onResume();

        TalismanBusProvider.INSTANCE.BUS.register( this );
    }

    @Override
    public void onPause()
    {
        super.onPause();

        TalismanBusProvider.INSTANCE.BUS.unregister( this );
    }

    /**
     * Changes which page's events this fragment reacts to, until the next onCreateView resets it
     * from the arguments.
     */
    public void setPageId(
        final int pageId
    )
    {
        this.pageId = pageId;
    }

    @Override
    protected void buttonSelected(
        Button button,
        View selectedButtonImage
    )
    {
        super.buttonSelected( button, selectedButtonImage );
        // Posted after the superclass has handled the selection, carrying the horizontal centre of
        // the selected button's image.
        TalismanBusProvider.INSTANCE.BUS.post(
            new ToolBarButtonClickedEvent( getCenterXPosition( selectedButtonImage ) )
        );
    }
}
