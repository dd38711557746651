package cn.com.syretix.anyscope.jieli;

/**
 * A file or folder as the review list shows it; FileComparator sorts these.
 */
public class SDFileInfo {
    public boolean IsDirectory;
    public String Name;
    public String Path;

    /** The list shows the name. */
    @Override
    public String toString() {
        return Name;
    }
}
