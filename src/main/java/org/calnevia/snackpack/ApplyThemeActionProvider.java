/*
 * Offers an action-bar submenu of six launchers. When one is picked, it asks that launcher to
 * apply this package as its icon theme, or opens that launcher's store page when it is absent. The
 * constructor fills mLaunchers with fixed ids 0 to 5. onPrepareSubMenu turns that list into menu
 * items and sets this provider as each item's click listener. onMenuItemClick switches on the same
 * ids to build the intent for that launcher. The ids in mLaunchers and the case labels must stay
 * in step, because an item's id is the only link between them.
 */
package org.calnevia.snackpack;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.view.ActionProvider;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/*
 * support for various launchers to launch the theme
 */

//ActionProvider class use android.support.v4.view.ActionProvider
public class ApplyThemeActionProvider extends ActionProvider implements MenuItem.OnMenuItemClickListener {
    /**
     * Sent in every intent as the icon pack's package; IconGridView repeats the same literal for
     * its drawable lookups.
     */
    private static final String THIS_PACKAGE="org.calnevia.snackpack";

    /**
     * Used for the package manager, starting activities, sending the broadcast and showing toasts.
     */
    private Context mContext;
    /**
     * Filled once in the constructor; each entry's id serves as its menu item id and order, and
     * selects its branch in onMenuItemClick.
     */
    private List<LauncherInfo> mLaunchers;

    public ApplyThemeActionProvider(Context context) {
        super(context);
        mContext = context;

        mLaunchers = new ArrayList<LauncherInfo>();
        // Each entry names a free and a paid package, and onPrepareSubMenu shows a launcher at top
        // level when either one is installed; where both names match, as for id 3, the two checks
        // test the same package.
        mLaunchers.add(new LauncherInfo(0, "Action Laucher Pro", "com.actionlauncher.playstore", "com.chrislacy.actionlauncher.pro", R.mipmap.icon_al));
        mLaunchers.add(new LauncherInfo(1, "ADW", "org.adw.launcher", "org.adwfreak.launcher", R.mipmap.icon_adw));
        mLaunchers.add(new LauncherInfo(2, "Apex", "com.anddoes.launcher", "com.anddoes.launcher.pro", R.mipmap.icon_apex));
        mLaunchers.add(new LauncherInfo(3, "Go", "com.gau.go.launcherex", "com.gau.go.launcherex", R.mipmap.icon_go));
        mLaunchers.add(new LauncherInfo(4, "Nova", "com.teslacoilsw.launcher", "com.teslacoilsw.launcher.prime", R.mipmap.icon_nova));
        mLaunchers.add(new LauncherInfo(5, "Smart", "ginlemon.flowerfree", "ginlemon.flowerpro", R.mipmap.icon_smart));
    }

    /**
     * Returning null leaves the menu item to open its submenu instead of showing a custom view.
     */
    @Override
    public View onCreateActionView() {
        // No action view; the launchers are offered through the submenu.
        return null;
    }

    /**
     * Returning true makes the framework call onPrepareSubMenu before the submenu is shown.
     */
    @Override
    public boolean hasSubMenu() {
        return true;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        // The submenu is rebuilt on every preparation, so clearing it first stops items piling up
        // and lets the top level follow installs and removals.
        subMenu.clear();
        PackageManager pm = mContext.getPackageManager();

        // The nested submenu takes mLaunchers.size(), which is 6 here, as both id and order, so it
        // sorts after ids 0 to 5 and its id lands in the default branch of onMenuItemClick.
        SubMenu expandedSubMenu = subMenu.addSubMenu(0, mLaunchers.size(), mLaunchers.size(), "More launchers...");

        // Installed launchers get a top-level item; every launcher, installed or not, also gets
        // one in the nested submenu, and both items carry the same id so their clicks take the
        // same path.
        for( LauncherInfo li: mLaunchers ) {
            if (isInstalled(pm, li.freePackage) || isInstalled(pm, li.paidPackage)) {
                subMenu.add(0, li.id, li.id, li.name )
                        .setIcon( li.iconResource )
                        .setOnMenuItemClickListener( this );
            }
            expandedSubMenu.add(0, li.id, li.id, li.name )
                    .setIcon( li.iconResource )
                    .setOnMenuItemClickListener( this );
        }
    }

