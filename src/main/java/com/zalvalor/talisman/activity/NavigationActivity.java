/*
 * Shows a side drawer listing the server's navigation-type pages and a content area holding either
 * a navigation item tree or a projects list for the chosen page. Choosing a drawer page goes
 * through selectDrawerPage, which empties the fragment back stack, resets the depth to zero and
 * loads a root fragment. Opening an item with children, either from a bus event or when an
 * incoming sub page id is replayed in onStart, pushes the item onto navigationItemsStack, raises
 * level and adds a back-stack fragment. Back presses undo those three together. Bus events are
 * received only between onResume and onPause, and the drawer fields must be set up in onCreate
 * before any of this runs.
 */
package com.zalvalor.talisman.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalvalor.talisman.R;
import com.zalvalor.talisman.adapter.PagesArrayAdapter;
import com.zalvalor.talisman.bus.TalismanBusProvider;
import com.zalvalor.talisman.bus.event.CurrentPageUpdatedEvent;
import com.zalvalor.talisman.bus.event.NavigationSelectedEvent;
import com.zalvalor.talisman.bus.event.NewPagesEvent;
import com.zalvalor.talisman.fragment.NavigationFragment;
import com.zalvalor.talisman.fragment.ProgressBarFragment;
import com.zalvalor.talisman.fragment.ProjectsListFragment;
import com.zalvalor.talisman.network.TalismanServer;
import com.zalvalor.talisman.network.model.Item;
import com.zalvalor.talisman.network.model.Items;
import com.zalvalor.talisman.network.model.Page;
import com.zalvalor.talisman.util.TalismanSharedPreferences;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

public class NavigationActivity extends TalismanActivity {
    /**
     * Read from the launch intent's extras and also from the saved instance state, so both use
     * this one key.
     */
    private static final String SUB_PAGE_KEY = "SUB_PAGE_KEY";

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Items opened from the root down to the level now shown; the last element is the item whose
     * children are displayed and supplies the action bar title.
     */
    private final Stack<Item> navigationItemsStack = new Stack<Item>();
    private PagesArrayAdapter adapter;
    private String title;
    /**
     * Number of child fragments stacked above the root, 0 at the root. Back presses at the root
     * can push it below zero, so every check uses <= 0.
     */
    private int level;
    private boolean disableMenu;
    /**
     * While true, a back press with an empty back stack only shows a toast and disarms the flag; a
     * second press closes the server connection and leaves. Most user interactions re-arm it.
     */
    private boolean showAppExitToast = false;
    /**
     * Set by selectDrawerPage on a first start and consumed by the layout listener in onCreate,
     * which opens the drawer once.
     */
    private boolean shouldOpenDrawer = false;

