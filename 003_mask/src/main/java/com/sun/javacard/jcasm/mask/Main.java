/*
 * Command-line driver for the mask generator. It reads options, picks an output formatter from the
 * first non-option argument, and collects the remaining arguments as input files, expanding
 * "@file" lists. It parses each input into a JCPackage and adds it to one RomMask. If no errors
 * were counted, it links the mask, formats it, optionally writes debug info, and writes the output
 * file. Globals.errors is the shared error count: every failure stage increments it, later stages
 * run only while it is 0, and the process exits with it.
 */
package com.sun.javacard.jcasm.mask;

import com.sun.javacard.ToolsVersion;
import com.sun.javacard.jcasm.Globals;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;
import com.sun.javacard.jcasm.ParseException;
import com.sun.javacard.jcasm.Parser;
import com.sun.javacard.jcasm.mask.jrefmask.JrefOutputFormatter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipOutputStream;

public class Main {
    
    /**
     * With -debuginfo, a file of this name in the same directory as each input file is collected
     * for writeDebugInfo.
     */
    final static String PKG_DEBUG_INFO_FILE_NAME = "debug.msk";
    
    final static String MASK_DEBUG_INFO_FILE_NAME = "maskdebuginfo.zip";
    
    /**
     * While false, the banner is printed at startup and the warning/error summary at exit.
     */
    public static boolean noBanner;
    /**
     * Read by PackageTableEntry when each entry is constructed, so -16bit/-32bit must be parsed
     * before any package is built; the last of the two flags given wins.
     */
    public static boolean FLAG_32_BIT = true;
    