    /**
     * Probes one package name: a returned PackageInfo means present, and NameNotFoundException
     * means absent.
     */
    private boolean isInstalled(PackageManager pm, String packageName) {
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // The item id is the LauncherInfo id, so each case must match the constructor entry with
        // that id; an id without a case is consumed with no action.
        switch( menuItem.getItemId() ) {
            case 0:
                //Action Launcher
                Intent al = mContext.getPackageManager().getLaunchIntentForPackage("com.actionlauncher.playstore");
                // A launch intent exists only when the free package is installed, while the store
                // fallback below opens the paid package's page.
                if(al != null) {
                    //al installed
                    al.putExtra("apply_icon_pack", THIS_PACKAGE);
                    mContext.startActivity(al);
                } else {
                    //al isn't installed
                    Intent alMarket = new Intent(Intent.ACTION_VIEW);
                    //use pro package id for paid version
                    alMarket.setData(Uri.parse("market://details?id=com.chrislacy.actionlauncher.pro"));
                    mContext.startActivity(alMarket);
                    Toast.makeText(mContext, mContext.getString(R.string.al_market), Toast.LENGTH_SHORT).show();
                }
                break;
            case 1:
                //ADW
                Intent adw = new Intent("org.adw.launcher.SET_THEME");
                // An activity query on this action decides the branch, so nothing is started
                // unless some app handles it; the chooser lets the user pick when several do.
                adw.putExtra("org.adw.launcher.theme.NAME", THIS_PACKAGE);
                //check if the intent can be resolved/adw is installed.
                if(mContext.getPackageManager().queryIntentActivities(adw, 0).size() != 0) {
                    //adw installed
                    mContext.startActivity(Intent.createChooser(adw, "activating theme..."));
                } else {
                    //adw not installed - goto market
                    Intent adwMarket = new Intent(Intent.ACTION_VIEW);
                    adwMarket.setData(Uri.parse("market://details?id=org.adw.launcher"));
                    mContext.startActivity(adwMarket);
                    Toast.makeText(mContext, mContext.getString(R.string.adw_market), Toast.LENGTH_SHORT).show();
                }
                break;
            case 2:
                //Apex
                Intent apex = new Intent("com.anddoes.launcher.SET_THEME");
                apex.putExtra("com.anddoes.launcher.THEME_PACKAGE_NAME", THIS_PACKAGE);
                // Started without a prior check, so a missing handler surfaces as
                // ActivityNotFoundException and the catch turns it into the store fallback; the
                // success toast comes after startActivity so it is skipped when the start throws.
                apex.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    mContext.startActivity(apex);
                    Toast.makeText(mContext, mContext.getString(R.string.finish_apply), Toast.LENGTH_LONG).show();
                } catch (ActivityNotFoundException anfe) {
                    //apex wasn't installed
                    Intent apexMarket = new Intent(Intent.ACTION_VIEW);
                    apexMarket.setData(Uri.parse("market://details?id=com.anddoes.launcher"));
                    mContext.startActivity(apexMarket);
                    Toast.makeText(mContext, mContext.getString(R.string.apex_market), Toast.LENGTH_SHORT).show();
                }
                break;
            case 3:
                //GO
                //Use free version package id for paid version
                Intent goApply = mContext.getPackageManager().getLaunchIntentForPackage("com.gau.go.launcherex");

                // Presence is judged by the free package's launch intent, but the theme itself
                // goes out as a broadcast, which raises no error when nothing receives it.
                if (goApply!=null) {
                    Intent go = new Intent("com.gau.go.launcherex.MyThemes.mythemeaction");
                    go.putExtra("type", 1);
                    go.putExtra("pkgname", THIS_PACKAGE);
                    mContext.sendBroadcast(go);
                    Toast.makeText(mContext,mContext.getString(R.string.go_applied), Toast.LENGTH_LONG).show();
                } else {
                    Intent goMarket = new Intent(Intent.ACTION_VIEW);
                    goMarket.setData(Uri.parse("market://details?id=com.gau.go.launcherex"));
                    mContext.startActivity(goMarket);
                    Toast.makeText(mContext,mContext.getString(R.string.go_market), Toast.LENGTH_SHORT).show();
                }
                break;
            case 4:
                //Nova
                Intent nova = new Intent("com.teslacoilsw.launcher.APPLY_ICON_THEME");
                //use pro/paid version package id for paid version
                nova.setPackage("com.teslacoilsw.launcher");
                // setPackage above limits the intent to the free package name, so with only the
                // paid package installed the start throws and the store page opens.
                nova.putExtra("com.teslacoilsw.launcher.extra.ICON_THEME_TYPE", "GO");
                nova.putExtra("com.teslacoilsw.launcher.extra.ICON_THEME_PACKAGE", THIS_PACKAGE);
                try {
                    mContext.startActivity(nova);
                } catch (ActivityNotFoundException anfe) {
                    //nova wasn't installed
                    Intent novaMarket = new Intent(Intent.ACTION_VIEW);
                    novaMarket.setData(Uri.parse("market://details?id=com.teslacoilsw.launcher"));
                    mContext.startActivity(novaMarket);
                    Toast.makeText(mContext,mContext.getString(R.string.nova_market), Toast.LENGTH_SHORT).show();
                }
                break;
            case 5:
                //Smart
                Intent smart = new Intent().setAction("ginlemon.smartlauncher.setGSLTHEME");
                // As in case 1, an activity query gates the start, so this branch needs no
                // ActivityNotFoundException handler.
                smart.putExtra("package", THIS_PACKAGE);
                //check if the intent can be resolved/smart is installed.
                if(mContext.getPackageManager().queryIntentActivities(smart, 0).size() != 0) {
                    //smart installed
                    mContext.startActivity(smart);
                } else {
                    //smart not installed - goto market
                    Intent smartMarket = new Intent(Intent.ACTION_VIEW);
                    smartMarket.setData(Uri.parse("market://details?id=ginlemon.flowerfree"));
                    mContext.startActivity(smartMarket);
                    Toast.makeText(mContext,mContext.getString(R.string.smart_market), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }

        // Always true, so every click counts as handled, including ids that reach the default
        // branch.
        return true;
    }

    /**
     * Fixed record of one launcher: the id used for menu and switch, the display name, the two
     * package names probed for installation, and the icon shown on its items.
     */
    private class LauncherInfo {
        public final int id;
        public final String name;
        public final String freePackage;
        public final String paidPackage;
        public final int iconResource;

        public LauncherInfo(int id, String name, String freePackage, String paidPackage, int iconResource) {
            this.id = id;
            this.name = name;
            this.freePackage = freePackage;
            this.paidPackage = paidPackage;
            this.iconResource = iconResource;
        }
    }
}
