/*
 * Opens an SDK page in an activity of its own. The Builder packs the page's class name, a theme
 * and an arguments Bundle into an Intent, and onCreate unpacks them: it applies the theme before
 * super.onCreate and then adds the page under a fixed tag. That tag is how onBackPressed and
 * finish find the page again, so it can consume Back or run its closing transition.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.AppContext;

/**
 * The activity that hosts one SDK page: the fragment class named in its intent, with the given
 * arguments and theme. Back goes to the page first. Pages are opened through its Builder:
 * {@code FragmentLauncher.of(activity, OperateActivity.class).fragment(Page.class).start()}.
 */
public class FragmentLauncher extends FragmentActivity {
    /**
     * These intent extra keys are shared by the Builder, which writes them, and onCreate, which
     * reads them.
     */
    public static final String KEY_THEME = "AbsActivity.KEY_ACTIVITY_THEME";
    public static final String KEY_FRAGMENT = "AbsActivity.KEY_ENTRY_FRAGMENT";
    public static final String KEY_ARGUMENTS = "AbsActivity.KEY_FRAGMENT_ARGUMENTS";
    private static final String TAG_PAGE = "AbsActivity.TAG_PAGE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(KEY_THEME, 0);
        // The theme must be set before super.onCreate so that the window and views built
        // afterwards use it; 0 keeps the manifest theme.
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        String page = getIntent().getStringExtra(KEY_FRAGMENT);
        // On recreation, when savedInstanceState is non-null, the fragment manager restores the
        // page itself, and adding it again would create a duplicate. Without a page name the
        // activity stays empty.
        if (savedInstanceState == null && page != null) {
            // Fragment.instantiate builds the class by name through its no-argument constructor
            // and attaches the arguments Bundle, which is null if the intent carries none.
            Fragment fragment = Fragment.instantiate(this, page, getIntent().getBundleExtra(KEY_ARGUMENTS));
            // commitNow adds the page synchronously, so page() finds it as soon as onCreate
            // returns.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, TAG_PAGE).commitNow();
        }
    }

    private BaseFragment page() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_PAGE);
        // Returns null when no page was added or the page is not a BaseFragment; callers then fall
        // back to the activity's default behaviour.
        return fragment instanceof BaseFragment ? (BaseFragment) fragment : null;
    }

    @Override
    public void onBackPressed() {
        BaseFragment page = page();
        // For example, a page that returns true keeps the activity open, while false or no page
        // lets the default Back handling finish it.
        if (page == null || !page.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        // super.finish runs first, so the page's onFinish can override the pending transition
        // right after finishing, as overridePendingTransition requires.
        super.finish();
        BaseFragment page = page();
        if (page != null) {
            page.onFinish();
        }
    }

    public static Builder of(Activity from, Class<? extends FragmentLauncher> host) {
        return new Builder(from, host);
    }

    public static Builder with(Activity from, Class<? extends FragmentLauncher> host) {
        return of(from, host);
    }

    public static Builder create(Activity from, Class<? extends FragmentLauncher> host) {
        return of(from, host);
    }

    public static Builder launch(Activity from, Class<? extends FragmentLauncher> host) {
        return of(from, host);
    }

    /** Which page to open in which host, with what; each setter has the names callers use. */
    public static class Builder {
        private final Activity from;
        private final Intent intent;
        /**
         * Arguments collect across calls: putAll and putString overwrite earlier values under the
         * same key.
         */
        private final Bundle arguments = new Bundle();

        Builder(Activity from, Class<? extends FragmentLauncher> host) {
            this.from = from;
            intent = new Intent(from, host);
        }

        public Builder fragment(Class<? extends Fragment> page) {
            intent.putExtra(KEY_FRAGMENT, page.getName());
            return this;
        }

        public Builder to(Class<? extends Fragment> page) {
            return fragment(page);
        }

        public Builder entryFragment(Class<? extends Fragment> page) {
            return fragment(page);
        }

        public Builder setFragmentClass(Class<? extends Fragment> page) {
            return fragment(page);
        }

        public Builder theme(int theme) {
            intent.putExtra(KEY_THEME, theme);
            return this;
        }

        public Builder arguments(Bundle args) {
            if (args != null) {
                arguments.putAll(args);
            }
            return this;
        }

        public Builder setArguments(Bundle args) {
            return arguments(args);
        }

        /** An argument of the page. */
        public Builder extra(String key, String value) {
            arguments.putString(key, value);
            return this;
        }

        /** Starts the host with the SDK's opening transition. */
        public void start() {
            // The arguments are attached only here, so changes made to the builder after start do
            // not reach the launched page.
            intent.putExtra(KEY_ARGUMENTS, arguments);
            from.startActivity(intent);
            AppContext.CompatPicker anim = AppContext.getAnimState();
            if (anim != null) {
                // This is called right after startActivity, as overridePendingTransition requires;
                // without an anim state the system transition is used.
                from.overridePendingTransition(anim.enterAnim, anim.exitAnim);
            }
        }

        public void launch() {
            start();
        }

        public void show() {
            start();
        }
    }
}
