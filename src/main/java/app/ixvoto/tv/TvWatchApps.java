/*
 * Opens a streaming service's TV app from an activity and finds an icon for it. open passes
 * WatchLaunchPolicy a backend that resolves each candidate package through PackageManager and
 * starts the chosen activity with an explicit intent built by launch. If the policy does not
 * report OPENED, a dialog explains the outcome and gives focus back to the view that held it
 * before. icon returns the icon of the first candidate that is installed, enabled and launchable.
 */
package app.ixvoto.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.View;

public final class TvWatchApps {
    public static void open(Activity activity, WatchLaunchPolicy.Service service) {
        // Captured before any dialog appears so focus can go back to the same view on dismissal;
        // it may be null when nothing had focus.
        View returnFocus=activity.getCurrentFocus();
        String label=WatchLaunchPolicy.label(service);
        WatchLaunchPolicy.Result result=WatchLaunchPolicy.open(service,new WatchLaunchPolicy.Backend(){
            @Override public WatchLaunchPolicy.Target resolve(String packageName,boolean leanback){
                PackageManager manager=activity.getPackageManager();
                Intent selector=leanback
                    ?manager.getLeanbackLaunchIntentForPackage(packageName)
                    :manager.getLaunchIntentForPackage(packageName);
                // The launch intent is discarded when it has no component or points at another
                // package's component.
                if(selector==null||selector.getComponent()==null
                        ||!packageName.equals(selector.getComponent().getPackageName()))return null;
                Intent explicit=launch(packageName,selector.getComponent().getClassName(),leanback);
                // Resolving the rebuilt explicit intent confirms that the system still maps it to
                // the same class and supplies the activity's enabled and exported flags.
                ResolveInfo resolved=manager.resolveActivity(explicit,0);
                ActivityInfo info=resolved==null?null:resolved.activityInfo;
                if(info==null||!packageName.equals(info.packageName)
                        ||!selector.getComponent().getClassName().equals(info.name))return null;
                // The target counts as enabled only when both the activity and its application are
                // enabled.
                return new WatchLaunchPolicy.Target(info.packageName,info.name,
                        info.enabled&&info.applicationInfo!=null&&info.applicationInfo.enabled,
                        info.exported,leanback);
            }
            @Override public void open(WatchLaunchPolicy.Target target){
                activity.startActivity(launch(target.packageName,target.className,target.leanback));
            }
        });
        // UNAVAILABLE means no candidate qualified, while FAILED means a qualifying activity threw
        // on start, so the title and message differ.
        if(result!=WatchLaunchPolicy.Result.OPENED){
            AlertDialog dialog=new AlertDialog.Builder(activity)
                    .setTitle(label+(result==WatchLaunchPolicy.Result.UNAVAILABLE
                            ?" is unavailable":" could not open"))
                    .setMessage(result==WatchLaunchPolicy.Result.UNAVAILABLE
                            ?"A supported "+label+" TV app is not available on this device. You can keep using your house guide or ask your host for help."
                            :"The TV could not open "+label+". You can try again or return to your house guide.")
                    .setPositiveButton("Back to Watch",(dialog1,which)->{}).create();
            dialog.setOnDismissListener(dialog1->{if(returnFocus!=null)returnFocus.requestFocus();});
            dialog.show();
            // The button exists only after show, and focusing it lets a remote's D-pad confirm
            // straight away.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
        }
    }

    public static Drawable icon(Activity activity,WatchLaunchPolicy.Service service){
        // Candidates are tried in policy order, and any lookup error moves on to the next package.
        for(String pkg:WatchLaunchPolicy.packages(service))try{
            ApplicationInfo info=activity.getPackageManager().getApplicationInfo(pkg,0);
            if(info.enabled&&(activity.getPackageManager().getLeanbackLaunchIntentForPackage(pkg)!=null
                    ||activity.getPackageManager().getLaunchIntentForPackage(pkg)!=null))
                return activity.getPackageManager().getApplicationIcon(info).mutate();
        }catch(PackageManager.NameNotFoundException|RuntimeException ignored){}
        // Null when no candidate is installed, enabled and launchable.
        return null;
    }
    /**
     * Both component and package are set, so the intent cannot resolve to another app. The
     * category follows the leanback flag.
     */
    private static Intent launch(String packageName,String className,boolean leanback){
        return new Intent(Intent.ACTION_MAIN).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addCategory(leanback?Intent.CATEGORY_LEANBACK_LAUNCHER
                        :Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(packageName,className)).setPackage(packageName);
    }
    private TvWatchApps(){}
}
