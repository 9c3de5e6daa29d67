package kk.applocker;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.squareup.picasso.Picasso;

import kk.androidutils.StoreUtils;
import kk.ads.StorageChecks;
import app.helper.MediaScanner;
import app.helper.VideoThumbnailHandler;
import app.helper.ContextRequestHandler;

/**
 * Keeps a static reference to itself for getAppContext and builds one shared Picasso instance for
 * the whole process.
 */
public class UILApplication extends Application {

    private static UILApplication instance;
    public static Picasso picasso;
    private SharedPreferences prefs;


    /**
     * Works only after onCreate has assigned instance. An earlier call throws a
     * NullPointerException.
     */
    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static void initImageLoader(Context context) {

        int memoryCacheSize;
        long maxMemory = Runtime.getRuntime().maxMemory();

        // The memory cache gets one eighth of the maximum heap. For example, a 256 MB heap gives a
        // 32 MB cache.
        memoryCacheSize = (int) (maxMemory / 8);


        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                context)
                .defaultDisplayImageOptions(
                        DisplayImageOptions.createSimple()).memoryCacheSize(memoryCacheSize)
                .memoryCache(new LruMemoryCache(memoryCacheSize)).threadPoolSize(2)
                .denyCacheImageMultipleSizesInMemory().threadPriority(Thread.MIN_PRIORITY)
                .build();

        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);

    }

    @Override
    public void onCreate() {

        super.onCreate();

        StoreUtils.initStoreName(0);

        // Assigned before the loaders and folder setup below, so anything they call through
        // getAppContext sees a context.
        instance = this;

        initImageLoader(getApplicationContext());

        picasso = new Picasso.Builder(getApplicationContext())
                .addRequestHandler(new VideoThumbnailHandler())
                .addRequestHandler(new ContextRequestHandler(this))
                .build();

        MediaScanner.createAppFolders();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Runs only until the flag is cleared, which happens after the first scan whatever its
        // result. The scan starts after a 2 s delay, and an interruption only logs and continues.
        // Every root that plain file calls cannot write is written in turn, so the last one is
        // kept. If every root is writable, the stored root is left unchanged.
        if (prefs.getBoolean("storage_test_first_time", true)) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    for (String mediaRoot : MediaScanner.getStorageRoots()) {
                        if (!StorageChecks.testWritable(mediaRoot)) {
                            prefs.edit().putString("storage_test_root", mediaRoot)
                                    .commit();
                        }
                    }
                    prefs.edit().putBoolean("storage_test_first_time", false).commit();
                }
            }.start();
        }
    }

}
