package cn.m4399.operate;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Process;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Package inspector to get information about {@link PackageManager}.
 */
class PackageInspector {
    /**
     * 检测 Activity 组件是否声明完整。
     *
     * @param pm    包管理器
     * @param pkg   宿主包名
     * @param names Activity 的完整类名
     * @return Activity 声明不完整的问题列表
     */
    static List<String> findMissingActivities(PackageManager pm, String pkg, String[] names) {
        try {
            PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
            // Missing names are returned in the order of the expected list; a package that cannot
            // be found gives an empty list.
            return findMissingNames(info.activities, names);
        } catch (Throwable e) {
            // Ignore PackageManager.NameNotFoundException
            return new ArrayList<>();
        }
    }

    /**
     * 按名字比较声明完整性。
     *
     * @param realNames     实际声明的组件名字
     * @param expectedNames 期望声明的组件名字
     * @return 组件声明不完整的问题列表
     */
    private static List<String> findMissingNames(PackageItemInfo[] realNames, String[] expectedNames) {
        List<String> missing = new ArrayList<>();
        // No declared components gives an empty list, not a report of every name as missing, so
        // "empty" does not prove all names are present.
        if (realNames == null || realNames.length <= 0) {
            return missing;
        }

        for (String name : expectedNames) {
            boolean isDeclared = false;
            for (PackageItemInfo item : realNames) {
                if (name.equals(item.name)) {
                    isDeclared = true;
                    break;
                }
            }
            if (!isDeclared) {
                missing.add(name);
            }
        }

        return missing;
    }

    /**
     * 查找无法访问的 assets 文件名。
     *
     * @param assets 宿主应用的 assets 文件名
     * @return 异常的 assets 文件名
     */
    static List<String> findMissingAssets(String[] assets) {
        List<String> missing = new ArrayList<>();
        for (String asset : assets) {
            try {
                Context context = AppContext.getContext();
                // Without a context nothing is opened, so every asset passes.
                if (context != null) {
                    InputStream is = context.getResources().getAssets().open(asset);
                    is.close();
                }
            } catch (IOException ignore) {
                missing.add(asset);
            }
        }

        return missing;
    }

    /**
     * 判断主 Activity 是否自行处理了下列全部 configChanges：
     * orientation、screenSize、keyboardHidden、screenLayout、navigation、smallestScreenSize、fontScale。
     *
     * @param info 主 Activity 的配置描述信息
     * @return 所有 configChanges 被应用处理，返回 true，否则 false
     */
    private static boolean handlesAllConfigChanges(ActivityInfo info) {
        Integer[] configChanges = {
                ActivityInfo.CONFIG_ORIENTATION,
                ActivityInfo.CONFIG_SCREEN_SIZE,
                ActivityInfo.CONFIG_KEYBOARD_HIDDEN,
                ActivityInfo.CONFIG_SCREEN_LAYOUT,
                ActivityInfo.CONFIG_NAVIGATION,
                ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE,
                ActivityInfo.CONFIG_FONT_SCALE,
        };

        for (Integer configChange : configChanges) {
            // A bit is handled only when OR-ing it in leaves configChanges unchanged, so each
            // listed flag must be present.
            if ((configChange | info.configChanges) != info.configChanges) {
                return false;
            }
        }
        return true;
    }

    /**
     * 检测宿主的分屏相关配置。
     * <p>
     * 应用带有私有 flag 0x800 时直接通过；否则检查启动 Activity 的 resizeMode，
     * 不匹配时要求其处理全部所列的 configChanges。
     *
     * @param pm       包解析管理器
     * @param packName 宿主包名
     * @return true: 检测通过，false：检测不通过
     */
    static boolean isNonResizeable(PackageManager pm, String packName) {
        // Starts true so that a failed package lookup leaves the check passing.
        boolean fallback = true;
        try {
            PackageInfo packInfo = pm.getPackageInfo(packName, 0);
            ApplicationInfo appInfo = packInfo.applicationInfo;
            fallback = hasResizeFlagPrivate(appInfo);
            Logger.verbose("*************** appResizeableActivityFalse : %s", fallback);
        } catch (Exception e) {
        }

        if (fallback) {
            return true;
        }

        Intent launchIntent = new Intent(Intent.ACTION_MAIN, null);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setPackage(packName);

        List<ResolveInfo> giftInfoList = pm.queryIntentActivities(launchIntent, 0);
        Iterator<ResolveInfo> iterator = giftInfoList.iterator();
        // A package with no launcher activity gives a null info, which the null check below covers.
        ResolveInfo info = iterator.hasNext() ? iterator.next() : null;
        if (info != null) {
            ActivityInfo activityInfo = info.activityInfo;
            fallback = isResizeModeMatch(activityInfo);
            Logger.verbose("*************** launcherResizeableActivityFalse: %s", fallback);
            // Only when the resize mode does not match must the launcher activity handle all of
            // the listed config changes itself.
            if (!fallback) {
                return handlesAllConfigChanges(activityInfo);
            }
        }
        return true;
    }

