/*
 * Defines the validation contract for interview answers and a set of ready-made validators. Each
 * validator takes an answer object, along with the question tag and a value map that none of these
 * implementations read, and reports whether the answer is acceptable; getErrorQuestion may supply
 * an error question to show. The anonymous validators hold no state and return no error question.
 * The two nested classes check file existence and NAME=value variable lists, and each keeps the
 * answer last passed to getErrorQuestion so that its error question's text arguments describe that
 * answer.
 */
package com.sun.tck.jc.interview.lib;

import com.sun.interview.ErrorQuestion;
import com.sun.interview.Interview;

import java.io.File;
import java.util.Map;
import java.util.StringTokenizer;

public
interface Validator {
    
    /**
     * Each validator's toString appends its own name directly to this string, with no separator
     * between them.
     */
    public final static String prefix = "com.sun.tck.jc.interview.lib.Validator";
    
    public boolean accept(String qTag, Object answer, Map valueMap);
    
    /**
     * Implementations here return null when they have no error question; VariableListValidator
     * returns its question for any answer.
     */
    public ErrorQuestion getErrorQuestion(String qTag, Object answer,
                                          Map valueMap);
    
    public static Validator TrueValidator = new Validator() {
        public String toString() { return prefix + "TrueValidator"; }
        
        public boolean accept(String qTag, Object answer, Map valueMap) {
            return true;
        }
        public ErrorQuestion getErrorQuestion(String qTag, Object answer, Map valueMap) {
            return null;
        }
    };
    
    public static Validator NotEmptyListValidator = new Validator() {
        public String toString() { return prefix + "NotEmptyListValidator"; }
        
        // Accepts any non-empty reference array (File[] counts, by array covariance), but not
        // primitive arrays, null or non-array objects.
        public boolean accept(String qTag, Object answer, Map valueMap) {
            return (answer != null) &&
                (answer instanceof Object[]) &&
                (((Object[]) answer).length > 0);
        }
        
        public ErrorQuestion getErrorQuestion(String qTag, Object answer, Map valueMap) {
            return null;
        }

    };
    
    public static Validator ConfigName = new Validator() {
        public String toString() {
            return prefix + "ConfigName";
        }
        
        public boolean accept(String qTag, Object answer, Map valueMap) {

            // Null, non-String and empty answers are rejected; the empty check also keeps
            // charAt(0) from throwing.
            if ((answer != null) && (answer instanceof String) && !answer.equals("")) {
                String answerStr = (String)answer;
                // Identifier rules come from Character: "cfg1" passes, "1cfg" fails on its first
                // character and "my-cfg" fails at '-'.
                if (!Character.isUnicodeIdentifierStart(answerStr.charAt(0))) {
                    return false;
                }
                
                for(int i = 1; i < answerStr.length(); i++) {
                    if (!Character.isUnicodeIdentifierPart(answerStr.charAt(i))) {
                        return false;
                    }
                }
                
                return true;
            }
            
            return false;
        }
        
        public ErrorQuestion getErrorQuestion(String qTag, Object answer, Map valueMap) {
            return null;
        }

    };
    
    public static Validator Empty = new Validator() {
        public String toString() { return prefix + "Empty"; }

        public boolean accept(String qTag, Object answer, Map valueMap) {
            // True for null, the empty string, or a File whose path is empty; any other object is
            // compared to "" with equals and so counts as not empty.
            return ((answer == null) ||
                    "".equals((answer instanceof File) ?
                              ((File)answer).getPath() : answer));
        }
        
        public ErrorQuestion getErrorQuestion(String qTag, Object answer, Map valueMap) {
            return null;
        }

    };

    public static Validator NotEmpty = CompositeInterview.not(Validator.Empty);

    public static Validator isDirectoryValidator = new Validator() {
        public String toString() { return prefix + "isDirectoryValidator"; }

        public boolean accept(String qTag, Object answer, Map valueMap) {

            // Null and "" are rejected up front; an answer that is neither File nor String is
            // rejected by the expression below.
            if ((answer == null) || answer.equals("")) {
                return false;
            }
            
            // The file system is checked at call time, so the result changes if the directory is
            // later created or removed.
            return (((answer instanceof File) && ((File)answer).isDirectory()) ||
                    ((answer instanceof String) && (new File((String)answer).isDirectory())));
        }
        
        public ErrorQuestion getErrorQuestion(String qTag, Object answer, Map valueMap) {
            return null;
        }

    };

    /**
     * Accepts a File or File[] answer only if every file exists; an empty array passes and any
     * other type fails.
     */
    public static class FileListValidator implements Validator {
        public FileListValidator(Interview i, final String key) {
            this.tag = key;
            
            // The text arguments are computed from the files field when requested, so they
            // describe whatever answer getErrorQuestion stored last.
            this.notFound = new ErrorQuestion(i, key) {
                public Object[] getTextArgs() {
                    return new String[] {createNonExistedFilesList(files)};
                }
            };
        }
        
