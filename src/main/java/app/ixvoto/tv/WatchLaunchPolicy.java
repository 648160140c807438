/*
 * Picks and opens the app for a streaming service, reaching the platform only through Backend.
 * open walks the candidate packages in the order packages returns them and tries the leanback
 * launcher entry before the standard one for each. It opens the first target that echoes the
 * request and is enabled and exported. id and service convert between a Service and its lowercase
 * name.
 */
package app.ixvoto.tv;

import java.util.Locale;

/** Explicit streaming app launch policy. */
public final class WatchLaunchPolicy {
    public enum Service { YOUTUBE,NETFLIX,PRIME,DISNEY }
    public enum Result { OPENED,UNAVAILABLE,FAILED }

    public static final class Target {
        public final String packageName;
        public final String className;
        public final boolean enabled;
        public final boolean exported;
        public final boolean leanback;
        public Target(String packageName,String className,boolean enabled,boolean exported,
               boolean leanback){
            this.packageName=packageName;
            this.className=className;
            this.enabled=enabled;
            this.exported=exported;
            this.leanback=leanback;
        }
    }

    public interface Backend {
        Target resolve(String packageName,boolean leanback);
        void open(Target target);
    }

    /**
     * For example, PRIME gives "prime". Locale.ROOT keeps the result independent of the device
     * locale.
     */
    public static String id(Service service){return service.name().toLowerCase(Locale.ROOT);}
    public static Service service(String id){
        // Unknown or null ids give null.
        for(Service service:Service.values())if(id(service).equals(id))return service;
        return null;
    }
    public static String label(Service service){
        switch(service){
            case YOUTUBE:return "YouTube";
            case NETFLIX:return "Netflix";
            case PRIME:return "Prime Video";
            default:return "Disney+";
        }
    }
    public static String[] packages(Service service){
        switch(service){
            case YOUTUBE:return new String[]{"com.google.android.youtube.tv",
                    "com.amazon.firetv.youtube"};
            case NETFLIX:return new String[]{"com.netflix.ninja"};
            case PRIME:return new String[]{"com.amazon.amazonvideo.livingroom"};
            default:return new String[]{"com.disney.disneyplus"};
        }
    }

    public static Result open(Service service,Backend backend){
        // A missing service or backend is reported as unavailable rather than thrown.
        if(service==null||backend==null)return Result.UNAVAILABLE;
        for(String packageName:packages(service))
            for(boolean leanback:new boolean[]{true,false}){
                Target target;
                // A resolver that throws is treated like a missing app, and the search continues.
                try{target=backend.resolve(packageName,leanback);
                }catch(RuntimeException ignored){continue;}
                // The target must match the requested package and mode, name a class, and be
                // enabled and exported.
                if(target==null||!packageName.equals(target.packageName)
                        ||target.className==null||target.className.isEmpty()
                        ||!target.enabled||!target.exported
                        ||target.leanback!=leanback)continue;
                // The first acceptable target ends the search, so a failed start returns FAILED
                // without trying later candidates.
                try{backend.open(target);return Result.OPENED;}
                catch(RuntimeException ignored){return Result.FAILED;}
            }
        // For example, a service with two candidate packages, neither installed, makes four
        // resolve calls before ending here.
        return Result.UNAVAILABLE;
    }
    private WatchLaunchPolicy(){}
}
