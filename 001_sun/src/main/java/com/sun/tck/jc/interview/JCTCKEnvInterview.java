/*
 * Builds a composite configuration interview for a card test kit and turns its answers into a map
 * of command templates. The constructor reads the resource bundle and creates the file filters and
 * validators first, because the question builders it then calls use them for labels, path filters
 * and validation. isApplicable hides the reference-home, export-path, bundle-size and CLA-byte
 * questions depending on the chosen product mode. export writes fixed entries, yes/no flags and
 * quoted proxy options, then a mode-specific script-args entry and command templates built from
 * $-variables, and only then calls the parent export.
 */
package com.sun.tck.jc.interview;

import com.sun.interview.DirectoryFileFilter;
import com.sun.interview.FileFilter;
import com.sun.interview.Interview;
import com.sun.interview.Question;
import com.sun.tck.jc.interview.lib.ChoiceQuestion;
import com.sun.tck.jc.interview.lib.CompositeInterview;
import com.sun.tck.jc.interview.lib.FileQuestion;
import com.sun.tck.jc.interview.lib.IntQuestion;
import com.sun.tck.jc.interview.lib.PathQuestion;
import com.sun.tck.jc.interview.lib.StringQuestion;
import com.sun.tck.jc.interview.lib.Validator;
import com.sun.tck.jc.interview.lib.YesNoQuestion;