    public static void main(String argv[]){
        String outputFile = "a.out";
		Vector<String> inputList = new Vector<String>();
		String generator = null;
		String configFile = null;
		OutputFormatter backEnd = null;
		boolean debugInfo = false;
		Vector<File> debugFiles = new Vector<File>();
		
		Globals.mode = 2;
		int i;
		// Option scanning stops at the first argument not starting with "-"; i then points at the
		// generator name.
		for (i=0; i < argv.length && argv[i].startsWith("-"); i++) {
			if (argv[i].equals("-debug")) {
				Globals.debug = true;
				try {
					i++;
					if (i >= argv.length) usage(true);
					// Integer.decode accepts decimal, "0x" hex and leading-zero octal, so "-debug
					// 0x10" sets level 16; a missing or non-numeric value prints usage and exits
					// 1.
					Globals.debugLevel = Integer.decode( argv[i]).intValue();
				} catch (NumberFormatException e) {
					usage(true);
				}
        	}else if(argv[i].equals("-help")){
        		usage(false);
        		System.exit(0);
        	}else if(argv[i].equals("-debuginfo")){
        		debugInfo = true;
        	}else if(argv[i].equals("-16bit")){
        		FLAG_32_BIT = false;
        	}else if(argv[i].equals("-32bit")){
        		FLAG_32_BIT = true;
        	} else if (argv[i].equals("-c")) {
				i++;
				if (i < argv.length) configFile = argv[i];
				else usage(true);
			} else if (argv[i].startsWith("-c")) {
				configFile = argv[i].substring(2);
			} else if (argv[i].equals("-o")) {
				i++;
				if (i < argv.length) outputFile = argv[i];
				else usage(true);
			} else if (argv[i].startsWith("-o")) {
				outputFile = argv[i].substring(2);
			} else if (argv[i].equals("-version")) {
				banner();
				System.exit(0);
			} else if (argv[i].equals("--")) {
				i++;
				break;
			} else {
				Object[] args = {argv[i]};
				Msg.error("maskMain.1", args);
				usage(true);
			}
		}
		
		if (!noBanner) banner();
		
		BufferedReader configFileReader = null;
		// The config file is opened before the generator is known because every formatter
		// constructor takes the reader; a missing file exits with status 1.
		if (configFile != null) {
			try {
				configFileReader = new BufferedReader(new FileReader(configFile));
			} catch (FileNotFoundException e) {
				System.err.println(e);
				System.exit(1);
			}
		}
		
		if (i < argv.length) {
			generator = argv[i++];
			try {
				if (generator.equals("cref")) {
					Globals.target = 3;
					backEnd = new CrefOutputFormatter(configFileReader);
				}else if(generator.equals("a51")){
					backEnd = new A51OutputFormatter(configFileReader);
				}else if (generator.equals("cref211")) {
					Globals.target = 3;
					backEnd = new Cref211OutputFormatter(configFileReader);
				}else if (generator.equals("jref")){
					Globals.target = 4;
					backEnd = new JrefOutputFormatter(configFileReader);
				}else if(generator.equals("size")){
					backEnd = new SizeOutputFormatter(configFileReader);
				}else{
					Object[] args = {generator};
					Msg.error("maskMain.20", args);
					usage(true);
				}
				if(debugInfo && !generator.equals("jref")){
					Msg.error("maskMain.21", null);
					usage(true);
				}
			} catch (IOException e) {
				e.printStackTrace();
				System.exit(1);
			}
		} else {
			usage(true);
		}
		
		while (i < argv.length) {
			String fName = argv[i++];
			// A leading "@" names a list file; the names read from it are added as they are and
			// are not expanded again.
			if (fName.startsWith("@")){
			  readListFromFile( inputList, fName.substring(1));
			}else{
				inputList.addElement(fName);
			}
		}
		// usage(true) exits with status 1, so nothing below runs without inputs.
		if (inputList.size() == 0) usage(true);
		
		RomMask mask = new RomMask();
		Parser parser = null;
		BufferedInputStream bis = null;
		// A file that cannot be opened or parsed increments the error count and the loop goes on,
		// so every input is reported before the run stops.
		for (Enumeration<String> e=inputList.elements() ; e.hasMoreElements() ;) {
		        String inSpec = e.nextElement();
			try{
				bis = new BufferedInputStream(new FileInputStream(inSpec));
			} catch (FileNotFoundException ex) {
				System.err.println(ex);
				Globals.errors++;
				continue ;
			} 
			if(debugInfo){
				// Falls back to '/' when the platform separator is absent, e.g. on Windows
				// "pkgs/a/x.jca" gives "pkgs/a/debug.msk"; with no separator lastSlash is -1 and
				// the name is just "debug.msk".
				int lastSlash = inSpec.lastIndexOf(File.separatorChar);
				if(lastSlash < 0){
					lastSlash = inSpec.lastIndexOf('/');
				}
				String debugFileName = inSpec.substring(0,lastSlash+1) + PKG_DEBUG_INFO_FILE_NAME;
				debugFiles.add(new File(debugFileName));
			}
			// The parser is built once; later inputs reuse it through the static ReInit and
			// Parser.inputSpec, which are set before each parse.
			if(parser == null){
				parser = new Parser(bis);
			}else{
				Parser.ReInit(bis);
			}
			Parser.inputSpec = inSpec;
			try {
				JCPackage pack = Parser.PackageDeclaration();
				if (Globals.debug) System.out.println(pack);
				mask.addPackage(pack);
				try{
					bis.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			} catch (ParseException ex) {
				System.err.println(ex);
				Globals.errors++;
				try{
					bis.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		// Formatting runs only if linking added no errors, since format reads the linked mask.
		if (Globals.errors == 0) {
			MaskLinker.link(mask);
			if (Globals.errors == 0) backEnd.format(mask);
		}
		
		if(Globals.errors == 0 & debugInfo){
			JrefOutputFormatter dbe = (JrefOutputFormatter)backEnd;
			dbe.writeDebugInfo(debugFiles);
		}
		if (Globals.errors == 0) {
				try {
					OutputStream os;
					// jref output is written as a zip stream, the others as plain buffered bytes;
					// the finally block closes the stream even when write fails.
					if (generator.equals("jref")){
							ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(outputFile)); 
							os = zos;
					}else{
							os = new BufferedOutputStream(new FileOutputStream(outputFile));
					}
					try {
						backEnd.write(os);
						os.flush();
					} finally {
						os.close();
					}
				} catch (IOException ex) {
					ex.printStackTrace();
					Globals.errors++;
				}
		}
		printStatus();

	}
    
    /**
     * The exit status is the error count, e.g. 2 errors exit with 2 and a clean run exits with 0.
     */
    static void printStatus(){
		if (! noBanner){
			Object[] status = {new Integer(Globals.warnings),
					                   new Integer(Globals.errors)};
			Msg.info("maskMain.2", status);
		}
		System.exit(Globals.errors);
	}



	/**
	 * Returns only when isError is false (the -help path, which then exits 0 itself); otherwise it
	 * exits with status 1.
	 */
	private static void usage(boolean isError){
		Msg.info("maskMain.10", null);
		Msg.info("maskMain.11", null);
		Msg.info("");
		for (int i = 12; i <= 18; i++) {
			Msg.info("maskMain." + i, null);
		}
		Msg.info("maskMain.22", null);	
		if (isError) System.exit(1);
	}


	private static void banner(){
		Msg.info( ToolsVersion.getToolName( 4 ) + 
			   ToolsVersion.getVersion( 4 ) );
		Msg.info( ToolsVersion.getCopyrightBanner() );
	}

	
	
	/**
	 * Each trimmed, non-blank line becomes one input name; a missing or unreadable list file
	 * counts as an error instead of exiting, so the other inputs are still parsed.
	 */
	static void readListFromFile(Vector<String> list,String fName) {
		try {
			BufferedReader r = new BufferedReader(new FileReader(fName));
			try {
			String line;
			while ((line = r.readLine()) != null){
				line = line.trim();
				if (line.length() > 0){
					list.addElement(line);
				}
			}
			} finally {
				r.close();
			}
		}catch (FileNotFoundException e){
			System.err.println(e);
			Globals.errors++;
		}catch (IOException e) {
			e.printStackTrace();
			Globals.errors++;
		}
	}
}
