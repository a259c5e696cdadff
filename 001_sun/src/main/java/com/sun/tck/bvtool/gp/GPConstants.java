/*
 * Maps 16-bit status words to readable names through a tree of lazily built tables. A generic
 * table holds ISO 7816-4 and GlobalPlatform codes; the install, load and delete tables fall back
 * to it, and the TCK table falls back to install and then to delete. Within a table, entries are
 * tried in insertion order, so the first entry whose masked match succeeds decides the name. Each
 * static getter builds its table on the first call under the class lock and returns the same
 * instance afterwards.
 */
package com.sun.tck.bvtool.gp;

import java.util.ArrayList;

public class GPConstants {

 /**
  * One table entry: a status word matches when sw AND mask equals this sw, so mask 0xffff demands
  * an exact code while 0xff00 accepts any SW2; for example, 0x6A00 with mask 0xff00 matches
  * 0x6A86.
  */
 private static class Descr
 {
  int sw;
  int mask = 0xffff;
  String name;
  Descr(String name,int sw, int mask) {
    this.name = name;
    this.sw = sw;
    this.mask = mask;
  }
 }

 private ArrayList<Descr> list = new ArrayList<Descr>();
 private GPConstants parents[];

 private GPConstants(GPConstants ...parents) {
   this.parents = parents;
 }

 public String findName(int sw) {
  // Keeps only the low 16 bits, so a sign-extended word such as 0xFFFF9000 is looked up and
  // printed as 0x9000; the hex suffix is lowercase without leading zeros, e.g. "(0x6a86)".
  sw &= 0xffff;
   for (Descr descr:list) if ((descr.mask&sw)==descr.sw)
    return descr.name+"(0x"+Integer.toHexString(sw)+")";

   // Own entries are searched before parents, and parents in the order passed to the constructor;
   // a parent that knows no name answers Unknown, and the next one is asked.
   for (GPConstants gp:parents) {
    String name = gp.findName(sw);
    if (!name.startsWith("Unknown(")) return name;
   }
  return "Unknown(0x"+Integer.toHexString(sw)+")";
 }

 private void add(int sw, String name, int mask) {
  list.add(new Descr(name,sw,mask));
 }

 private void add(int sw, String name) {
  add(sw,name,0xffff);
 }

 private static GPConstants defaultName;
 private static GPConstants load;
 private static GPConstants install;
 private static GPConstants tck;
 private static GPConstants delete;

 public synchronized static GPConstants getDefault() {
   if (defaultName!=null) return defaultName;

	defaultName = new GPConstants();
	// Exact entries are added before the masked ones so that, for example, 0x6400 gets the GP name
	// while 0x6401 falls through to the ISO execution-error entry added with mask 0xff00.
	defaultName.add(0x9000,"ISO-7816-4 - SW OK");


    defaultName.add(0x6400,"GP 2.1.1 - No Specific Diagnosis");
	defaultName.add(0x6700,"GP 2.1.1 - Wrong length in Lc");
	defaultName.add(0x6881,"GP 2.1.1 - Logical channel not supported or is not active");
	defaultName.add(0x6982,"GP 2.1.1 - Security status not satisfied");
	defaultName.add(0x6985,"GP 2.1.1 - Conditions of use not satisfied");
	defaultName.add(0x6A86,"GP 2.1.1 - Incorrect P1 P2");
	defaultName.add(0x6D00,"GP 2.1.1 - Checking error: Invalid instruction");
	defaultName.add(0x6E00,"GP 2.1.1 - Checking error: Invalid class");

	defaultName.add(0x6100,"ISO-7816-4 - Normal Processing: SW2 encodes the number of data bytes still available",0xff00);
	defaultName.add(0x6200,"ISO-7816-4 - Warning processing: State of non-volatile memory is unchanged.",0xff00);
	defaultName.add(0x6300,"ISO-7816-4 - Warning processing: State of non-volatile memory has changed.",0xff00);
	defaultName.add(0x6400,"ISO-7816-4 - Execution error: State of non-volatile memory is unchanged",0xff00);
	defaultName.add(0x6500,"ISO-7816-4 - Execution error: State of non-volatile memory has changed",0xff00);
	defaultName.add(0x6600,"ISO-7816-4 - Execution error: Security-related issues",0xff00);
	defaultName.add(0x6700,"ISO-7816-4 - Checking error: Wrong length; no further indication");
	defaultName.add(0x6800,"ISO-7816-4 - Checking error: Functions in CLA not supported",0xff00);
	defaultName.add(0x6900,"ISO-7816-4 - Checking error: Command not allowed",0xff00);
	defaultName.add(0x6a00,"ISO-7816-4 - Checking error: Wrong parameters P1-P2",0xff00);
	defaultName.add(0x6b00,"ISO-7816-4 - Checking error: Wrong parameters P1-P2");
	defaultName.add(0x6C00,"ISO-7816-4 - Checking error: Wrong Le field; SW2 encodes the exact number of available data bytes",0xff00);
	defaultName.add(0x6f00,"ISO-7816-4 - Checking error: No precise diagnosis");
	return defaultName;
 }

 public synchronized static GPConstants getInstall() {
  if (install!=null) return install;

	// Install-specific codes are checked first; any other code is resolved by the generic table
	// acting as the only parent.
	install = new GPConstants(getDefault());
	install.add(0x6581,"GP 2.1.1 - Memory failure");

	install.add(0x6A88,"GP 2.1.1 - Referenced data not found");
	install.add(0x6A80,"GP 2.1.1 - Incorrect parameters in data field");
	install.add(0x6A84,"GP 2.1.1 - Not enough memory space");
	return install;
 }

 public synchronized static GPConstants getLoad() {
  if (load!=null) return load;

	load = new GPConstants(getDefault());
	load.add(0x6581,"GP 2.1.1 - Memory failure");
	load.add(0x6A84,"GP 2.1.1 - Not enough memory space");
	return load;
 }

 public synchronized static GPConstants getDelete() {
  if (delete!=null) return delete;

	delete = new GPConstants(getDefault());
	delete.add(0x6581,"GP 2.1.1 - Memory failure");
	delete.add(0x6A88,"GP 2.1.1 - Referenced data not found");
	delete.add(0x6A82,"GP 2.1.1 - Application not found");
	delete.add(0x6A80,"GP 2.1.1 - Incorrect values in command data");
	return delete;
 }

 public synchronized static GPConstants getTck() {
  if (tck!=null) return tck;
  // Because install is the first parent, codes present in both install and delete, such as 0x6A88
  // and 0x6A80, get the install wording, and generic codes are reached through install's own
  // parent.
  tck = new GPConstants(getInstall(),getDelete());
  // The exact 0x9B00 entry must stay ahead of the masked one: 0x9B00 reads as TestPassed, while
  // 0x9B01 to 0x9BFF read as TestFailed.
  tck.add(0x9B00,"TCK - TestPassed");
  tck.add(0x9B00,"TCK - TestFailed",0xff00);
  tck.add(0x9C00,"TCK - TestUnexpectedError",0xff00);
  return tck;
 }
}
