// Stands in for the phone the app is installed on: its media storage and media framework are in place before the app starts.
package device;

import android.content.pm.ProviderInfo;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowContentResolver;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import brivadex.music.player.JustMusicApplication;

public class Phone extends JustMusicApplication {
    private static MediaProvider media;

    /** The first start's value of every static field of the app's classes and the database helper's manager. */
    private static final Map<Field, Object> process = new HashMap<>();

    @Override
    public void onCreate() {
        freshProcess();
        // bindService creates the real service and hands its binder to the connection.
        System.setProperty("robolectric.bindRealServices", "true");
        media = new MediaProvider();
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        media.attachInfo(this, info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        ShadowContentResolver.registerProviderInternal(android.provider.ContactsContract.AUTHORITY, ContactsProvider.create(this));
        MediaHooks.install(media.files());
        super.onCreate();
    }

    /**
     * A phone starts each launch in a new process; the host runs every test in one JVM, so the statics of the
     * app's classes (and of ORMLite's helper manager) go back to what they held at the first start.
     */
    private static void freshProcess() {
        try {
            if (process.isEmpty()) {
                List<String> names = new ArrayList<>();
                File root = new File(Phone.class.getClassLoader().getResource("brivadex/music/player/R.class").toURI())
                        .getParentFile().getParentFile().getParentFile().getParentFile();
                classes(root, "", names);
                names.add(OpenHelperManager.class.getName());
                for (String name : names) {
                    for (Field field : Class.forName(name, true, Phone.class.getClassLoader()).getDeclaredFields()) {
                        int modifiers = field.getModifiers();
                        if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                            field.setAccessible(true);
                            process.put(field, field.get(null));
                        }
                    }
                }
            } else {
                for (Map.Entry<Field, Object> entry : process.entrySet()) {
                    entry.getKey().set(null, entry.getValue());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void classes(File dir, String prefix, List<String> out) {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                classes(file, prefix + file.getName() + ".", out);
            } else if (file.getName().endsWith(".class") && prefix.startsWith("brivadex.")) {
                out.add(prefix + file.getName().substring(0, file.getName().length() - 6));
            }
        }
    }

    /** The sdcard root; each song sits in a folder named as in stubs/device/music. */
    public static File sdcard() {
        return media.sdcard();
    }

    /** The song files copied onto the sdcard at start. */
    public static List<File> songs() {
        return media.files();
    }

    /** After a file was written, added or deleted: rescans its MediaStore row and media hooks as a phone's scanner would. */
    public static void rescan(File file) {
        media.scan(file);
        MediaHooks.add(file);
    }
}
