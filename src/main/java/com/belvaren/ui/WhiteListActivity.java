package com.belvaren.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.MenuItem;

import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belvaren.ui.fragment.EditWhitelistFragment;
import com.belvaren.ui.fragment.WhitelistFragment;
import com.belvaren_marlin.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows either the whitelist email list or the enable/disable page in one container. Keeps a
 * page-to-fragment map that is rebuilt after recreation.
 */
public class WhiteListActivity extends BaseActivity
        implements EditWhitelistFragment.OnWhitelistActionListener {

    private static final String TAG = "WhiteListActivity";

    private static final String FRAGMENT_TAGS_KEY = "state_fragments_by_tag_keys";

    private static final String DISPLAYED_FRAGMENTS_KEY = "state_displayed_fragments";

    private Map<WhiteListPage, Fragment> fragmentsByPage;

    private WhiteListPage currentPage;

    /**
     * Reuses the existing list fragment so its state survives. The enable/disable page, in
     * contrast, is always created new.
     */
    private void showEmailListFragment() {
        Fragment emailListFragment = fragmentsByPage.get(WhiteListPage.LIST_EMAIL);

        if (emailListFragment != null) { // Use restored from savedInstanceState
            showFragment(emailListFragment, WhiteListPage.LIST_EMAIL);
        } else { // Create new
            showFragment(new EditWhitelistFragment(), WhiteListPage.LIST_EMAIL);
        }
    }

    private Fragment currentFragment() {
        return fragmentsByPage.get(currentPage);
    }

    /**
     * Replaces the fragment in root_activity_whitelist_email with the provided fragment and
     * remembers it as the current page.
     *
     * @param fragment Fragment to be displayed
     * @param page corresponding to the provided fragment
     */
    private void showFragment(Fragment fragment, WhiteListPage page) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction ft = fragmentManager.beginTransaction();

        // Animate fragment's appearance
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

        // The page label is the fragment tag. restoreFragments looks fragments up by it, so each
        // label must stay unique and unchanged.
        ft.replace(R.id.root_activity_whitelist_email, fragment, page.toString());

        ft.commit();

        // Update state
        currentPage = page;
        // One fragment per page; showing a page replaces its previous entry.
        fragmentsByPage.put(page, fragment);
    }

    @Override
    public void onToggleWhitelist() {
        showFragment(new WhitelistFragment(), WhiteListPage.ENABLE_DISABLE_WHITELIST);
    }

    @Override
    public void onExportWhitelist() {
        AlertDialog.Builder exportWhitelistDialog = new AlertDialog.Builder(this);
        exportWhitelistDialog.setTitle(R.string.export_whitelist);
        exportWhitelistDialog.setMessage(R.string.export_whitelist_details);
        exportWhitelistDialog.setPositiveButton(R.string.yes, new ExportWhitelistConfirmListener(this));
        exportWhitelistDialog.setNegativeButton(R.string.no, new ExportWhitelistCancelListener(this));
        exportWhitelistDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Back from the enable/disable page returns to the list instead of leaving the activity.
        if (this.currentFragment() != null && this.currentFragment() instanceof
                WhitelistFragment) {
            // Specify that we would like to return to the parent fragment
            showEmailListFragment();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The map must exist before restoreFragments fills it.
        this.fragmentsByPage = new HashMap<>();
        setContentView(R.layout.activity_whitelist_email);
        restoreFragments(savedInstanceState);
        // currentPage is null on first launch, so the list is shown then. After recreation the
        // FragmentManager has already reattached the displayed fragment.
        if (currentPage == null) {
            showEmailListFragment();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up from the list goes to AdminConsoleActivity, while Up from the enable/disable page
            // returns to the list. Either way the event is consumed.
            if (currentPage == WhiteListPage.LIST_EMAIL) {
                Intent intent = new Intent(this, AdminConsoleActivity.class);
                NavUtils.navigateUpTo(this, intent);
            } else if (currentPage == WhiteListPage.ENABLE_DISABLE_WHITELIST) {
                showEmailListFragment();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(DISPLAYED_FRAGMENTS_KEY, currentPage);

        outState.putParcelableArrayList(FRAGMENT_TAGS_KEY, new ArrayList<>(fragmentsByPage.keySet()));
    }

    /**
     * <p>When Android restores activity state that was saved via {@link #onSaveInstanceState(Bundle)},
     * it also restores any child fragments, but not the references to them held by this activity.
     *
     * <p>This method restores the current page and looks the saved child fragments up again by
     * their page tags.
     *
     * @param savedInstanceState State to be restored
     */
    private void restoreFragments(Bundle savedInstanceState) {
        if (savedInstanceState == null) { // Nothing to restore
            return;
        }

        currentPage = savedInstanceState.getParcelable(DISPLAYED_FRAGMENTS_KEY);

        ArrayList<WhiteListPage> passedTags =
                savedInstanceState.getParcelableArrayList(FRAGMENT_TAGS_KEY);

        // Rebuild the page-to-fragment map: for each saved page, ask the FragmentManager for the
        // fragment carrying that page's tag and keep it if it still exists.
        if (passedTags != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();

            for (WhiteListPage fragmentTag : passedTags) {
                Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag.toString());

                if (fragment != null) {
                    fragmentsByPage.put(fragmentTag, fragment);
                }
            }
        }
    }

    /**
     * Enum for the types of fragments this activity displays and the accompanying parcelable logic
     * to retain the previous fragment
     */
    enum WhiteListPage implements Parcelable {
        LIST_EMAIL("email_list_tag"), ENABLE_DISABLE_WHITELIST("enable_disable_whitelist_tag");

        private String label;

        WhiteListPage(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // Only the ordinal is written, so CREATOR must read it back the same way. Reordering
            // the constants changes what saved state restores to.
            parcel.writeInt(ordinal());
        }

        public static final Parcelable.Creator<WhiteListPage> CREATOR =
                new WhiteListPageCreator();
    }
}