    /**
     * CLEAR_TOP brings an existing instance of this activity forward and removes the activities
     * above it instead of stacking a new one.
     */
    public static Intent getIntent(Context context) {
        Intent intent = new Intent(context, NavigationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static Intent getIntent(Context context, Page page, int subPageId) {
        final Bundle extras = new Bundle();
        extras.putSerializable("page_key", page);
        extras.putInt(SUB_PAGE_KEY, subPageId);

        final Intent intent = new Intent(context, NavigationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(extras);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before anything else because onStart replays it through manageSubPageId after the
        // drawer exists.
        subPageId = getSubPageId(savedInstanceState);

        DrawerLayout layout = (DrawerLayout) getLayoutInflater().inflate(R.layout.project_drawer, null);
        // Runs on every layout pass, but the flag is reset after the first one. The drawer
        // therefore auto-opens at most once per request, 300 ms after layout.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (shouldOpenDrawer) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mDrawerLayout.openDrawer(Gravity.LEFT);
                        }
                    }, 300);
                }
                // Reset whether or not the drawer was opened, so later layout passes do nothing.
                shouldOpenDrawer = false;
            }
        });
        setContentView(layout);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.progressBar, ProgressBarFragment.newInstance());
        fragmentTransaction.commit();

        // The drawer, adapter and toggle are set up only when some page can be chosen.
        final Page page = findDefaultPage();
        if (page != null) {
            // The current page is recorded before setupDrawer, whose selectDrawerPage call reads
            // getCurrentPage.
            updateCurrentPage(page.getId());

            List<Page> pages = TalismanServer.INSTANCE.getPages();
            setupDrawer(retrieveNavigationPages(pages), page);
        }

        if (getSupportActionBar() != null) {
            // Opening or closing the overflow menu counts as interaction and re-arms the exit
            // toast.
            getSupportActionBar().addOnMenuVisibilityListener(new ActionBar.OnMenuVisibilityListener() {
                @Override
                public void onMenuVisibilityChanged(boolean isVisible) {
                    setShowAppExitToast(true);
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs after onCreate, so the drawer, toggle and root page already exist when the
        // sub-levels are rebuilt.
        manageSubPageId(subPageId);
    }

    @Override
    protected void onResume() {
        super.onResume();

        setShowAppExitToast(true);
        // Registering here and unregistering in onPause limits bus delivery and the page
        // shown/hidden events to the time the activity is in the foreground.
        TalismanBusProvider.INSTANCE.BUS.register(this);
        if (getCurrentPage() != null) {
            TalismanServer.INSTANCE.sendPageShownEvent(getCurrentPage().getId());
        }

        startLauncherActivityIfDisconnected();
    }

    @Override
    protected void onPause() {
        super.onPause();

        TalismanBusProvider.INSTANCE.BUS.unregister(this);
        if (getCurrentPage() != null) {
            TalismanServer.INSTANCE.sendPageHiddenEvent(getCurrentPage().getId());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after state restoration so the drawer indicator matches whether the drawer is
        // open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // With back-stack entries, one child fragment is popped. With none and the toast armed,
        // the press is swallowed. With none and the toast disarmed, the connection is closed and
        // super finishes the activity. The depth and item bookkeeping below runs in every case.
        // Example: at level 2 with stack [A, B], a press pops one fragment, gives level 1 and
        // stack [A], and sets the title to A's label.
        boolean mustCallSuper = true;
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if (showAppExitToast) {
                mustCallSuper = false;
                setShowAppExitToast(false);
                showAppExitToast();
            } else {
                TalismanServer.INSTANCE.closeConnection();
            }
        }

        if (mustCallSuper && !getSupportFragmentManager().popBackStackImmediate()) {
            super.onBackPressed();
        }
        level--;
        Item item = popPreviousItem();
        updateActionBarTitleWithItem(item);
        updateDrawerItemSelection();
        updateUiAutomatorPageElementWithItem(item);

        // The hamburger icon comes back once the root is reached; deeper levels show the up arrow
        // instead.
        if (level <= 0) {
            mDrawerToggle.setDrawerIndicatorEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        setShowAppExitToast(true);

        getMenuInflater().inflate(R.menu.actionbar_online_settings, menu);
        // The first overflow entry follows disableActionBarOverflow.
        menu.getItem(0).setEnabled(!disableMenu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the toggle consume the home button to open or close the drawer before other
        // handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.action_settings) {
            startActivity(ClientSettingsActivity.getIntent(this, R.xml.online_preferences));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Invalidates the menu in either case; LOCKED_CLOSED keeps the drawer shut and ignores swipes.
     */
    public void lockDrawer(boolean lock) {
        invalidateOptionsMenu();
        if (lock) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    public void disableActionBarOverflow(boolean disable) {
        this.disableMenu = disable;
        invalidateOptionsMenu();
    }

    @Subscribe
    public void handleNewPageEvent(NewPagesEvent event) {
        List<Page> pages = event.getPages();
        List<Page> navigationPages = retrieveNavigationPages(pages);
        // Reacts only when the event carries at least one navigation page. The adapter is then
        // refilled from the server's full page list rather than from the event's list.
        if (navigationPages.size() > 0) {
            adapter.clear();
            adapter.addAll(retrieveNavigationPages(TalismanServer.INSTANCE.getPages()));
            adapter.notifyDataSetChanged();

            if (getCurrentPage() != null) {
                for (Page page : pages) {
                    // Reselects the current page only at the root, because selectDrawerPage clears
                    // the back stack and would discard opened child levels.
                    if (page.getId() == getCurrentPage().getId() && level <= 0) {
                        selectDrawerPage(page);
                        break;
                    }
                }
            }
        }
    }

    @Subscribe
    public void handleNavigationItemSelectedEvent(NavigationSelectedEvent event) {
        setShowAppExitToast(true);
        Item item = event.getItem();
        final Items subItems = item.getItems();
        // Only items with a non-empty child list open a new level; leaf items only report the
        // touch below.
        final boolean canLoadSubItems = subItems != null &&
                subItems.getChildren() != null &&
                !subItems.getChildren().isEmpty();

        // Stored as -1 for leaf items; manageSubPageId ignores values that are not positive.
        subPageId = canLoadSubItems ? item.getId() : -1;
        if (canLoadSubItems) {
            pushCurrentItem(item);
            loadChildFragment(subItems);
            updateActionBarTitleWithItem(item);
            updateDrawerItemSelection();
            updateUiAutomatorPageElementWithItem(item);
        }

        // Sent for every tapped item, leaf or not.
        TalismanServer.INSTANCE.sendItemTouchEvent(item.getId());
    }

    /**
     * Keeps level, the drawer indicator and the back stack in step; onBackPressed reverses all
     * three.
     */
    private void loadChildFragment(Items items) {
        level++;
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        loadFragment(NavigationFragment.newInstance(items));
    }


    /**
     * Saved state takes precedence over the intent. Missing extras give -1; a bundle without the
     * key gives 0. Both are ignored by manageSubPageId.
     */
    private int getSubPageId(Bundle savedInstanceState) {
        int subPageId;
        if (savedInstanceState != null) {
            subPageId = savedInstanceState.getInt(SUB_PAGE_KEY);
        } else {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();

            subPageId = extras != null ? extras.getInt(SUB_PAGE_KEY) : -1;
        }
        return subPageId;
    }

    /**
     * Only positive ids are replayed. Example: root R holds item X (children Ix), which holds item
     * Y (children Iy, id 7). For id 7, generateViewStack leaves viewStack as Iy, Ix with Ix on top
     * and navigationItemsStack as [X, Y]. R is pushed and popped as the root fragment, then Ix and
     * Iy load as levels 1 and 2, and Y's label becomes the title.
     */
    private void manageSubPageId(int subPageId) {
        if (subPageId > 0) {
            final Items rootItems = getCurrentPage().getItems();
            final Stack<Items> viewStack = new Stack<Items>();

            // Cleared before the search, which rebuilds it front-first with add(0, …).
            navigationItemsStack.clear();
            if (rootItems != null) {
                generateViewStack(viewStack, subPageId, rootItems.getChildren());
            }

            if (!viewStack.isEmpty()) {
                viewStack.push(rootItems);

                String oldTitle = getCurrentPage() == null ? null : getCurrentPage().getTitle();
                final Fragment fragment = NavigationFragment.newRootInstance(viewStack.pop());
                // clearItems is false so the path just built by generateViewStack survives the
                // root load.
                loadRootFragment(fragment, oldTitle, false);
            }

            while (!viewStack.isEmpty()) {
                final Items subItems = viewStack.pop();
                loadChildFragment(subItems);
            }

            updateActionBarTitleWithCurrentItem();
            updateDrawerItemSelection();
            updateUiAutomatorPageElementToCurrentItem();
        }
    }

    /**
     * Depth-first search for the item whose child Items has the given id, stopping at the first
     * match. On the way back up, each ancestor is pushed onto viewStack after its descendant, so
     * the outermost ends on top, and each is prepended to navigationItemsStack, so the root-most
     * comes first. Items without children are skipped.
     */
    private void generateViewStack(Stack<Items> viewStack, int subPageId, List<Item> items) {
        for (Item item : items) {
            final Items child = item.getItems();

            if (item.getItems() == null) {
                continue;
            }

            if (child.getId() == subPageId) {
                navigationItemsStack.add(0, item);
                viewStack.push(child);
                return;
            } else {
                generateViewStack(viewStack, subPageId, child.getChildren());
                // A non-empty viewStack after recursing means the match lies in this item's
                // subtree, so this item joins the path and its later siblings are not searched.
                if (!viewStack.isEmpty()) {
                    navigationItemsStack.add(0, item);
                    viewStack.push(child);
                    break;
                }
            }
        }
    }


    /**
     * Builds a new list of only NAVIGATION pages, sorted by ascending id; the list passed in is
     * left as is.
     */
    private List<Page> retrieveNavigationPages(List<Page> pages) {
        List<Page> navigationPages = new ArrayList<Page>();
        for (Page next : pages) {
            if (Page.Type.NAVIGATION.equals(next.getType())) {
                navigationPages.add(next);
            }
        }
        sortPagesById(navigationPages);
        return navigationPages;
    }

    /**
     * Added to the back stack so a back press restores the previous level.
     */
    private void loadFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Root fragments are never on the back stack, and level returns to 0. A null title leaves the
     * action bar title unchanged, and the title field is stored only when an action bar exists.
     */
    private void loadRootFragment(Fragment fragment, String title, boolean clearItems) {
        this.level = 0;
        if (clearItems) {
            this.navigationItemsStack.clear();
        }
        if (title != null) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setIcon(R.drawable.ic_logo);
                getSupportActionBar().setTitle(title);
                this.title = title;
            }
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commit();
    }

    /**
     * Must run before selectDrawerPage, updateDrawerItemSelection or the lifecycle callbacks,
     * which all dereference mDrawerLayout, mDrawerList, adapter or mDrawerToggle.
     */
    private void setupDrawer(List<Page> pages, Page currentPage) {
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerLayout.setScrimColor(getResources().getColor(R.color.drawer_scrim_color));
        mDrawerList = findViewById(R.id.left_drawer);

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        adapter = new PagesArrayAdapter(this, pages);
        mDrawerList.setAdapter(adapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.string.on, R.string.off) {

            @Override
            public void onDrawerClosed(View drawerView) {
                setShowAppExitToast(true);
                // Closing the drawer ends the first-start state, so selectDrawerPage stops
                // requesting the automatic open.
                TalismanSharedPreferences talismanSharedPreferences = new TalismanSharedPreferences(NavigationActivity.this);
                talismanSharedPreferences.putFirstTimeApplicationStart(false);
                invalidateOptionsMenu();
                updateActionBarTitleWithCurrentItem();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                setShowAppExitToast(true);
                invalidateOptionsMenu();
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_logo);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
                    | ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_SHOW_TITLE);
        }

        // Runs last because it needs the toggle, adapter and list assigned above.
        selectDrawerPage(currentPage);
    }

    /**
     * A non-null item appends its label in the form " (label)", e.g. label "Axes" gives " (Axes)".
     * A null item only resets the value.
     */
    private void updateUiAutomatorPageElementWithItem(Item item) {
        final StringBuilder builder = new StringBuilder();
        resetUiAutomatorPageElementValue();

        if (item != null) {
            builder.append(" (").append(item.getLabel()).append(")");
            appendUiAutomatorPageElementValue(builder.toString());
        }
    }

    private void updateUiAutomatorPageElementToCurrentItem() {
        final StringBuilder builder = new StringBuilder();
        resetUiAutomatorPageElementValue();

        // Uses the innermost opened item, the same source as updateActionBarTitleWithCurrentItem.
        if (navigationItemsStack.size() > 0) {
            Item item = navigationItemsStack.lastElement();
            builder.append(" (").append(item.getLabel()).append(")");
            appendUiAutomatorPageElementValue(builder.toString());
        }
    }

    private void updateActionBarTitleWithItem(Item item) {
        if (getSupportActionBar() != null) {
            if (item != null) {
                getSupportActionBar().setTitle(item.getLabel());
            } else {
                // With no item, the title falls back to the current page's title, or empty when
                // there is no current page.
                String currentPageTitle = getCurrentPage() == null ? "" : getCurrentPage().getTitle();
                getSupportActionBar().setTitle(currentPageTitle);
            }
        }
    }

    private void updateDrawerItemSelection() {
        Page currentPage = getCurrentPage();

        // At the root, the current page's row is checked and the drawer closed. Deeper, all checks
        // are cleared because no page row matches the shown level.
        if (level <= 0 && currentPage != null) {
            for (int i = 0; i < mDrawerList.getAdapter().getCount(); i++) {
                Page page = (Page) mDrawerList.getAdapter().getItem(i);
                if (currentPage.getId() == page.getId()) {
                    mDrawerList.setItemChecked(i, true);
                    mDrawerLayout.closeDrawer(mDrawerList);
                } else {
                    mDrawerList.setItemChecked(i, false);
                }
            }
        } else {
            mDrawerList.clearChoices();
            adapter.notifyDataSetChanged();
        }
    }

    private void updateActionBarTitleWithCurrentItem() {
        if (getSupportActionBar() != null) {
            if (navigationItemsStack.size() > 0) {
                Item item = navigationItemsStack.lastElement();
                getSupportActionBar().setTitle(item.getLabel());
            } else {
                Page currentPage = getCurrentPage();
                // Falls back to the last title stored by loadRootFragment when there is no current
                // page or its id is -1.
                String currentPageTitle = currentPage == null || currentPage.getId() == -1 ? title : getCurrentPage().getTitle();
                getSupportActionBar().setTitle(currentPageTitle);
            }
        }
    }

    /**
     * Drops the top item and returns the new top. Example: [A, B] returns A; [A] returns null, so
     * callers fall back to the page title.
     */
    private Item popPreviousItem() {
        if (navigationItemsStack.size() >= 1) {
            navigationItemsStack.pop();
            return !navigationItemsStack.isEmpty() ? navigationItemsStack.lastElement() : null;
        } else {
            return null;
        }
    }

    private void pushCurrentItem(Item newItem) {
        navigationItemsStack.push(newItem);
    }

    /**
     * Order matters. The back stack and level are reset first, then the old page is reported
     * hidden before CurrentPageUpdatedEvent is posted, then the root fragment loads, and the
     * drawer row is checked last.
     */
    private void selectDrawerPage(Page page) {
        clearBackStack();
        level = 0;

        mDrawerToggle.setDrawerIndicatorEnabled(true);
        if (getCurrentPage() != null) {
            TalismanServer.INSTANCE.sendPageHiddenEvent(getCurrentPage().getId());
        }

        TalismanBusProvider.INSTANCE.BUS.post(new CurrentPageUpdatedEvent(page.getId()));

        int pageId = page.getId();
        switch (page.getType()) {

            case NAVIGATION:
                String oldTitle = getCurrentPage() == null ? null : getCurrentPage().getTitle();
                // oldTitle is read from getCurrentPage at this point, after the bus event has been
                // posted.
                loadRootFragment(NavigationFragment.newRootInstance(page.getItems()), oldTitle, true);
                resetUiAutomatorPageElementValue();
                break;

            case PROJECT:
                loadRootFragment(new ProjectsListFragment(), page.getTitle(), true);
                updateUiAutomatorPageElementValue("Projects List");
                break;

            default:
                String message = "Showing currentPage " + page.getTitle() + " of type " + page.getType() + " (Not Implemented)";
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                resetUiAutomatorPageElementValue();
                break;
        }

        // PROJECT pages are the one type not reported as shown here.
        if (page.getType() != Page.Type.PROJECT) {
            TalismanServer.INSTANCE.sendPageShownEvent(pageId);
        }

        for (int i = 0; i < mDrawerList.getAdapter().getCount(); i++) {
            Page drawerPage = (Page) mDrawerList.getAdapter().getItem(i);
            if (page.getId() == drawerPage.getId()) {
                mDrawerList.setItemChecked(i, true);

                TalismanSharedPreferences talismanSharedPreferences = new TalismanSharedPreferences(this);
                // On a first start, the drawer is flagged to open after layout instead of being
                // closed.
                if (!talismanSharedPreferences.isFirstTimeApplicationStart()) {
                    mDrawerLayout.closeDrawer(mDrawerList);
                } else {
                    shouldOpenDrawer = true;
                }
            } else {
                mDrawerList.setItemChecked(i, false);
            }
        }
    }

    /**
     * popBackStack only queues a pop, so the count stays fixed during the loop and one pop is
     * queued per entry.
     */
    private void clearBackStack() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStack();
        }
    }

    /**
     * Fallback order: the current page, then the page last displayed for this server type, then
     * the first home page among the sorted navigation pages, then the lowest-id navigation page,
     * otherwise null.
     */
    private Page findDefaultPage() {
        final Page currentPage = getCurrentPage();
        if (currentPage != null) {
            return currentPage;
        }

        TalismanSharedPreferences talismanSharedPreferences = new TalismanSharedPreferences(this);
        int lastDisplayedPageId = talismanSharedPreferences.getLastDisplayedPage(TalismanServer.INSTANCE.getServerData().getType());

        Page defaultPage = lastDisplayedPageId != -1 ? TalismanServer.INSTANCE.getPage(lastDisplayedPageId) : null;
        if (defaultPage == null) {
            List<Page> pages = retrieveNavigationPages(TalismanServer.INSTANCE.getPages());
            for (Page page : pages) {
                if (page.getIsHome()) {
                    defaultPage = page;
                    break;
                }
            }
            if (defaultPage == null && !pages.isEmpty()) {
                defaultPage = pages.get(0);
            }
        }
        return defaultPage;
    }


    private void sortPagesById(List<Page> pages) {
        Collections.sort(pages, new Comparator<Page>() {
            public int compare(Page a, Page b) {
                // Subtraction gives ascending id order, e.g. ids 5 and 2 give 3, so 2 sorts first.
                return (a.getId() - b.getId());
            }
        });
    }

    private void setShowAppExitToast(boolean showAppExitToast) {
        this.showAppExitToast = showAppExitToast;
    }

    private void showAppExitToast() {
        Toast.makeText(this, R.string.exit_application, Toast.LENGTH_SHORT).show();
    }

    /**
     * Gives the view id passed to the base activity as this screen's dialog container.
     */
    @Override
    protected int getDialogId() {
        return R.id.dialog;
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            final Page page = (Page) mDrawerList.getAdapter().getItem(position);

            // The page is saved per server type for findDefaultPage, and the first-start flag is
            // cleared before selecting, so selectDrawerPage closes the drawer rather than
            // scheduling it open.
            TalismanSharedPreferences talismanSharedPreferences = new TalismanSharedPreferences(NavigationActivity.this);
            talismanSharedPreferences.saveLastDisplayedPage(page.getId(),
                    TalismanServer.INSTANCE.getServerData().getType());
            talismanSharedPreferences.putFirstTimeApplicationStart(false);

            selectDrawerPage(page);
        }
    }
}
