/*
 * Turns a sequence of files into a sequence of path strings: the file's own path when no base
 * directory is given, otherwise its path relative to that base. traverseFiles pairs this with a
 * RecursiveIterator so that looping over it lists the files under a directory as relative paths.
 */
package com.sun.tck.tools.file;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class  FileToStringIterator implements Iterator<String> {
    private Iterator<File> iterator;
    private File baseDir;

    /**
     * A null iterator is replaced by an empty one, so hasNext simply returns false.
     */
    public FileToStringIterator(File base, Iterator<File> iterator) {
        if (iterator == null) {
            List<File> list = Collections.emptyList();
            this.iterator = list.iterator();
        } else {
            this.iterator = iterator;
        }
        this.baseDir = base;
    }

    public void remove() {
        iterator.remove();
    }    

    /**
     * With a base, both paths are canonicalized and the base prefix is stripped, e.g. base /a and
     * file /a/b/c.txt give "b/c.txt". An IOException is rethrown as NoSuchElementException because
     * Iterator.next cannot throw checked exceptions.
     */
    public String next() {
        File next = iterator.next();
        try {
            return (baseDir == null) ? next.getPath() : 
                FileUtils.getRelativePath(baseDir, next,  null);
        } catch (IOException e) {
            throw new NoSuchElementException("Can not convert file to String: "+e);
        }
    }

    public boolean hasNext() {
        return iterator.hasNext();
    }
    
    /**
     * Each iterator() call starts a new walk, so the result can be looped over more than once.
     */
    public static Iterable<String> traverseFiles(final File base) {
        return new Iterable<String> () {
            public Iterator<String> iterator() {
                try {
                    return new FileToStringIterator(base, 
                        new RecursiveIterator(base.getAbsolutePath()));
                } catch (IOException ex) {
                    throw new IllegalArgumentException("Can not traverse:"+base, ex);
                }
            }
        };
    }
}
