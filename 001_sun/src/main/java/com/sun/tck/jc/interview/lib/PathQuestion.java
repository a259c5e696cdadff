/*
 * Keeps a question's answer as a File array parsed from a path string, resolving relative entries
 * against the folder stored in the shared map under baseTag. Setting a value always replaces the
 * files, but only an answer the validator accepts is written back to the map as a path and passed
 * to the listeners. getNext either moves on through the resolver or returns the validator's error
 * question.
 */
package com.sun.tck.jc.interview.lib;

import com.sun.interview.FileFilter;
import com.sun.interview.Interview;
import com.sun.interview.Question;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A question answered by a list of files, given as a path (entries joined by the path
 * separator). A relative entry is taken in the folder that the question named by baseTag holds.
 * The validator sees the files as a File[]; the map holds and the export writes the path of the
 * files as they were resolved.
 */
public class PathQuestion extends Question implements InterviewEntry {

    private InterviewPathResolver resolver = InterviewPathResolver.Null;
    private Validator validator = Validator.TrueValidator;
    private final Map map;
    private final FileFilter[] filters;
    private final String baseTag;
    private Object defaultValue;
    private String key;
    private File[] value = new File[0];
    private final ArrayList listeners = new ArrayList();

    public PathQuestion(Interview i, String tag, FileFilter[] filters, Validator v, Map m, String baseTag) {
        super(i, tag);
        setValidator(v);
        this.map = (m == null) ? new HashMap() : m;
        this.filters = filters;
        // In a CompositeInterview the base tag is qualified the way that interview qualifies
        // question tags, so it matches the key its answer is stored under in the map.
        this.baseTag = (i instanceof CompositeInterview) ? ((CompositeInterview) i).createTag(baseTag) : baseTag;
        // The map's entry under this question's own tag becomes its default, and the clear call
        // below applies it as the first answer.
        defaultValue = map.get(this.tag);
        clear();
    }

    public File[] getValue() {
        return value;
    }

    public String getStringValue() {
        StringBuilder path = new StringBuilder();
        for (int i = 0; i < value.length; i++) {
            path.append(i == 0 ? "" : File.pathSeparator).append(value[i].getPath());
        }
        return path.toString();
    }

    public void setValue(String path) {
        List<File> files = new ArrayList<File>();
        // The base is read on each call, so a later change to the base question applies only to
        // paths set after it.
        Object base = map.get(baseTag);
        if (path != null) {
            for (String entry : path.split(File.pathSeparator)) {
                if (entry.trim().length() > 0) {
                    File f = new File(entry.trim());
                    // With ':' as separator and base "/x", the path "a: /b" gives /x/a and /b;
                    // blank entries are dropped.
                    files.add((f.isAbsolute() || base == null) ? f : new File(base.toString(), f.getPath()));
                }
            }
        }
        setValue(files.toArray(new File[files.size()]));
    }

    public void setValue(File[] files) {
        value = (files == null) ? new File[0] : files;
        // A refused value is still kept in value, so getNext returns the error question.
        if (validator.accept(tag, value, map)) {
            map.put(tag, getStringValue());
            for (Iterator e = listeners.iterator(); e.hasNext();) {
                ((ValueSetListener) e.next()).valueSet(getStringValue());
            }
        }
    }

    public void clear() {
        setValue(defaultValue == null ? null : defaultValue.toString());
    }

    public void export(Map m) {
        if (key != null) {
            m.put(key, getStringValue());
        }
    }

    public Question getNext() {
        return validator.accept(tag, value, map)
                ? resolver.getNext(tag)
                : (Question) validator.getErrorQuestion(tag, value, map);
    }

    public void setValidator(Validator v) {
        validator = (v == null) ? Validator.TrueValidator : v;
    }

    public void setResolver(InterviewPathResolver r) {
        resolver = (r == null) ? InterviewPathResolver.Null : r;
    }

    public void addListener(ValueSetListener l) {
        listeners.add(l);
    }

    public void setDefaultValue(String v) {
        defaultValue = v;
    }

    public void setKey(String k) {
        key = k;
    }
}
