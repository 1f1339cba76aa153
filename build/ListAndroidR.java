/*
 * Loads the jar named by the first argument in a class loader whose parent is null, so android.R
 * and its nested classes come from that jar and not from the running JVM. For each listed kind it
 * prints one line per static int field.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;

/** Prints "type name id" for each public resource of android.R in the given android-all jar (see prepare.py). */
public class ListAndroidR {
    public static void main(String[] args) throws Exception {
        try (URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, null)) {
            for (String kind : new String[] {"attr", "id", "style", "string", "dimen", "color", "integer", "bool"}) {
                Class<?> c = Class.forName("android.R$" + kind, false, loader);
                for (Field f : c.getDeclaredFields()) {
                    // Only static int fields are printed, and getInt(null) reads them because
                    // static fields need no instance.
                    if (Modifier.isStatic(f.getModifiers()) && f.getType() == int.class) {
                        System.out.println(kind + " " + f.getName() + " " + f.getInt(null));
                    }
                }
            }
        }
    }
}
