package com.miriren.visitor.core;

import android.content.Context;

import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.miriren.visitor.MyApplication;
import com.miriren.visitor.utils.AppUtils;

import java.io.File;

/**
 * The image pipeline (Fresco): start, loading into SimpleDraweeView, and its disk cache, which
 * lives in its own folder outside the cache and files folders.
 */
public class AppInitializer {

    public static void init() {
        Context context = MyApplication.getAppContext();
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(context)
                .setMainDiskCacheConfig(DiskCacheConfig.newBuilder(context)
                        .setBaseDirectoryPath(getImageCacheDir(context))
                        .setBaseDirectoryName("image_cache")
                        .build())
                .build();
        Fresco.initialize(context, config);
    }

    private static File getImageCacheDir(Context context) {
        return context.getDir("fresco", Context.MODE_PRIVATE);
    }

    public static long getImageCacheSize(Context context) {
        return AppUtils.getFolderSize(getImageCacheDir(context));
    }

    public static void clearImageCache(Context context) {
        Fresco.getImagePipeline().clearCaches();
        AppUtils.clearFolder(getImageCacheDir(context));
    }

    /**
     * Shows the image at url; autoPlay starts animated images (GIF, WebP) by themselves.
     */
    public static void loadImage(SimpleDraweeView view, String url, boolean autoPlay) {
        view.setController(Fresco.newDraweeControllerBuilder()
                .setUri(url)
                .setAutoPlayAnimations(autoPlay)
                .setOldController(view.getController())
                .build());
    }
}