    // 通过反射读取 applicationInfo 的私有 flags，检查 0x800 标志位
    private static boolean hasResizeFlagPrivate(Object receivers) {
        boolean hasResizeFlag = false;
        try {
            // Reflection on a hidden field; any failure reads as "flag not set".
            Field privateFlags = receivers.getClass().getDeclaredField("privateFlags");
            privateFlags.setAccessible(true);

            int getFlag = privateFlags.getInt(receivers);
            hasResizeFlag = (getFlag & 0x800) != 0;
        } catch (Exception ignored) {
        }
        return hasResizeFlag;
    }

    /**
     * 检测 Service 组件是否声明完整。
     *
     * @param pm    包管理器
     * @param pkg   宿主包名
     * @param names Service 的完整类名
     * @return Service 声明不完整的问题列表
     */
    static List<String> findMissingServices(PackageManager pm, String pkg, String[] names) {
        try {
            PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_SERVICES);
            return findMissingNames(info.services, names);
        } catch (Throwable e) {
            return new ArrayList<>();
        }
    }

    /**
     * 检测 SDK 的 FileProvider 是否以 "包名.operate.FileProvider" 为 authority 声明。
     *
     * @param pm      包解析管理器
     * @param pkgName 宿主包名
     * @return false: SDK 的 provider 使用了其他 authority，否则 true
     */
    static boolean hasForeignFileProvider(PackageManager pm, String pkgName) {
        String authority = pkgName + ".operate.FileProvider";
        // Only providers of this package running under this process uid are inspected.
        List<ProviderInfo> providers = pm.queryContentProviders(
                pkgName, Process.myUid(), 0);
        if (providers != null && providers.size() > 0) {
            try {
                for (ProviderInfo info : providers) {
                    if ("cn.m4399.operate.OpeFileProvider".equals(info.name)
                            && !authority.equals(info.authority)) {
                        return false;
                    }
                }
            } catch (Exception e) {
                // Ignore.
            }
        }

        return true;
    }

    /**
     * 获取宿主声明的权限名字。
     *
     * @param packageManager 包管理器
     * @param pkg            宿主包名
     * @return 权限名字数组
     */
    static List<String> getRequestedPermissions(PackageManager packageManager, String pkg) {
        try {
            PackageInfo info = packageManager.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
            // A package that requests no permissions can give a null array, which makes asList
            // throw; that is then caught and returned as an empty list.
            return Arrays.asList(info.requestedPermissions);
        } catch (Throwable e) {
            return new ArrayList<>();
        }
    }

    /**
     * 通过反射判断 Activity 的 resizeMode 是否等于 {@link #resizeMode}。
     *
     * @param activityInfo 宿主的 ActivityInfo
     * @return true：相等，false：不相等或读取失败
     */
    private static boolean isResizeModeMatch(ActivityInfo activityInfo) {
        boolean isMatch = false;
        try {
            Field resizeMode = activityInfo.getClass().getDeclaredField("resizeMode");
            resizeMode.setAccessible(true);

            int getRrReMode = resizeMode.getInt(activityInfo);
            // Compared with the mutable static below, which must be set before this check runs, or
            // it compares with 0.
            isMatch = getRrReMode == PackageInspector.resizeMode;
        } catch (Exception ignored) {

        }

        return isMatch;
    }

    public static int resizeMode;
}
