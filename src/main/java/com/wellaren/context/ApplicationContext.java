/*
 * Sets up the app-wide state once per process. onCreate starts Fresco, registers the single forum
 * module, and creates the managers that screens reach by casting getApplicationContext() to this
 * class. The fields are assigned only in onCreate, which Android runs before any activity's
 * onCreate.
 */
package com.wellaren.context;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.zambian.newspaper.combined.R;

import core.app.data.forum.ForumModule;
import core.app.manager.ForumManager;
import core.app.manager.ForumSession;
import core.app.manager.MenuSettings;
import core.app.manager.ModuleManager;
import core.app.manager.ScreenTracker;
import core.app.manager.ThemeManager;
import core.app.manager.ToolbarObserver;
import core.app.manager.UrlProvider;

/**
 * The application: holds the managers every screen reads. The forum module comes from
 * res/values/settings.xml; the system property forum.url points it at another server.
 */
public class ApplicationContext extends Application {
    public ForumManager forumManager;
    public UrlProvider urlProvider;
    public ForumSession forumSession;
    public ThemeManager themeManager;
    public MenuSettings menuSettings;
    public ScreenTracker screenTracker;
    public ModuleManager moduleManager;
    public ToolbarObserver toolbarObserver;

    @Override
    public void onCreate() {
        super.onCreate();
        // Buffer memory chunks, the Java transcoder and disabled native code keep the image
        // pipeline off its native code paths.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true).build(), null, false);

        forumManager = new ForumManager();
        // The module id comes from the same integer resource MainActivity uses as the default
        // ARG_MODULE_ID, so a default launch finds this module in getModule.
        forumManager.addModule(new ForumModule(getResources().getInteger(R.integer.forum_module_id),
                getString(R.string.forum_name), System.getProperty("forum.url", getString(R.string.forum_url))));
        urlProvider = new UrlProvider();
        forumSession = new ForumSession();
        themeManager = new ThemeManager(this);
        menuSettings = new MenuSettings(this);
        screenTracker = new ScreenTracker();
        moduleManager = new ModuleManager();
        toolbarObserver = new ToolbarObserver();
    }
}
