/*
 * Holds process-wide state in static fields: the live and vod group lists, the favourites and the
 * panel address. It also offers file helpers that delete a file or write a group list with Java
 * serialization.
 */
package myapp.embratoria.g10.data;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ChannelStore {

    // The playlist panel
    public static String serverUrl = "http://panel.streamco.example/";

    /**
     * The references are final but their contents are not; every class, and each test, shares
     * these same lists.
     */
    public static final ArrayList<ChannelGroup> liveGroups = new ArrayList<>();
    public static final ArrayList<ChannelGroup> vodGroups = new ArrayList<>();
    public static final Favourites favourites = new Favourites();

    public static void deleteFile(File file) {
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Java serialization needs ChannelGroup, and every Channel inside it, to be Serializable; an
     * existing file is overwritten.
     */
    public static void saveGroups(File file, List<ChannelGroup> groups) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(groups);
        }
    }
}