        /**
         * A single File yields its absolute path whether or not it exists; for an array only
         * missing files are listed, each followed by a space, e.g. missing /a and /b give "/a /b
         * "; anything else yields null.
         */
        private String createNonExistedFilesList(Object fileList) {
            if (fileList instanceof File) {
                return ((File)fileList).getAbsolutePath();
            } else if ((fileList != null) && (fileList instanceof File[])) {
                File[] list = (File[])fileList;
                StringBuffer retVal = new StringBuffer();
                
                for(int i = 0; i < list.length; i++) {
                    if (!list[i].exists()) {
                        retVal.append(list[i].getAbsolutePath());
                        retVal.append(' ');
                    }
                }
                
                return retVal.toString();
            }
            
            return null;
        }
        
        public String toString() { return prefix + "FileListValidator." + tag; }
        
        public boolean accept(String qTag, Object answer, Map valueMap) {
            if (answer instanceof File) {
                return isFileExist((File)answer);
            } else if ((answer instanceof File[])) {
                return areFilesExist((File[])answer);
            }
            
            return false;
        }
        
        private boolean isFileExist(File file) {
            return file.exists();
        }

        private boolean areFilesExist(File[] list) {
            for(int i = 0; i < list.length; i++) {
                if (!isFileExist(list[i])) {
                    return false;
                }
            }
            
            return true;
        }
        
        public ErrorQuestion getErrorQuestion(String qTag, Object answer, Map valueMap) {
            // This must be stored before notFound's text is rendered; the question instance is
            // shared across calls, so a later call changes the list it reports.
            files = answer;
            
            return accept(qTag, answer, valueMap) ? null : notFound;
        }
        
        private ErrorQuestion notFound;
        
        private String tag;
        
        private Object files;
    }
    
    /**
     * Accepts a String of whitespace-separated words in which each word contains '=' somewhere
     * other than at its end; quoted spans keep their spaces inside one word.
     */
    public static class VariableListValidator implements Validator {
        public VariableListValidator(Interview i, final String key) {
            this.tag = key;
            
            this.formatError = new ErrorQuestion(i, key) {
                public Object[] getTextArgs() {
                    return new String[] {getWrongVariables(variables)};
                }
            };
        }
        
        public String toString() { return prefix + "VariableListValidator." + tag; }
        
        public boolean accept(String qTag, Object answer, Map valueMap) {
            if ((answer != null) &&
                (answer instanceof String))
            {
                // Any offending word or a newline makes the result non-empty, so the answer is
                // accepted only when nothing was found.
                return getWrongVariables(answer).equals("");
            }
            
            return false;
        }
        
        private String getWrongVariables(Object variables) {
            if ((variables != null) &&
                (variables instanceof String))
            {
                StringBuffer retVal = new StringBuffer();
                StringBuffer buff = new StringBuffer();
                boolean quotePrefix = false;
                // Delimiters are returned as tokens so that quotes and whitespace can drive the
                // word-building state below.
                StringTokenizer stok = new StringTokenizer((String)variables,
                                                           " \n\t\"",
                                                           true);
                
                while(stok.hasMoreTokens()) {
                    String token = stok.nextToken();
                    
                    // A newline anywhere rejects the whole answer at once; the non-empty "\n"
                    // result also becomes the error text.
                    if (token.equals("\n")) {
                        return "\n";
                    } else if (token.equals("\"")) {
                        // Quotes toggle the in-quote state and stay part of the word, e.g. the
                        // input P=1 "Q=a b" gives two words, P=1 and the quoted Q=a b with its
                        // quotes, and both pass.
                        quotePrefix = !quotePrefix;
                        buff.append('"');
                    } else if (token.equals(" ") || token.equals("\t")) {
                        if (quotePrefix) {
                            buff.append(token);
                        } else {
                            processWord(retVal, buff);
                        }
                    } else  {
                        buff.append(token);
                    }
                }
                
                // An unclosed quote sends the rest of the buffer to the result unchecked; the
                // buffer holds at least the quote character, so the answer is reported.
                if (quotePrefix) {
                    retVal.append(buff.toString());
                } else {
                    processWord(retVal, buff);
                }
                
                return retVal.toString();
            }
            
            return "";
        }
        
        /**
         * Flushes one finished word: empty buffers from repeated whitespace are skipped, and a
         * word with no '=' or ending in '=' is reported with a trailing space, e.g. "A B=" gives
         * "A B= ".
         */
        void processWord(StringBuffer retVal, StringBuffer buff) {
            String word = buff.toString();
            int index = word.indexOf("=");
            
            if ((buff.length() != 0) &&
                ((index < 0) || (index == word.length() - 1)))
            {
                retVal.append(word);
                retVal.append(' ');
            }
            
            // Clearing the buffer lets the next word start empty.
            buff.delete(0, buff.length());
        }
        
        public ErrorQuestion getErrorQuestion(String qTag, Object answer, Map valueMap) {
            // The answer is stored for the text arguments; formatError is returned even when
            // accept would pass the answer.
            variables = answer;
            
            return formatError;
        }
        
        private ErrorQuestion formatError;
        
        private String tag;
        
        private Object variables;
    }
    
}
