package app.fileexplore;

/**
 * An entry of a FileExplorer listing: a folder (DirectoryEntry, item type 0) or a file
 * (FileItem, item type 1).
 */
public interface NamedEntry {
    String getName();

    default int getItemType() {
        return 0;
    }

    default int getSortOrder() {
        return 0;
    }
}
