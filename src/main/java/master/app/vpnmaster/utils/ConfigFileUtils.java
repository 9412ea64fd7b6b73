/*
 * Reads a raw resource as one UTF-8 string, and writes a string to a file, replacing what the file
 * held before.
 */
package master.app.vpnmaster.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Scanner;

public class ConfigFileUtils {
    public static String readRawText(Context context, int resId) {
        try (Scanner scanner = new Scanner(context.getResources().openRawResource(resId), "UTF-8")) {
            // The \A delimiter matches only at the start of the input, so next() returns the whole
            // resource; an empty resource makes next() throw NoSuchElementException.
            return scanner.useDelimiter("\\A").next();
        }
    }

    public static void writeText(File file, String text) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        } catch (IOException e) {
            // Write failures are only printed, so the caller cannot tell that the file was not
            // written.
            e.printStackTrace();
        }
    }
}