import java.io.File;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class JCTCKEnvInterview extends CompositeInterview {
    
    /**
     * Define testconfig question tag constants
     */
    public static final String
            PRODUCT="product",
            CONFIG_NAME="configName",
            DESCRIPTION="description",
            BUNDLE_SIZE="bundle_size",
            IS_RI_OR_TESTED="isRIorTested",
            
            // implementation home, may be left empty
            JC_HOME="JC_HOME", 
            // RI home, only applies to conversion
            JC_RI_HOME="JC_RI_HOME",

            // interface capability questions
            INT_SUPPORT="int_support",
            JAVACARDX_CRYPTO_SUPPORT="javacardx_crypto_support",

            JAVA_HOME="java_home",
            SYSTEM_ENV="system_env",
            JAVA_PARAM="java_param",
            CARD_SERVICE_CLASS="CardServiceClass",
            CARD_PROXY_OPTIONS="CardProxyOptions",
            SERVICE_PATH="ServicePath",
            EXPORT_PATH="ExportPath",
            CLA_BYTE="CLA_BYTE",
            DELETE_PACKAGE_AND_INSTANCES_SUPPORT="deletePackageAndInstancesSupport",
            CARD_STORE_FILE="CardStoreFile";

    // Product mode values
    public static final String 
            Install="install";
    public static final String 
            Convert="convert";
    public static final String // Load .cap/jar files as a package 
            LoadCap="loadcapfiles";
    public static final String // Load compiled classes of .java test files 
            LoadClass="loadclassfiles";
            
    
    /**
     * Kept as a field so getName and setName can read and write this answer directly.
     */
    private StringQuestion                      configNameQuestion;
    private String                              root;
    private ResourceBundle      i18nBundle;
    /**
     * Shared by both path questions: the first filter offers .jar/.zip files, the second offers
     * anything, including directories.
     */
    private FileFilter[]                        allFilters;
    private Validator.FileListValidator         fileListValidator;
    private Validator.VariableListValidator     variableListValidator;
    
    /** 
     * Constructor
     */
    public JCTCKEnvInterview(Interview parent, String tag) {
        super(parent, tag);
        root = root;
        // Must run before any i18n call; if no bundle is found, i18n returns the keys themselves
        // as labels.
        i18nBundle = getResourceBundle();
        // Must precede setCardServiceQuestions, which passes allFilters to the service and export
        // path questions.
        allFilters  = initFileFilter();
        
        // file list validators
        fileListValidator = 
                new Validator.FileListValidator(this, "FileNotFound");
        // Both validators are created before setJavaQuestions and setCardServiceQuestions, which
        // hand them to the system-env and path questions.
        variableListValidator =
                new Validator.VariableListValidator(this, 
                "incorrect_system_variable_list");

        // Config name 
        configNameQuestion = new StringQuestion(this, CONFIG_NAME,
                Validator.ConfigName, values, new String[] {
                    i18n("product.JC_TCK"), i18n("product.JavaCard_TCK")});

        // The two suggested names come from the bundle keys product.JC_TCK and
        // product.JavaCard_TCK, or are the key strings themselves when the bundle lacks them.
        addQuestion(configNameQuestion, CONFIG_NAME);
        addQuestion(new StringQuestion(this, DESCRIPTION,
                        Validator.NotEmpty, values, new String[] {
                        i18n("description.complete_tck"),
                        i18n("description.api")}), 
                        DESCRIPTION);
        
        // Product questions
        setProductQuestions();
        // Questions are added in this order: product, Java, card service, then bundle size, which
        // is an integer limited to 0..128 with a default of "0".
        setJavaQuestions();
        
        // CardProxy questions
        setCardServiceQuestions();
        
        // bundle size
        addQuestion(new IntQuestion(this, BUNDLE_SIZE, 0, 128,
        Validator.TrueValidator, values), BUNDLE_SIZE, "0");
    }
    
    // initializes the common file filter array
    protected FileFilter[] initFileFilter() {
        // Name matching is by suffix only: "LIB.JAR" passes after lowercasing, while "lib.jar.bak"
        // and any directory are rejected.
        return new FileFilter[] { new FileFilter() {
                    public boolean accept(File f) {
                        String name = f.getName().toLowerCase();
                        return  name.endsWith(".jar") || name.endsWith(".zip");
                    }
                    public boolean acceptsDirectories() { return false; }
                    public String getDescription() {
                        return i18n("file.filter.zip_files");
                    }
                },
                new FileFilter() {
                    // Accepts every file and directory, so users can still pick files without a
                    // .jar or .zip suffix.
                    public boolean accept(File f) { return true; }
                    public boolean acceptsDirectories() { return true; }
                    public String getDescription() { return i18n("file.filter.all");}
                }
        };
    }
    
    /**
     * Set the product-related questions
     */
    protected void setProductQuestions() {
        // Product
        addQuestion(
            new ChoiceQuestion(this, PRODUCT,
                    new String[] {Install, Convert, LoadCap, LoadClass},
                    new String[] {
                        i18n(Install),
                        i18n(Convert),
                        i18n(LoadCap),
                        i18n(LoadClass)}, 
                    Validator.NotEmpty, values), PRODUCT);

        // JC_HOME: a directory or empty
        FileQuestion impl_root = new FileQuestion(this, JC_HOME,
                or(Validator.isDirectoryValidator, Validator.Empty), values);
        // Restricts browsing to directories, which matches the validator's directory-or-empty
        // rule.
        impl_root.setFilter(new DirectoryFileFilter(i18n("file.filter.directories")));
        addQuestion(impl_root, JC_HOME);
        
        // JC_RI_HOME: only applies to conversion
        FileQuestion ri_root = new FileQuestion(this, JC_RI_HOME,
                Validator.isDirectoryValidator, values);
        // Unlike JC_HOME, an empty answer is not allowed here, but isApplicable asks this question
        // only in convert mode.
        ri_root.setFilter(new DirectoryFileFilter(i18n("file.filter.directories")));
        addQuestion(ri_root, JC_RI_HOME);               
        
        // Interface variants.
        addQuestion(new YesNoQuestion(this, INT_SUPPORT, 
                Validator.NotEmpty, values), null, "Yes");
        // These yes/no answers default to "Yes"; export turns each into "true" only for the exact
        // string "Yes".
        addQuestion(new YesNoQuestion(this, JAVACARDX_CRYPTO_SUPPORT, 
                Validator.NotEmpty, values), null, "Yes");
                
        // Exported as deletePackageAndInstancesSupport through yesToTrue, like the other two
        // support flags.
        addQuestion(new YesNoQuestion(this, DELETE_PACKAGE_AND_INSTANCES_SUPPORT, 
                Validator.NotEmpty, values), null, "Yes");
        
        
        // initialize the CLA byte list
        addQuestion(new ChoiceQuestion(this, CLA_BYTE,
            new String[] {"0", "128", "144", "160"},
            new String[] {"0x0X  ", "0x8X  ", "0x9X  ", "0xAX  "}, 
            Validator.NotEmpty, values), CLA_BYTE, "0");
    }

    /**
     * set the java-specifidc questions
     */
    protected void setJavaQuestions() {
        // java_home: set by default to the running JVM's java.home.
        FileQuestion java_home =
                new FileQuestion(this, JAVA_HOME, Validator.isDirectoryValidator, values);
        // Limits the chooser to directories, matching isDirectoryValidator.
        java_home.setFilter(
                new DirectoryFileFilter(i18n("file.filter.directories")));
        addQuestion(java_home,
                "JAVA_HOME", System.getProperty("java.home"));
                
        // system_env: on Windows, pre-set the "SystemRoot=C:$/WINNT"
        addQuestion( new StringQuestion(this, SYSTEM_ENV, 
                variableListValidator, values),
                SYSTEM_ENV, 
                (File.separatorChar == '\\') ? "SystemRoot=C:$/WINNT" : null);

        // java_param
        addQuestion( new StringQuestion(this, JAVA_PARAM, 
                Validator.TrueValidator, values), JAVA_PARAM);
    }

    /**
     * set CardService-related questions
     */
    protected void setCardServiceQuestions() {
        
        // CardStoreFile
        addQuestion( new FileQuestion(this, CARD_STORE_FILE, 
                    Validator.NotEmpty, values), CARD_STORE_FILE);
                    
        // CardService Class:
        addQuestion( new StringQuestion(this, CARD_SERVICE_CLASS,
                    Validator.NotEmpty, values), CARD_SERVICE_CLASS);

        // Service path: paths for CardService components
        PathQuestion path = new PathQuestion(this, SERVICE_PATH,
                allFilters, fileListValidator, values, 
                JC_HOME);
        // Both path questions take the same filters, the file-list validator and JC_HOME as their
        // last argument.
        addQuestion(path, SERVICE_PATH);                
        // Export dir path
        path = new PathQuestion(this, EXPORT_PATH, 
                allFilters, fileListValidator, values,
                JC_HOME);
        // isApplicable shows this question only in convert mode; command.convert uses it as
        // $ExportPath.
        addQuestion(path, EXPORT_PATH);                
        // CardConfiguration
        addQuestion( new StringQuestion(this, CARD_PROXY_OPTIONS,
                    Validator.TrueValidator, values), null);  
    }

    /**
     * Control question visibility.
     */
    public boolean isApplicable(Question current) {
        // With no product chosen yet, getValue(PRODUCT) is null, so isModeSet is false for every
        // mode and the RI home, export path, bundle size and CLA byte questions stay hidden.
        String tag = current.getTag();
        if(createTag(JC_RI_HOME).equals(tag) 
                || createTag(EXPORT_PATH).equals(tag)) {
            // JC_RI_HOME and exportPath  only apply to convertions
            return isModeSet(Convert);
        } else if(createTag(BUNDLE_SIZE).equals(current.getTag())){
            // BUNDLE_SIZE: not applicable for conversion.
            return (isModeSet(Install) 
                    || isModeSet(LoadClass)
                    || isModeSet(LoadCap));
        } else if(createTag(CLA_BYTE).equals(current.getTag())){
            // CLA_BYTE byte: not applicable for conversion.
            return (isModeSet(Install) 
                    || isModeSet(LoadClass)
                    || isModeSet(LoadCap));
        } else return true;
    }

    /**
     * Check if the given mode is the selected product.
     */
    public boolean isModeSet(final String mode) {
        // Calling equals on the constant mode makes a null product answer give false instead of an
        // exception.
        return mode.equals(getValue(PRODUCT));
    }        

    public String getName() {
        // Reads the config-name question's answer rather than a separate stored name.
        return configNameQuestion.getStringValue();
    }
    
    public void setName(String name) {
        // Writes straight into the config-name question, so the change shows up as that question's
        // answer.
        configNameQuestion.setValue(name);
    }

    public String getProduct()  {
        // Raw mode string, which is null until a product is chosen.
        return getValue(PRODUCT);
    }

    public void setRoot(final String root) {
        // Only stores the value here.
        this.root = root;
    }
    
    private void putIfNull(String key, String value) {
        // Writes only when the key has no value yet, so existing answers are kept.
        if(getValue(key) == null) putValue(key, value);
    }
    
    /**
     * The comparison is exact and case-sensitive: "Yes" gives "true", while "yes", "No" and null
     * all give "false".
     */
    public static String yesToTrue(String value) {
        return "Yes".equals(value) ? "true" : "false";
    }
    
    /**
     * For each parameter adds the 'arg' parameter switch ahead of 
     * parameter.
     */
    public static String addCoverArg(String value, String arg) {
        // An unanswered option yields "", which export stores as CardProxyOptions.
        if(value == null) return "";
        
        StringBuffer    retVal = new StringBuffer();
        // Splits on space, newline and tab only; an empty or all-blank value gives no tokens and
        // returns "".
        StringTokenizer tokens = new StringTokenizer(value, " \n\t");
        // Each token gets the switch in front. With value "a b" and arg "-s" the result is: -s "a"
        // -s "b" followed by a trailing space. A token that already starts with a quote is
        // appended unchanged, between the switch and a space.
        while(tokens.hasMoreTokens()) {
            retVal.append(arg);
            String current =  tokens.nextToken();
            // Quotes do not group words: the value "a b" in quotes splits into tokens starting
            // with a quote and ending with one, giving -s "a followed by -s "b"" with an extra
            // quote.
            if(current.startsWith("\"")) {
                retVal.append(" ");
                retVal.append(current);
                retVal.append(" ");
            } else {
                retVal.append(" \"");
                retVal.append(current);
                retVal.append("\" ");
            }
        }
        // Each token contributes a trailing space, so a non-empty result always ends with a space.
        return retVal.toString();        
    }

    /**
     * export CardService-independent settings
     * @param map a target table hashmap
     */
    public void export(Map map) {
        // root directory of all TCK tests and support files
        map.put("JCTCK_HOME", "$testSuiteRootDir");

        // directory where compiled TCK clients can be found
        map.put("JcTckClasses", "$JCTCK_HOME$/classes");

        // RunCommand: common prefix command for java processes
        map.put("RunCommand", 
                "com.sun.javatest.lib.ExecStdTestOtherJVMCmd "
                +(getValue(SYSTEM_ENV) == null ? "" : getValue(SYSTEM_ENV))
                +" CLASSPATH=\"$"
                +SERVICE_PATH
                +"$:$JCTCK_HOME$/lib$/javatest.jar$"
                +":$JCTCK_HOME$/classes$:"
                +"$JCTCK_HOME$/lib$/jctck-utils.jar\""
                +" \"$JAVA_HOME$/bin$/java\" "
                +(getValue(JAVA_PARAM) == null ? "" : getValue(JAVA_PARAM)));

        // home of support java libs for CardService
        map.put("libdir", "$JCTCK_HOME$/src$/share$/libs");

        // Interface variant support
        map.put("int_support", yesToTrue(getValue(INT_SUPPORT)));
        // The three support flags are exported as "true" or "false" strings, never as null.
        map.put("deletePackageAndInstancesSupport",
                yesToTrue(getValue(DELETE_PACKAGE_AND_INSTANCES_SUPPORT)));
        map.put("javacardx_crypto_support", 
                yesToTrue(getValue(JAVACARDX_CRYPTO_SUPPORT)));
        
        // Every whitespace-separated proxy option gets its own -s switch, so the proxy sees it as
        // a separate argument.
        map.put("CardProxyOptions", 
            addCoverArg(getValue(CARD_PROXY_OPTIONS), "-s"));
               
        // Convert mode writes "-convert -install" script args plus two commands; any other value,
        // such as loadcapfiles, writes "-install" and one command.install that passes the mode
        // verbatim together with $bundle_size and $CLA_BYTE.
        String mode = getValue(PRODUCT);
        // With no product chosen, export stops here, so no ScriptArgs or command entries are
        // written and super.export is never called.
        if(mode == null) return;
        
        // the path for the java process
        if(Convert.equals(mode)){
            // default script-args
            map.put("ScriptArgs", "-convert -install");
            // Set the run command for cardTestProxy
            map.put("command.install", 
                    "com.sun.javatest.lib.ExecStdTestOtherJVMCmd "
                    +(getValue(SYSTEM_ENV) == null ? "" : getValue(SYSTEM_ENV))
                    +" CLASSPATH=\""
                    +REF_CARD_SERVICE_PATH
                    +"$:$JCTCK_HOME$/lib$/javatest.jar$"
                    +":$JCTCK_HOME$/classes$:"
                    +"$JCTCK_HOME$/lib$/jctck-utils.jar\""
                    +" \"$JAVA_HOME$/bin$/java\" "
                    +"com.sun.javacard.cjck.invoke.CardProxyTest "
                    +"-s -RI -s \""+"$JC_RI_HOME\""
                    +" -s -classpath -s \"" + REF_CARD_SERVICE_PATH
                    +"\" -s -PC-i -C "+REF_CARD_SERVICE_CLASS
                    +" -mode install"
                    +" -Test $test"
                    +" -o \"$testWorkDir\""
                    +" -classdir \"$JcTckClasses\""
                    +" -exportdir \"$JC_RI_HOME$/api_export_files"
                    +"$:$JCTCK_HOME$/export_files\""

                    +" -bundle_size 0"
                    +" -capfiledir \"$testWorkDir\""
                    +" -refcapfiledir \"$test\""
                    +" -libdir $libdir"
                    // test execution information
                    +" -executeClass $testExecuteClass"
                    +" $testExecuteArgs");
            // In convert mode, command.install runs against the reference implementation with its
            // fixed class and classpath, while command.convert uses $RunCommand, the user's proxy
            // options and card service class, and a bundle size of 0.
            map.put("command.convert", 
                    "$RunCommand com.sun.javacard.cjck.invoke.CardProxyTest "
                    +"$CardProxyOptions"
                    +" -C \"$"+CARD_SERVICE_CLASS
                    +"\" -mode convert"
                    +" -Test \"$test\""
                    +" $InitOptions"
                    +" -o \"$testWorkDir\""
                    +" -classdir \"$JcTckClasses\""
                    +" -exportdir \"$ExportPath$:$JCTCK_HOME$/export_files\""
                    +" -bundle_size 0"
                    +" -capfiledir \"$testWorkDir\""
                    +" -libdir $libdir "
                    // test execution information
                    +" -executeClass $testExecuteClass"
                    +" $testExecuteArgs");
        } else {
            // default script-arguments
            map.put("ScriptArgs", "-install");
            // Set the run command for Batch CardTest
            map.put("command.install", 
                    "com.sun.javacard.cjck.invoke.CardTest $CardProxyOptions"  
                    +" -C $" + CARD_SERVICE_CLASS
                    +" -mode "+mode
                    +" -Test \"$test\""
                    +" -o \"$testWorkDir\""
                    +" -classdir \"$JcTckClasses\""
                    +" -exportdir \"$ExportPath$:$JCTCK_HOME$/export_files\""
                    +" -bundle_size $bundle_size"
                    +" -capfiledir \"$test\""
                    +" -libdir $libdir"
                    
                    +" -get_response_cla_byte $CLA_BYTE"
                    
                    // test execution information
                    +" -executeClass $testExecuteClass"
                    +" $testExecuteArgs"); 
        }
                
        // Runs after all derived entries are in the map, so the parent export adds its own entries
        // only once every branch above has finished.
        super.export(map);
    }
    
    /**
     * A missing bundle or key gives back the key itself, for example i18n("install") returns
     * "install" when the bundle has no such entry.
     */
    private String i18n(final String key) {
        if(i18nBundle != null) {
            try {
                return i18nBundle.getString(key);
            } catch(MissingResourceException mre) {
                // fall back to the key itself
            }
        }
        return key;
    }
    
    /**
     * Used only in the convert-mode command.install, together with REF_CARD_SERVICE_PATH.
     */
    public static final String REF_CARD_SERVICE_CLASS =
        "com.sun.javacard.referenceimpl.CJCRECardService";
    
    /**
     * Classpath of reference-implementation jars under $JC_RI_HOME, followed by the kit's own
     * reference jar.
     */
    public static final String REF_CARD_SERVICE_PATH =
        "$JC_RI_HOME$/lib$/apduio.jar$:" +
        "$JC_RI_HOME$/lib$/apdutool.jar$:" +
        "$JC_RI_HOME$/lib$/api.jar$:" +
        "$JC_RI_HOME$/lib$/converter.jar$:" +
        "$JC_RI_HOME$/lib$/scriptgen.jar$:" +
        "$JC_RI_HOME$/lib$/offcardverifier.jar$:" +
        "$JCTCK_HOME$/lib$/jctck-referenceimpl.jar";
    }
