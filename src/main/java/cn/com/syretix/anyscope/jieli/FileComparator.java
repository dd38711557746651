/*
 * Sorts SDFileInfo entries with directories before files, then by Name using case-sensitive
 * String.compareTo.
 */
package cn.com.syretix.anyscope.jieli;

import java.util.Comparator;

public class FileComparator implements Comparator<SDFileInfo> {

    @Override
    public int compare(SDFileInfo file1, SDFileInfo file2) {
        return (file1.IsDirectory && !file2.IsDirectory) ? -1000
                : (!file1.IsDirectory && file2.IsDirectory) ? 1000
                : file1.Name.compareTo(file2.Name);
    }
}
