package com.sun.tck.tools.file;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * This class implements iterator, which traverses recursively file list starting 
 * from the specified root (or from the given directories relative to it).
 * Files are returned if accepted by the filter; directories are entered if the
 * filter allows looking inside them.
 */
public class RecursiveIterator implements Iterator<File> {
    /**
     * Holds pending entries. Children are pushed to the front, so traversal is depth first.
     */
    private LinkedList inProcess = new LinkedList();
    private String root;
    private Filter filter;

    /**
     * Filter, which could be used to filter out skiped elements.
     */
    public static interface Filter {
        public boolean accept(String root, File file);
        public boolean doLookInside(String root, File file);
    }

    public RecursiveIterator(String root) throws IOException {
        this(root, null, FILE_FILTER);
    }


    public static class ExtensionFilter implements Filter {
        public String[] list;

        public ExtensionFilter(String[] extensions) {
            list = (extensions==null) ? new String[0] : extensions;
        }

        public ExtensionFilter(String extension) {
            this(new String[]{extension});
        }
        
        public boolean accept(String root, File file) {
            if (file.isFile()) {
                for (int i=0;i<list.length; i++) {
                    if (file.getName().endsWith(list[i])) {
                        return true;
                    }
                }
            }
            return false;
        }
        
        public boolean doLookInside(String root, File file) {
            return true;
        }
    }

    public static final Filter FILE_FILTER = new Filter() {
        public boolean accept(String root, File file) {
            return file.isFile();
        }

        public boolean doLookInside(String root, File file) {
            return true;
        }
    };

    /**
     * Constructs RecursiveIterator
     * @param root paths are relative to
     * @param dirs start directories relative to root, or null for the root itself
     * @param filter filter to apply
     */
    public RecursiveIterator(String root, String[] dirs, Filter filter) 
        throws IOException {
        File rootFile = new File(root);
        this.filter = filter;
        // The canonical root with a trailing separator is the root string handed to the filter on
        // every call.
        this.root = rootFile.getCanonicalPath();
        if (!this.root.endsWith(File.separator)) {
            this.root += File.separator;
        }

        if (dirs != null) {
            for (int i=0; i<dirs.length; i++) {
                inProcess.addLast(new File(this.root, dirs[i]));
            }
        } else {
            inProcess.addLast(new File(this.root));
        }
    }
                
    private File processIfDirectory(File current) {
        if ((current != null) && current.isDirectory()) {
            File[] list = current.listFiles();
            if (list != null) {
                for (int i=0; i<list.length; i++) {
                    try {
                        // Children whose canonical path leaves the directory are dropped, so a
                        // link to an ancestor cannot cause endless descent. doLookInside is also
                        // asked about plain files, and false drops them.
                        if (isNested(current, list[i]) && filter.doLookInside(root, list[i])) {
                            inProcess.addFirst(list[i]);
                        }
                    } catch (IOException e) {
                        throw new IllegalArgumentException("Can not obtain canonical path: "+e);
                    }
                }
            }
        }
        return current;
    }

    private boolean isNested(File parent, File file) throws IOException {
        String  parentPath = parent.getCanonicalPath();
        parentPath = parentPath.endsWith(File.separator) ? parentPath : 
            parentPath + File.separator;

        return file.getCanonicalPath().startsWith(parentPath);
    }

    public boolean hasNext()  {
        // Entries the filter rejects are discarded, and directories among them are expanded. An
        // accepted directory is expanded only when next returns it.
        while (!inProcess.isEmpty() && 
               !filter.accept(root, (File)inProcess.getFirst())) {
            processIfDirectory((File)inProcess.removeFirst());
        }
        return !inProcess.isEmpty();
    }
        
    public File next() {
        // Skips to an accepted entry first. When nothing is left, removeFirst throws
        // NoSuchElementException.
        hasNext();
        return processIfDirectory((File)inProcess.removeFirst());
    }    
    
    public void remove() {
    }
}
